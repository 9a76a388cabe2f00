/*
 * Builds and sends one message over SMTP with JavaMail, taking the server and sender details from
 * the config. Text is encoded as ISO-2022-JP. With no attachments the body is plain text.
 * Otherwise the message is multipart: the text comes first, then each attachment as a base64 part
 * with a B-encoded file name. Exceptions from building or sending pass to the caller.
 */
package com.cm55.gs.bl.mail;

import com.cm55.gs.db.mail.MailBody;
import com.cm55.gs.db.mail.MailBody.Attachment;
import com.cm55.gs.db.server.MailerConfig;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

/**
 * メール送信を担当する。
 */
public class MailSender {

  private static final Logger log = LogFactory2.getLogger(MailSender.class);

  /**
   * メールを送信する
   */
  public static void send(MailerConfig config, String address, String subject, MailBody mail) throws Exception {

    if (log.isTraceEnabled()) log.trace("sendMail " + mail);
    if (log.isTraceEnabled()) log.trace(" message[" + mail.message + "]");

    // The host goes into the JVM-wide system properties, and getDefaultInstance returns the shared
    // default session, which keeps the properties it was first created with.
    Properties props = System.getProperties();
    props.put("mail.smtp.host", config.smtpServer);
    Session session = Session.getDefaultInstance(props, null);

    MimeMessage message = new MimeMessage(session);
    message.setFrom(new InternetAddress(config.senderAddress, config.senderName, "iso-2022-jp"));
    // The address string is parsed as an address list, so comma-separated recipients are all
    // placed in TO.
    message.setRecipients(Message.RecipientType.TO, address);
    message.setSubject(subject, "iso-2022-jp");

    // 添付ファイル無し。テキストのみ。
    if (mail.attachments.size() == 0) {
      message.setText(mail.message, "iso-2022-jp");
      // These headers are set after setText so the message declares ISO-2022-JP with 7bit transfer
      // encoding.
      message.setHeader("Content-Type", "text/plain; charset=ISO-2022-JP");
      message.setHeader("Content-Transfer-Encoding", "7bit");
    } else {
      Multipart multiPart = new MimeMultipart();
      MimeBodyPart body = new MimeBodyPart();
      body.setText(mail.message, "iso-2022-jp");
      body.setHeader("Content-Type", "text/plain; charset=ISO-2022-JP");
      body.setHeader("Content-Transfer-Encoding", "7bit");
      multiPart.addBodyPart(body);
      for (Attachment attach : mail.attachments) {
        MimeBodyPart attachBodyPart = new MimeBodyPart();
        DataSource ds = new ByteArrayDataSource(attach.fileBytes, attach.mimeType);
        attachBodyPart.setDataHandler(new DataHandler(ds));
        // The B encoding makes a base64 encoded-word, so non-ASCII file names can be carried in
        // the header.
        attachBodyPart.setFileName(MimeUtility.encodeWord(attach.fileName, "ISO-2022-JP", "B"));
        attachBodyPart.setHeader("Content-Transfer-Encoding", "base64");
        attachBodyPart.setHeader("Content-Type", attach.mimeType + ";");
        multiPart.addBodyPart(attachBodyPart);
      }
      message.setContent(multiPart);
    }
    // The date is stamped just before Transport.send connects to the configured host and delivers.
    message.setSentDate(new Date());
    Transport.send(message);
  }
}
