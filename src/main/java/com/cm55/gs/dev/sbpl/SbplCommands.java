/*
 * Builds SBPL label-printer command streams, writing each command straight to a RawPrinter as its
 * method is called. A set of state flags enforces call order: begin() opens a job and sets START,
 * optional copies, multi-cut and cut-unit settings and drawing calls follow, and end() closes the
 * job and clears every flag. A call in the wrong state throws SbplCommandException before anything
 * is sent.
 */
package com.cm55.gs.dev.sbpl;

import com.cm55.gs.report.RawPrinter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.japanese.ShiftJis;

import java.util.EnumSet;
import java.util.Formatter;

/**
 * SBPL命令列を生成する。<br>
 * 生成する場合には順番に生成する。
 */
public class SbplCommands {

  /**
   * Font name and dot size; the name is the prefix of the font command, so K8 is sent as K8B.
   */
  public static enum FontKind {
    K8("K8", 16, 16), K9("K9", 32, 32);
    /** フォント名 */
    public final String name;
    /** ドットの横幅 */
    public final int width;
    /** ドットの高幅 */
    public final int height;

    private FontKind(String name, int width, int height) {
      this.name = name;
      this.width = width;
      this.height = height;
    }

  };

  private static final Logger log = LogFactory2.getLogger(SbplCommands.class);

  private RawPrinter printer;

  public SbplCommands(RawPrinter printer) {
    this.printer = printer;
  }

  /**
   * Prefixes ESC and narrows each char to its low byte, so command strings must keep to
   * single-byte characters; multibyte text goes through text() instead.
   */
  private void sendCommand(String command) {

    if(log.isTraceEnabled()) log.trace("command " + command);

    // ESC追加
    command = "\u001b" + command;
    char[] chars = command.toCharArray();
    byte[] bytes = new byte[chars.length];
    for(int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte)chars[i];
    }
    printer.writeBytes(bytes);
  }

  /**
   * Text is encoded by ShiftJis.getBytes rather than narrowed char by char as commands are.
   */
  private void text(String text) {
    if(log.isTraceEnabled()) log.trace("text " + text);
    printer.writeBytes(ShiftJis.getBytes(text));
  }

  /** 状態 */
  private enum CommandState {
    START, // 開始シーケンス終了時点
    COPIES, // コピー枚数が指定されている
    MULTI_CUT, // マルチカットが指定されている
    CUT_UNIT, // カット単位が指定されている
    DRAWING// 描画中
  };

  /** 状態リスト */
  private EnumSet<CommandState> states = EnumSet.noneOf(CommandState.class);

  /** 現在指定されているサイズ */
  private int currentXSize = 1;
  /**
   * Both start at 1 and are reset by begin(), so setSize sends an L command only when a draw asks
   * for a different scale.
   */
  private int currentYSize = 1;

  /**
   * まとめてプリントする場合の枚数の範囲。
   */
  public final static int minValue = 0;
  public final static int maxValue = 9999;

  /**
   * 開始する。
   * 原則としてすべてはここから開始する。
   */
  public SbplCommands begin() {
    // Only an idle builder can begin, meaning a new object or one after end(); a second begin()
    // without end() throws.
    if(this.states.size() != 0) {
      throw new SbplCommandException();
    }

    // The same three commands open every job, always in this order.
    sendCommand("A");

    sendCommand("KC1");

    sendCommand("P00");

    // Resets the cached scale for the new job, so a first draw at 1x1 sends no L command.
    this.currentXSize = 1;
    this.currentYSize = 1;

    // 開始シーケンス終了時点にする
    states.add(CommandState.START);
    return this;
  }

  /**
   * 終了する。
   */
  public SbplCommands end() {

    // 開始時点、もしくは描画中であるときに終了可能
    checkState(EnumSet.of(CommandState.START), null);

    // Needs only START, so end() is accepted whether or not any settings or drawing were done.
    sendCommand("Z");

    // 全部クリア
    this.states = EnumSet.noneOf(CommandState.class);

    return this;
  }

  /**
   * マルチカットを設定する。
   * このコマンドは START状態、 COPIES状態の場合に出力できる。
   * なおCUT_UNITを実行後にこのコマンドを実行させることはできない。
   */
  public SbplCommands setMultiCut(int number) {
    // checkState requires every flag in the first set, so START and COPIES must both be present:
    // setCopies must come first, and the call fails after setCutUnit.
    checkState(EnumSet.of(CommandState.START, CommandState.COPIES), EnumSet.of(CommandState.CUT_UNIT));
    sendCommand("~" + number);
    states.add(CommandState.MULTI_CUT);
    return this;
  }

  /**
   * カット単位を設定する。
   * START 状態の場合に出力できる。
   * MULTI_CUT、COPIESの場合にはこのコマンドを出力できない。
   */
  public SbplCommands setCutUnit(int number) {
    // Allowed only before setCopies or setMultiCut, making the cut unit exclusive with both.
    checkState(EnumSet.of(CommandState.START), EnumSet.of(CommandState.COPIES, CommandState.MULTI_CUT));
    sendCommand("CT" + number);
    states.add(CommandState.CUT_UNIT);
    return this;
  }

  /**
   * ページをイジェクトする。
   */
  public SbplCommands ejectPage() {

    // 何も開始されていないときに実行可能
    if(this.states.size() != 0) {
      // Only valid outside a job, because it wraps its cut command in its own A and Z pair.
      throw new SbplCommandException();
    }

    sendCommand("A");

    // Cut
    sendCommand("NC");

    sendCommand("Z");

    return this;
  }

  /**
   * 印刷枚数を設定する。
   */
  public SbplCommands setCopies(int number) {
    // May be called again while START holds; each call sends another Q command.
    checkState(EnumSet.of(CommandState.START), null);
    sendCommand("Q" + number);
    states.add(CommandState.COPIES);
    return this;
  }

  /**
   * 小サイズフォント8描画を開始する。
   */
  public SbplCommands drawSmallText8(int x, int y, String text) {
    return drawText(FontKind.K8, x, y, text, 1, 1);
  }

  /**
   * 小サイズフォント9描画を開始する。
   */
  public SbplCommands drawSmallText9(int x, int y, String text) {
    return drawText(FontKind.K9, x, y, text, 1, 1);
  }

  /**
   * 大サイズフォント8描画を開始する。
   */
  public SbplCommands drawLargeText8(int x, int y, String text) {
    // Same fonts as the small variants, at double scale in both directions.
    return drawText(FontKind.K8, x, y, text, 2, 2);
  }

  /**
   * 大サイズフォント9描画を開始する。
   */
  public SbplCommands drawLargeText9(int x, int y, String text) {
    return drawText(FontKind.K9, x, y, text, 2, 2);
  }

  /**
   * テキストを描画する。
   * @param kind フォントの種類
   * @param x x座標（0が左端）
   * @param y y座標（0が上端）
   * @param text テキスト。バイト列に変換されて出力される。
   * @param xsize 横方向の倍率（1～12）
   * @param ysize 縦方向の倍率（1～12）
   */
  public SbplCommands drawText(FontKind kind, int x, int y, String text, int xsize, int ysize) {

    // START状態のときに描画を開始することができる。
    checkState(EnumSet.of(CommandState.START), null);

    // サイズを設定する
    setSize(xsize, ysize);

    // 左上を基準とする座標(横)
    sendCommand("H" + x);
    // 左上を基準とする座標(縦)
    sendCommand("V" + y);
    // フォント番号 横方向に拡大
    sendCommand(kind.name + "B");
    // The text is converted by ShiftJis, not by the ESC command path, so it is not cut down to
    // single bytes.
    text(text);

    // START stays set next to DRAWING, so further draws, barcodes and end() remain allowed.
    states.add(CommandState.DRAWING);
    return this;
  }

  private SbplCommands setSize(int x, int y) {

    // Scales are clamped to 1 to 12 before comparing with the cache, so 15 becomes 12 and 0
    // becomes 1.
    x = Math.max(1, Math.min(12, x));
    y = Math.max(1, Math.min(12, y));

    // 現在のサイズと同じであれば指定しない
    if(x == this.currentXSize && y == this.currentYSize) {
      return this;
    }
    Formatter f = new Formatter();
    // Two-digit zero-padded fields, so x=2 and y=3 give L0203.
    f.format("L%02d%02d", x, y);
    sendCommand(f.toString());
    this.currentXSize = x;
    this.currentYSize = y;
    return this;
  }

  /**
   * B3形式のバーコード描画を開始する。
   */
  public SbplCommands drawBarcodeB3(int x, int y, String code, int height) {
    // Uses a narrow width of 2.
    return drawBarcodeB3(x, y, code, height, 2);
  }

  public SbplCommands drawBarcodeB3(int x, int y, String code, int height, int narrow) {

    // START状態のときに描画を開始することができる。
    checkState(EnumSet.of(CommandState.START), null);

    // 左上を基準とする座標(横)
    sendCommand("H" + x);
    // 左上を基準とする座標(縦)
    sendCommand("V" + y);
    Formatter f = new Formatter();
    // The code is appended after the padded fields, so narrow 2, height 80 and code 4901 give
    // B3020804901.
    f.format("B3%02d%03d" + code, narrow, height);
    sendCommand(f.toString());

    states.add(CommandState.DRAWING);
    return this;
  }

  /**
   * B4形式のバーコード描画を開始する。
   */
  public SbplCommands drawBarcodeB4(int x, int y, String code, int height) {
    return drawBarcodeB4(x, y, code, height, 2);
  }

  public SbplCommands drawBarcodeB4(int x, int y, String code, int height, int narrow) {

    // START状態のときに描画を開始することができる。
    checkState(EnumSet.of(CommandState.START), null);

    // 左上を基準とする座標(横)
    sendCommand("H" + x);
    // 左上を基準とする座標(縦)
    sendCommand("V" + y);
    Formatter f = new Formatter();
    // Same layout as B3 with a B4 prefix.
    f.format("B4%02d%03d" + code, narrow, height);
    sendCommand(f.toString());

    states.add(CommandState.DRAWING);
    return this;
  }

  /**
   * 状態に依存したチェックを行う。
   * @param needs 必要な状態。チェックされないならnull
   * @param avoids あってはならない状態。チェックされないならnull */
  private void checkState(EnumSet<CommandState> needs, EnumSet<CommandState> avoids) {
    // Every flag in needs must be set.
    if(needs != null) {
      for(CommandState cmd: needs) {
        if(!states.contains(cmd)) throw new SbplCommandException();
      }
    }
    // No flag in avoids may be set.
    if(avoids != null) {
      for(CommandState cmd: avoids) {
        if(states.contains(cmd)) throw new SbplCommandException();
      }
    }
  }
}
