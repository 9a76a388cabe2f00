package com.cm55.gs.swt.pot.download;

import com.cm55.gs.AppPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the transfer link to the handheld terminal: the terminal and its link are not part
 * of this project, so the files offered to the terminal are written into a folder, the one named by
 * the system property {@value #FOLDER_PROPERTY}, else "pot" under the data folder. The terminal's
 * transfer tool picks them up from there.
 */
public class Downloader {

  public static final String FOLDER_PROPERTY = "gs.pot.folder";

  protected final File folder;
  protected final DownloadFile[] files;
  protected boolean ended;

  /**
   * 送るファイルを置く。
   * @param append trueなら既にあるファイルの後ろに足し、falseなら置き換える
   */
  public Downloader(DownloadFile[] files, boolean append) throws IOException {
    this.files = files;
    this.folder = getFolder();
    // isDirectory is checked first because mkdirs returns false when the folder already exists.
    if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("cannot create " + folder);
    for (DownloadFile file : files) {
      // With append false each file is truncated. If one write fails, the files before it stay
      // written.
      try (OutputStream out = new FileOutputStream(new File(folder, file.name), append)) {
        out.write(file.bytes);
      }
    }
  }

  public static File getFolder() {
    String s = System.getProperty(FOLDER_PROPERTY);
    // The property is read on every call, so a change affects later downloads.
    return s != null ? new File(s) : new File(AppPaths.dataDir(), "pot");
  }

  /** 送り終える。置いたファイルが揃っていなければ失敗 */
  public void end() throws IOException {
    // A second call does nothing.
    if (ended) return;
    ended = true;
    for (DownloadFile file : files) {
      // Only the existence of each file is checked, not its size or content.
      if (!new File(folder, file.name).isFile()) throw new IOException("not sent: " + file.name);
    }
  }
}
