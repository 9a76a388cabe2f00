/*
 * Holds the launcher settings and stores them in alone.config in the working directory with Java
 * serialization. It reloads them with a fallback to defaults and turns them into the java command
 * line that AloneStarter runs. The classpath part is rebuilt at each call by recursively scanning
 * ./lib.
 */
package com.cm55.gs.alone;

import com.cm55.util.Bean;
import com.cm55.util.FileUtil;
import com.cm55.util.ObjectSerializer;
import com.cm55.util.TextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * 起動構成。フィールドを加減するような変更は不可。
 * 
 */
@Bean
public class StartConfig implements Serializable {
  
  private static final String CONFIG_FILE = "alone.config";

  /**
   * With a different value, existing alone.config files fail to deserialize and load silently
   * returns defaults.
   */
  private static final long serialVersionUID = 1L;
  
  /** ユーザ名 */
  public String dbUser = "sysdba";
  
  /** パスワード */
  public String dbPass = "masterkey";
  
  /** 最大ヒープメモリ */
  public int maxHeap = 0;
  
  /** 他のVM引数 */
  public String otherVMArgs = "";
  
  /** 他のコマンド引数 */
  public String otherCmdArgs = "";
  
  /** ログを継続的に表示するかどうか */
  public boolean continueLogging;


  /**
   * 起動コマンドを組み立てする。
   * @param hidePass trueの場合はパスワードをマスキング
   * @return 起動コマンド文字列
   */
  public String buildCommandLine(boolean hidePass) {
    StringBuilder buf = new StringBuilder();
    
    // まずjava
    buf.append("java");
    
    // A value of 64 or below, including the default 0, adds no -Xmx and leaves the heap limit to
    // the JVM. A value of 512 adds -Xmx512M.
    if (maxHeap > 64) {
      buf.append(" -Xmx" + maxHeap + "M");
    }
    
    // Null or blank text adds nothing. Otherwise the text is inserted exactly as typed, before the
    // fixed VM arguments.
    if (TextUtil.nullIfBlank(otherVMArgs) != null) {
      buf.append(" " + otherVMArgs);
    }
    
    // 標準のVM引数を追加
    buf.append(" -Djava.library.path=lib" + File.separator + "win32_x86");

    // 以下を起動
    String className = "com.cm55.gs.alone.AloneMain";
    // buildClasspath ends every entry with the path separator, so alone.jar can be appended directly.
    buf.append(" -cp " + buildClasspath() + "alone.jar " + className);
    
    // 以下、引数
    buf.append(" -dbUser " + dbUser);
    // The masked form keeps only the length, so a nine-character password shows as nine asterisks.
    // AloneStarter uses it only for display.
    if (hidePass) 
      buf.append(" -dbPass " + TextUtil.repeatChar('*', dbPass.length()));
    else
      buf.append(" -dbPass " + dbPass);
    
    if (TextUtil.nullIfBlank(otherCmdArgs) != null) {
      buf.append(" " + otherCmdArgs);
    }
    
    return buf.toString();
  }
  
  /**
   * Lists every file under ./lib recursively as "lib/relative/path" and the path separator (on
   * Windows "lib\\relative\\path;") and skips names starting
   * with '.'. dir.list() returns null when lib is missing, which throws here.
   */
  private String buildClasspath() {
    // Relative to the working directory, which is also the base that the lib-relative classpath
    // entries and alone.config depend on.
    File origin = new File("lib");
    final String originPath = origin.getAbsolutePath();
    final StringBuilder jarList = new StringBuilder();
    
    new Object() {
      private void scan(File dir) {
        for (String name: dir.list()) {
          if (name.startsWith(".")) continue;
          File file = new File(dir, name);
          if (file.isDirectory()) {
            scan(file);
          } else {
            // Drops the absolute lib path plus one separator, so <abs>/lib/ext/a.jar becomes
            // ext/a.jar and is appended as lib/ext/a.jar followed by the path separator.
            String pathUnderLib = file.getAbsolutePath().substring(originPath.length() + 1);
            jarList.append("lib" + File.separator + pathUnderLib + File.pathSeparator);
          }
        }
      }
    }.scan(new File("lib"));
    
    return jarList.toString();
  }

  /**
   * 設定ファイルを読み込む。
   * 読み込み失敗の場合、エラーとならずデフォルトインスタンスを返す。
   */
  static StartConfig load() {
    StartConfig config = null;
    try {
      byte[] bytes = FileUtil.readBytes(new File(CONFIG_FILE), 50000);
      // Any exception leaves config null, including a missing file, a read failure or a class
      // mismatch during deserialization. The same happens when readBytes returns null.
      if (bytes != null) config = (StartConfig)ObjectSerializer.deserialize(bytes);
    } catch (Exception ex) {}
    
    // もし読み込み失敗、あるいは設定が見つからない場合、初期インスタンスを返す
    if (config == null) config = new StartConfig();
    return config;
  }
  
  /**
   * 設定ファイルを保存する。
   */
  static void save(StartConfig setting) {
    // An IOException while writing is ignored, so a failed save is not reported to the user.
    byte[]bytes = ObjectSerializer.serialize(setting);
    try {
      FileOutputStream out = new FileOutputStream(new File(CONFIG_FILE));
      try {
        out.write(bytes);
      } finally {
        out.close();
      }
    } catch(IOException ex) {
    }
      
  }
  
}
