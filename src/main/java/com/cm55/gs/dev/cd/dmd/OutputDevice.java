package com.cm55.gs.dev.cd.dmd;

/**
 * DMDの出力用
 */
public interface OutputDevice {

  /**
   * DMDへの出力を行う
   * @param string 出力する文字列
   */
  void output(String string);

  /**
   * DMDとの接続をクローズする
   */
  void close();

}
