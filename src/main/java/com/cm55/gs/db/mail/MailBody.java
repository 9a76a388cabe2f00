/*
 * Holds a mail's message text and an ordered list of attachments, each made of a file name, its
 * bytes and a MIME type. Both classes are Serializable, so a whole body can be stored as one byte
 * array, as MailLog.setMailBody does.
 */
package com.cm55.gs.db.mail;

import com.cm55.util.Bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * メールを構成する。
 */
@Bean
public class MailBody implements Serializable {
  private static final long serialVersionUID = 1L;

  public String message;
  public List<Attachment> attachments = new ArrayList<>();

  public MailBody(String message) {
    this.message = message;
  }
  /**
   * Wraps the three values in a new Attachment and appends it, so attachments keep the order they
   * were added in.
   */
  public void addAttachment(String name, byte[] bytes, String mimeType) {
    attachments.add(new Attachment(name, bytes, mimeType));
  }

  @Bean
  public static class Attachment implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public String fileName;
    public byte[] fileBytes;
    public String mimeType;
    private Attachment(String fileName, byte[] fileBytes, String mimeType) {
      this.fileName = fileName;
      this.fileBytes = fileBytes;
      this.mimeType = mimeType;
    }
  }
  @Override
  public String toString() {
    // Reports only the message length and the attachment count, never the content; a null message
    // throws here.
    return "mesage:" + message.length() + ", attachments:" + attachments.size();
  }
}
