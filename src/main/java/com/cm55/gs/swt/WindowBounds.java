/*
 * Persists window bounds by key in a properties file under AppConfig.dataDir as
 * "x,y,width,height". The file is loaded once into a static Properties and rewritten in full on
 * every save.
 */
package com.cm55.gs.swt;

import com.cm55.gs.config.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import org.eclipse.swt.graphics.Rectangle;

/**
 * ウィンドウの位置、寸法を保存・復元する
 *
 */
public class WindowBounds {

  private static final String boundsFileName = "wbounds.properties";
  private static Properties properties;

  /**
   * Windowの寸法を復元する
   * 保存されていないか書式が不正ならnullを返す。
   */
  public static Rectangle getBounds(String key) {
    loadProperties();
    String string = properties.getProperty(key);
    if (string == null) {
      return null;
    }

    StringTokenizer st = new StringTokenizer(string, ",s");
    int[] values = new int[4];

    // Only the first four tokens are read and extra ones are ignored; e.g. "10,20,640,480" gives x
    // 10, y 20, 640 by 480.
    int i = 0;
    while (i < 4) {
      if (!st.hasMoreTokens()) {
        // プロパティ値書式エラー
        return null;
      }
      try {
        values[i] = Integer.parseInt(st.nextToken());
      }
      catch (Exception e) {
        // プロパティ値書式エラー
        return null;
      }
      i++;
    }
    return new Rectangle(values[0], values[1], values[2], values[3]);
  }

  /**
   * Windowの寸法を保存する
   */
  public static void saveBounds(String key, Rectangle bounds) {
    loadProperties();
    properties.setProperty(key, "" + bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height);

    // The whole property set is written each time; if writing fails, the new bounds stay in memory
    // for this run only.
    try (FileOutputStream out = new FileOutputStream(getFile())) {
      properties.store(out, null);
    }
    catch (IOException e) {
      // 保存に失敗しても無視する
    }
  }

  /**
   * 保存されたプロパティを読み込む
   */
  private static void loadProperties() {

    if (properties == null) {
      try {
        // Created before loading, so a missing or unreadable file leaves an empty set that is
        // kept, and the file is not read again.
        properties = new Properties();
        try (FileInputStream in = new FileInputStream(getFile())) {
          properties.load(in);
        }
      }
      catch (IOException e) {
      }
    }
  }

  private static File getFile() {
    return new File(AppConfig.dataDir, boundsFileName);
  }
}
