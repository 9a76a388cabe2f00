/*
 * Runs one reading job. register() splits each name and hands the executor only the parts the
 * filter cannot read, and start() launches it. Once isFinished() reports true, getReading()
 * rebuilds each name from filter readings, executor readings or the raw part.
 */
package com.cm55.util.text.furigana;

import java.io.File;
import java.io.IOException;

import com.cm55.third.fList.FListExecutor;
import com.cm55.util.japanese.NameConverter;

/**
 * 名前に読みを付ける一回の処理。フィルタで決まらない部分を外部ツール（FListExecutor）で読む。
 * register()で名前を登録し，start()で外部ツールを起動し，isFinished()がtrueになったらgetReading()で読みを得る。
 */
public class FuriganaProcess {

  private final FListExecutor executor = new FListExecutor();
  private ReadingFilter filter;

  /**
   * Set the filter before register(), because parts registered earlier are already with the
   * executor.
   */
  public void setFilter(ReadingFilter filter) {
    this.filter = filter;
  }

  /** 名前を登録する。フィルタで読みが決まる部分は外部ツールに渡さない */
  public void register(String name) {
    for (String part : NameConverter.splitParts(name)) {
      if (filter != null && filter.convert(part) != null) continue;
      executor.register(part);
    }
  }

  /** 外部ツールを起動する */
  public void start(File fListFile, File tempFile) throws IOException {
    executor.execute(fListFile, tempFile);
  }

  /** 外部ツールが終了して結果を読み込んだらtrue */
  public boolean isFinished() throws IOException {
    return executor.checkFinished();
  }

  /** 名前の読み。各部分の読みを続けたもの。読みの得られない部分は表記のまま */
  public String getReading(String name) {
    StringBuilder b = new StringBuilder();
    for (String part : NameConverter.splitParts(name)) {
      String reading = filter == null ? null : filter.convert(part);
      if (reading == null) reading = executor.convert(part);
      // Readings are joined without the separating spaces, so a two-part name yields one unbroken
      // string.
      b.append(reading == null ? part : reading);
    }
    return b.toString();
  }
}
