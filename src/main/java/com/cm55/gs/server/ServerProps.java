/*
 * Holds the server settings in one Properties object that the constructor fills with defaults.
 * loadFrom reads a file over those values, so keys present in the file replace the defaults and
 * missing keys keep them. saveTo writes every current key with the header comment "server". The
 * getters and setters map each key to a typed value.
 */
package com.cm55.gs.server;

import com.cm55.gs.log.LogConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * サーバの設定。プロパティファイル（server.properties）に保存する。
 * データベースのユーザ名・パスワード、Webサーバのポート、サーバのlog4j設定。
 */
public class ServerProps {

  private static final String DB_USER = "db.user";
  private static final String DB_PASSWORD = "db.password";
  private static final String WEB_PORT = "webserver.port";
  private static final String LOG4J = "log4j";

  private final Properties props = new Properties();

  public ServerProps() {
    props.setProperty(DB_USER, "SYSDBA");
    props.setProperty(DB_PASSWORD, "");
    props.setProperty(WEB_PORT, "8080");
    // The log4j default is the multi-line text supplied by LogConfigurator, stored like any other
    // property.
    props.setProperty(LOG4J, LogConfigurator.defaultConfig());
  }

  public void loadFrom(File file) throws IOException {
    try (InputStream in = new FileInputStream(file)) {
      // Properties.load adds and overwrites keys but never removes them, which is what keeps the
      // defaults for keys the file lacks.
      props.load(in);
    }
  }

  public void saveTo(File file) throws IOException {
    try (OutputStream out = new FileOutputStream(file)) {
      props.store(out, "server");
    }
  }

  public String getDBUserName() {
    return props.getProperty(DB_USER);
  }

  public void setDBUserName(String value) {
    props.setProperty(DB_USER, value);
  }

  public String getDBPassword() {
    return props.getProperty(DB_PASSWORD);
  }

  public void setDBPassword(String value) {
    props.setProperty(DB_PASSWORD, value);
  }

  public int getWebServerPort() {
    // The port is kept as text, so spaces around it in the file are trimmed; text that is not a
    // number makes parseInt throw NumberFormatException.
    return Integer.parseInt(props.getProperty(WEB_PORT).trim());
  }

  public void setWebServerPort(int port) {
    props.setProperty(WEB_PORT, Integer.toString(port));
  }

  /** サーバのlog4j設定（プロパティ形式の複数行） */
  public String getLog4jStrings() {
    return props.getProperty(LOG4J);
  }

  public void setLog4jStrings(String value) {
    props.setProperty(LOG4J, value);
  }
}
