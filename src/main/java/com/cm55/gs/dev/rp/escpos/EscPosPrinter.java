/*
 * Drives an ESC/POS receipt printer by writing command objects to a raw printer stream. configure
 * opens the device, builds the command factory and writer, and sets up an EscPosLineBuffer with
 * the print width for the chosen paper. Text methods go through that buffer, while images,
 * barcodes, cuts and drawer pulses are sent directly. The first selectFont sends the
 * initialization sequence. Later font changes only clear the cached size, and the buffer resends
 * it before the next line.
 */
package com.cm55.gs.dev.rp.escpos;

import com.cm55.escpos.BarcodeType;
import com.cm55.escpos.CommandWriter;
import com.cm55.escpos.EscPosCommands;
import com.cm55.escpos.FontType;
import com.cm55.escpos.PaperCutMode;
import com.cm55.escpos.PrinterModel;
import com.cm55.escpos.RasterImage;
import com.cm55.gs.dev.rp.Barcode;
import com.cm55.gs.dev.rp.FontStyle;
import com.cm55.gs.dev.rp.LineLayout;
import com.cm55.gs.dev.rp.ReceiptDeviceBase;
import com.cm55.gs.report.RawPrinter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.io.IOException;

/**
 * ESCPOSを使ったレシートプリンター<br>
 *
 */
public class EscPosPrinter extends ReceiptDeviceBase<EscPosConfig> {

  static final Logger log = LogFactory2.getLogger(EscPosPrinter.class);

  // ESC/POSが使うプリンターモデル
  PrinterModel model;

  // RawPrinterクラスによる装置
  private RawPrinter device;

  // コマンドの生成元
  EscPosCommands commands;

  // コマンドを書き込むライター
  private CommandWriter writer;

  // 印字メソッドで指定された現在のフォント
  FontStyle font;

  // 現在フォントに対応して実際に使われている文字幅と文字高さ。
  // 行印字の前に実際の値がセットされる
  Integer fontWidth, fontHeight;

  // レシートプリントの共通メソッドのために必要。printerのselectFont, printメソッドとのインターフェースとなる
  LineLayout lineBuffer;

  /**
   * @see com.cm55.gs.dev.rp.ConfigurablePrinter#configure(com.cm55.gs.dev.DeviceConfig)
   */
  @Override
  public void configure(EscPosConfig config) {
    if (log.isTraceEnabled()) log.trace("setConfig:"+config);
    super.configure(config);

    /* プリンタデバイスの作成 */
    device = new RawPrinter(config.printerName);
    // Resetting the flag makes the next selectFont resend the setup to the new device, and
    // clearing the sizes forces the line buffer to resend the character size.
    initialized = false;
    fontWidth = null;
    fontHeight = null;

    /* 各種ビルダ作成 */
    commands = new EscPosCommands();
    writer = new CommandWriter(device.getOutputStream());

    /* 用紙幅設定 */
    this.model = PrinterModel.TMT88;

    this.lineBuffer = new EscPosLineBuffer(this);

    switch (config.getPaperWidth()) {
      // The print width comes from the TMT88 model table, index 0 for 80mm and 1 for 58mm, not
      // from the pixels value in the config enum.
      case Paper80: lineBuffer.setPrintWidth(model.getPrintWidth(0)); break;
      case Paper58: lineBuffer.setPrintWidth(model.getPrintWidth(1)); break;
    }
    // Starts with the unscaled font A width, which matches NORMAL before any size is chosen.
    lineBuffer.setDotsPerChar(model.getFontWidth(FontType.FONT_A_0));
  }

  /* =======================================
   *
   * Printerの実装がこの下
   *
   * =======================================
   */

  @Override
  public void selectFont(FontStyle style) {

    // 最初に呼んでおけば、これで初期化される
    initPrinter();

    // Repeating the same style keeps the cached sizes, so no new size command is sent.
    if (this.font == style) {
      // 同じなら、してもらわなくていい
      return;
    }
    this.font = style;
    this.fontHeight = null;
    this.fontWidth = null;
  }

  @Override
  public void println(String str) {
    // Text calls rely on a prior selectFont, because the line buffer needs font set.
    lineBuffer.println(str);
  }

  @Override
  public void printDividedLine(String left, String right) {
    lineBuffer.printDividedLine(left, right);
  }

  @Override
  public void printHorizontalLine() {
    lineBuffer.printHorizontalLine();
  }

  @Override
  public void printEmptyLine() {
    lineBuffer.printEmptyLine();
  }

  @Override
  public void printCentered(String str) {
    lineBuffer.printCentered(str);
  }

  @Override
  public void printImage(byte[] data, int shift) {
    if (log.isTraceEnabled()) log.trace("drawImage "+data+", "+shift);

    RasterImage image;
    try {
      // An unreadable image is skipped after its stack trace is printed, and nothing is sent.
      image = new RasterImage(data);
    } catch (IOException ex) {
      ex.printStackTrace();
      return;
    }

    // Left justification is set first so the raster image is placed from the left.
    sendCommand(commands.new JustificationCommand(0));
    sendCommand(commands.new RasterImageCommand(0, image));
  }

  /**
   * バーコードを印字する。
   */
  @Override
  public void printBarcode(Barcode barCode, String str) {
    if (log.isTraceEnabled()) log.trace("drawBarCode "+barCode+", "+str);
    BarcodeType epKind = null;

    switch (barCode.kind) {
      case UPC_A: epKind = BarcodeType.A_UPC_A; break;
      case JAN13: epKind = BarcodeType.A_JAN13; break;
      case JAN8: epKind = BarcodeType.A_JAN8; break;
      // Any other barcode kind throws IllegalStateException before any command is sent.
      default: throw new IllegalStateException();
    }
    int width, height;
    switch (barCode.scale) {
      // Scale picks bar width and height. Scale 1 and any unlisted value use 2 and 100, and scale
      // 2 gives 3 and 150, for example.
      case 0: width = 2; height = 50; break;
      case 2: width = 3; height = 150; break;
      case 3: width = 4; height = 200; break;
      default: width = 2; height = 100;
    }
    sendCommand(commands.new BarcodeWidthCommand(width));
    sendCommand(commands.new BarcodeHeightCommand(height));
    sendCommand(commands.new BarcodeCommand(epKind, str));
  }

  @Override
  public void cutPaper() {
    if (log.isTraceEnabled()) log.trace("feedCut");
    // The paper is fed before a partial cut, so the last printed line clears the cutter.
    sendCommand(commands.new PaperCutCommand(PaperCutMode.FEED_PARTIAL_CUT_66, 0));
  }

  @Override
  public void openDrawer() {
    if (log.isTraceEnabled()) log.trace("openDrawer");
    sendCommand(commands.new PulseCommand());
  }

  @Override
  public void close() {
    if (log.isTraceEnabled()) log.trace("close");
    try {
      // Flushes buffered commands but does not close the device or the writer.
      writer.flush();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * 初回の印字メソッド発行により、プリンタの初期化を行う
   */
  private boolean initialized;

  /**
   * Only selectFont calls this. The flag is set first, so the sequence runs at most once per
   * configure even if commands fail.
   */
  private void initPrinter() {

    // すでに初期化されているなら何もしない
    if (initialized) return;
    initialized = true;

    // 初期化コマンド
    sendCommand(commands.new InitializeCommand());

    // デフォルトモードを選択します。
    sendCommand(commands.new PrintModeCommand());

    // 強調解除
    sendCommand(commands.new BoldCommand(false));
    // 下線解除
    sendCommand(commands.new UnderlineCommand(0));
    // コードページ選択
    sendCommand(commands.new CodePageCommand());
    // 回転解除
    sendCommand(commands.new RotationCommand(false));
    // 白黒反転解除
    sendCommand(commands.new ReverseCommand(false));
    // 左寄せに設定
    sendCommand(commands.new JustificationCommand(0));
    // 印字濃度設定
    sendCommand(commands.new PrintDensityCommand());

    // 行間設定
    sendCommand(commands.new DefaultLineSpacingCommand());
    // フォント種類選択
    sendCommand(commands.new FontCommand());
    // 縦１、横１に設定
    sendCommand(commands.new CharacterSizeCommand(1, 1));
    // ボールド解除
    sendCommand(commands.new BoldCommand(false));

    // After the reset the printer is at normal size, so font becomes NORMAL. A first
    // selectFont(NORMAL) then returns early, with the sizes still null from configure, so the line
    // buffer computes them.
    font = FontStyle.NORMAL;
  }

  /**
   * コマンドをプリンタへ送る。
   */
  void sendCommand(EscPosCommands.Command command) {
    // Write failures are only printed, so callers never see a failed command and the next command
    // is still attempted.
    try {
      writer.write(command);
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }
}
