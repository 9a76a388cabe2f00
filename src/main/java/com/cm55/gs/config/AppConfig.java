/*
 * Holds process-wide settings as mutable static fields that any code reads and writes directly;
 * VERSION is the only constant. Only sendLogToServer is volatile, so a write to it is seen across
 * threads.
 */
package com.cm55.gs.config;

import com.cm55.gs.service.ServerContext;

import java.io.File;

public class AppConfig {

  public static final int VERSION = 110;
  
	static public boolean debugEnabled;
	static public boolean traceEnabled;
	static public ServerContext server;
  
	static public File dataDir;
	static public File logDir;
	
	static public int port;
	static public String host;
	static public boolean secureMode;
	
	
	static public String versionName;
	static public int timeoutSeconds;
	static public volatile boolean sendLogToServer;
	/** ユーザ名 */
  static public String userName; 
  /** パスワード */
  static public String userPassword;
}
