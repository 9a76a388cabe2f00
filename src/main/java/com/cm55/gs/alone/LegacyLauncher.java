/*
 * Starts AloneMain through a JarClassLauncher whose classpath gets the contents of the application
 * library directory. If that directory is missing, it exits with status 1, and any launch
 * exception is only printed.
 */
package com.cm55.gs.alone;

import com.cm55.gs.AppPaths;
import com.cm55.util.JarClassLauncher;

import java.io.File;

@Deprecated
public class LegacyLauncher {

  /**
   * アローン起動アプリ。
   * ライブラリディレクトリ以下のjarファイルをクラスパスに加え、
   * com.cm55.gs.alone.AloneMainを起動する。
   * 
   * 
   */
    public static void main(final String[] args) {
      File libDir = AppPaths.libDir();
      if (!libDir.exists()) {
        System.err.println("directory not found:" + libDir);
        System.exit(1);
      }
      try {
        JarClassLauncher launcher = new JarClassLauncher(LegacyLauncher.class, "com.cm55.gs.alone.AloneMain");
        launcher.setArgs(args);
        launcher.addDirectoryContents(libDir, true);
        launcher.start();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    
}
