/*
 * Serializable bean with an SMTP server, sender address and sender name; isValid is true only when
 * all three are non-blank according to TextUtil.nullIfBlank.
 */
package com.cm55.gs.db.server;

import com.cm55.util.Bean;
import com.cm55.util.TextUtil;

import java.io.Serializable;

/**
 * メール送信に用いる設定値を保持する
 *
 */
@Bean
public class MailerConfig implements Serializable {
  private static final long serialVersionUID = 1L;
  public String smtpServer;
  public String senderAddress;
  public String senderName;
  
  public boolean isValid() {
    if (
      TextUtil.nullIfBlank(smtpServer) == null ||
      TextUtil.nullIfBlank(senderAddress) == null ||
      TextUtil.nullIfBlank(senderName) == null) return false;
    return true;
  }
}
