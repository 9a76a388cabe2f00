/*
 * Models ESC/POS printer commands as inner classes of EscPosCommands, converting each between its
 * Java fields and its byte form. A Command subclass that carries @CommandCode names its leading
 * bytes there. Its output writes those bytes and then its parameter bytes. Its InputStream
 * constructor runs the reverse path: verifyHeader consumes the same leading bytes, and then the
 * parameters are read. The command classes are non-static inner classes, so creating one needs an
 * EscPosCommands instance; enum parameters go over the wire as either their ordinal or their value
 * field.
 */
package com.cm55.escpos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * ESC POSコマンドの種別。それらをバイナリ表現からorバイナリ表現へ変換する。
 */
public class EscPosCommands {

  /**
   * 表示用制御コード
   *
   */
  public static final int HORIZONTAL_TAB = 0x9;
  public static final int LINE_FEED = 0xA;
  public static final int CARRIAGE_RETURN = 0xD;
  public static final int DLE = 0x10;
  public static final int CAN = 0x18;
  public static final int ESC = 0x1B;
  public static final int FS = 0x1C;
  public static final int GS = 0x1D;
  public static final int FORM_FEED = 0xFF;
  
  /**
   * Pairs each control-code constant above with a name, so that describeCode can print 0x1B as
   * ESC.
   */
  public static enum ControlCode {
    
    HT(HORIZONTAL_TAB),
    LF(LINE_FEED),
    CR(CARRIAGE_RETURN),
    DLE(EscPosCommands.DLE),
    CAN(EscPosCommands.CAN),
    ESC(EscPosCommands.ESC),
    FS(EscPosCommands.FS),
    GS(EscPosCommands.GS),
    FF(FORM_FEED);
    
    public final int value;
    
    private ControlCode(int value) {
      this.value = value;
    }
    
    /**
     * Scans the constants in order and returns the first whose value matches; any other byte gives
     * null, which describeCode takes to mean the byte is not a control code.
     */
    public static ControlCode fromValue(int value) {
      for (ControlCode control: values()) {
        if (control.value == value) return control;
      }
      return null;
    }
  }

  /**
   * 各種プリンター機種
   *
   */
  public static enum PrinterModel {
    TMT88III, 
  }
  
  /** モデル */
  protected PrinterModel model = PrinterModel.TMT88III;

  /**
   * コマンドの基本クラスである。
   *
   */
  public class Command {

    protected Command() {}

    public void output(OutputStream out) throws IOException {
      CommandCode commandCode = getClass().getAnnotation(CommandCode.class);
      int seq[] = commandCode.codes();
      for (int i = 0; i < seq.length; i++) out.write(seq[i]);
    }

    @Override
    public String toString() {
      Class<?> clazz = getClass();
      StringBuilder buf = new StringBuilder();
      // getDeclaredFields lists only the fields the concrete class itself declares, and static
      // constants are skipped, so a FeedCommand with 30 dots prints as "FeedCommand feedDots:30".
      for (Field field : clazz.getDeclaredFields()) {
        if ((field.getModifiers() & Modifier.STATIC) != 0) continue;
        // 外側インスタンスへの合成フィールドは除外する
        if (field.getName().equals("this$0")) continue;
        if (buf.length() > 0)
          buf.append(", ");
        try {
          buf.append(field.getName() + ":" + field.get(this));
        } catch (IllegalAccessException ex) {
          // Every field of the command classes here is public, so the checked
          // IllegalAccessException is turned into an InternalError instead of being declared.
          throw new InternalError();
        }
      }
      return clazz.getSimpleName() + " " + buf.toString();
    }

    protected void verifyHeader(InputStream in) throws IOException {
      CommandCode commandCode = getClass().getAnnotation(CommandCode.class);
      int seq[] = commandCode.codes();
      for (int i = 0; i < seq.length; i++) {
        int value = in.read();
        assert value == seq[i];
      }
    }
  }
  
  /**
   * 生バイト配列としての非コマンド命令バイト列
   *
   */
  public class RawCommand extends Command {

    /**
     * Used by the String constructor; in this encoding ASCII characters stay one byte each.
     */
    public static final String ENCODING = "Windows-31J";
    public byte[] bytes;

    /**
     * Collects bytes up to, but not including, the first byte below 0x20. That byte is pushed back
     * with mark/reset so the next parser sees it, so the stream must support mark. At end of
     * stream it keeps what it has read.
     */
    public RawCommand(InputStream in) throws IOException {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      for (;;) {
        in.mark(1);
        int value = in.read();
        if (value < 0)
          break;
        if (value < ' ') {
          in.reset();
          break;
        }
        bout.write(value);
      }
      this.bytes = bout.toByteArray();
    }

    /**
     * getBytes with a charset name declares UnsupportedEncodingException, which is turned into an
     * InternalError here; this relies on the JVM supporting Windows-31J.
     */
    public RawCommand(String string) {
      try {
        this.bytes = string.getBytes(ENCODING);
      } catch (Exception ex) {
        throw new InternalError(); // never happens
      }
    }
    
    /**
     * Copies the array, so later changes to the caller's array do not alter the command.
     */
    public RawCommand(byte[] bytes) {
      this.bytes = new byte[bytes.length];
      System.arraycopy(bytes, 0, this.bytes, 0, bytes.length);
    }

    @Override
    public void output(OutputStream out) throws IOException {
      // Writes only the payload with no prefix, which is why RawCommand can do without
      // @CommandCode.
      out.write(bytes);
    }
  }
  
  /**
   * HT 横タブ
   */
  @CommandCode(codes = {HORIZONTAL_TAB})
  public class HorizontalTabCommand extends Command {
    
    public HorizontalTabCommand(InputStream in) throws IOException {
      // Reads and checks the single HT byte; the command has no parameters, so the inherited
      // output writes just 0x09.
      verifyHeader(in);
    }
  }

  /**
   * LF 印刷位置すすめ
   *
   */
  @CommandCode(codes = {LINE_FEED})
  public class LineFeedCommand extends Command {
    public LineFeedCommand(InputStream in) throws IOException {
      verifyHeader(in);
    }
  }

  /**
   * 国際文字セット
   *
   */
  public static enum CharsetId {
    /**
     * These constants go out by ordinal, so their order fixes the byte: CHAR0 is 0 and JAPAN is 8.
     * Reordering or inserting constants changes what is written and read.
     */
    CHAR0 ,
    CHAR1 ,
    CHAR2 ,
    CHAR3 ,
    CHAR4 ,
    CHAR5 ,
    CHAR6 ,
    CHAR7 ,
    JAPAN;
  }

  /**
   * ESC R 国際文字セット選択
   *
   */
  @CommandCode(codes = {ESC,'R'})
  public class InternationalCharsetCommand extends Command {
    public CharsetId charset;

    public InternationalCharsetCommand(InputStream in) throws IOException {
      verifyHeader(in);
      // The parameter byte is an index into CharsetId.values(); a byte above 8, or -1 at end of
      // stream, throws ArrayIndexOutOfBoundsException.
      this.charset = CharsetId.values()[in.read()];
    }

    public InternationalCharsetCommand() {
      // The default JAPAN is written as byte 8.
      this.charset = CharsetId.JAPAN;
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      out.write(charset.ordinal());
    }
  }

  /**
   * ESC = ペリフェラルデバイスイネーブル/ディスエーブル
   */
  @CommandCode(codes = {ESC,'='})
  public class PeripheralCommand extends Command {
    /** ペリフェラル番号。デフォルトは1 */
    public final int peripheral;

    public PeripheralCommand(InputStream in) throws IOException {
      verifyHeader(in);
      // Takes the next byte as is; -1 at end of stream is stored unchanged.
      peripheral = in.read();
    }

    public PeripheralCommand() {
      peripheral = 1;
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      out.write(peripheral);
    }
  }

  /**
   * ESC c3 ペーパーセンサ有効無効
   *
   */
  @CommandCode(codes = {ESC, 'c', '3'})
  public class PaperSensorCommand extends Command {
    // This initial value survives only with the no-argument constructor; the stream constructor
    // overwrites it with the byte read.
    public int sensor = 4;

    public PaperSensorCommand(InputStream in) throws IOException {
      verifyHeader(in);
      sensor = in.read();
    }

    public PaperSensorCommand() {
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      out.write(sensor);
    }
  }

  /**
   * ESC c4 パネルボタン有効無効
   *
   */
  @CommandCode(codes = {ESC,'c','4'})
  public class PanelButtonCommand extends Command {
    public int button = 0;

    public PanelButtonCommand(InputStream in) throws IOException {
      verifyHeader(in);
      this.button = in.read();
    }

    public PanelButtonCommand() {
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      out.write(button);
    }
  }

  /**
   * コードページタイプ
   */
  public static enum CodePage {
    /**
     * Sent by ordinal like CharsetId, so PC437 is 0 and KATAKANA is 1.
     */
    PC437 ,
    KATAKANA;
  }

  /**
   * ESC t コードページ選択
   *
   */
  @CommandCode(codes = {ESC,'t'})
  public class CodePageCommand extends Command {
    public final CodePage codePage;

    public CodePageCommand(InputStream in) throws IOException {
      verifyHeader(in);
      // Same index lookup as InternationalCharsetCommand: only bytes 0 and 1 are accepted,
      // anything else throws ArrayIndexOutOfBoundsException.
      codePage = CodePage.values()[in.read()];
    }

    public CodePageCommand() {
      this.codePage = CodePage.KATAKANA;
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      out.write(codePage.ordinal());
    }
  }

  /**
   * ESC J 印字バッファー内容印刷
   *
   */
  @CommandCode(codes = {ESC,'J'})
  public class FeedCommand extends Command {
    public int feedDots;

    public FeedCommand(InputStream in) throws IOException {
      verifyHeader(in);
      feedDots = in.read();
    }

    public FeedCommand(int feed) {
      this.feedDots = feed;
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      // feedDots goes out as a single byte, so only 0 to 255 survive intact; OutputStream.write
      // keeps the low 8 bits, so 300 is sent as 44.
      out.write(feedDots);
    }
  }

  /**
   * ESC M フォント指定。
   *
   */
  @CommandCode(codes = {ESC,'M'})
  public class FontCommand extends Command {
    
    public final Font font;

    public FontCommand(InputStream in) throws IOException {
      verifyHeader(in);
      // The byte is mapped through Font.fromValue, and output writes font.value back, so the
      // parameter round-trips through the enum.
      font = Font.fromValue(in.read());
    }
    
    public FontCommand(Font font) {
      this.font = font;
    }

    public FontCommand() {
      this.font = Font.FONT_A_0;
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      out.write(font.value);
    }
  }

  /**
   * ESC E 強調開始終了
   *
   */
  @CommandCode(codes = {ESC,'E'})
  public class BoldCommand extends Command {
    public boolean active;

    public BoldCommand(InputStream in) throws IOException {
      verifyHeader(in);
      // Only bit 0 of the parameter counts: 0x01 and 0x31 give true, while 0x00 and 0x02 give
      // false; output writes 1 or 0.
      this.active = (in.read() & 1) != 0;
    }

    public BoldCommand(boolean b) {
      active = b;
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      out.write(active ? 1 : 0);
    }
  }

  /**
   * ESC $ 絶対印刷位置指定
   */
  @CommandCode(codes = {ESC, '$'})
  public class AbsolutePositionCommand extends Command {

    public final int position;

    public AbsolutePositionCommand(InputStream in) throws IOException {
      verifyHeader(in);
      int low = in.read();
      int high = in.read();
      // The parameter is little-endian, low byte first: reading 0x2C and then 0x01 gives 1*256+44
      // = 300.
      position = (high * 256) + low;
    }

    public AbsolutePositionCommand(int position) {
      this.position = position;
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      // Splits the value back in the same order, so 300 becomes 44 and then 1; only positions 0 to
      // 65535 fit the two bytes.
      int low = position % 256;
      int high = position / 256;
      out.write(low);
      out.write(high);
    }
  }

  /**
   * ESC p パルスコマンド
   *
   */
  @CommandCode(codes = {ESC, 'p'})
  public class PulseCommand extends Command {
    public final int pin;
    public final int onTime;
    public final int offTime;

    public PulseCommand(InputStream in) throws IOException {
      verifyHeader(in);
      // The three bytes are read here and written by output in the same order: pin, onTime,
      // offTime.
      this.pin = in.read();
      this.onTime = in.read();
      this.offTime = in.read();
    }

    public PulseCommand() {
      this.pin = 0;
      this.onTime = 25;
      this.offTime = 255;
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      out.write(pin);
      out.write(onTime);
      out.write(offTime);
    }
  }

  /**
   * GS P モーションあたり移動単位
   *
   */
  @CommandCode(codes = {GS, 'P'})
  public class MotionUnitsCommand extends Command {
    public final int x;
    public final int y;

    public MotionUnitsCommand(InputStream in) throws IOException {
      verifyHeader(in);
      // Reads x and then y, one byte each, matching the order output writes them in.
      x = in.read();
      y = in.read();
    }

    public MotionUnitsCommand() {
      x = 180;
      y = 180;
    }

    public MotionUnitsCommand(int x, int y) {
      this.x = x;
      this.y = y;
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      out.write(x);
      out.write(y);
    }
  }

  /**
   * GS b スムージング
   *
   */
  @CommandCode(codes = {GS,'b'})
  public class SmoothingCommand extends Command {
    public final boolean active;

    public SmoothingCommand(InputStream in) throws IOException {
      verifyHeader(in);
      // Same bit-0 rule as BoldCommand.
      this.active = (in.read() & 1) != 0;
    }

    public SmoothingCommand() {
      this.active = true;
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      out.write(active ? 1 : 0);
    }
  }

  /**
   * GS H HRI文字印字位置選択
   *
   */
  @CommandCode(codes = {GS,'H'})
  public class HriPositionCommand extends Command {
    public HriPosition position;

    public HriPositionCommand(InputStream in) throws IOException {
      verifyHeader(in);
      // fromValue returns null when the byte matches no HriPosition value; output reads
      // position.value, so it needs a non-null position.
      this.position = HriPosition.fromValue(in.read());
    }

    public HriPositionCommand(HriPosition p) {
      this.position = p;
    }
    
    public HriPositionCommand() {
      // The default is the constant whose value is 2.
      this(HriPosition.LOWER_2);
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      out.write(position.value);
    }
  }

  /**
   * GS f HRI文字フォント選択
   *
   */
  @CommandCode(codes = {GS,'f'})
  public class HriFontCommand extends Command {
    public HriFont font;

    public HriFontCommand(InputStream in) throws IOException {
      verifyHeader(in);
      // Maps the byte through HriFont.fromValue, and output writes font.value back, as
      // HriPositionCommand does.
      this.font = HriFont.fromValue(in.read());
    }

    public HriFontCommand(HriFont val) {
      this.font = val;
    }
    
    public HriFontCommand() {
      this(HriFont.FONT_A_0);
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      out.write(font.value);
    }
  }

  /**
   * GS ! 文字倍率
   *
   */
  @CommandCode(codes = {GS,'!'})
  public class CharacterSizeCommand extends Command {
    /** 幅倍率 1-8 */
    public int widthMagnification;
    /** 高さ倍率 1-8 */
    public int heightMagnification;

    public CharacterSizeCommand(InputStream in) throws IOException {
      verifyHeader(in);
      int value = in.read();
      // The byte packs both factors as factor-1: bits 4 to 6 hold the width and bits 0 to 2 the
      // height. For 0x12, width is (1&7)+1 = 2 and height is (2&7)+1 = 3.
      widthMagnification = ((value >> 4) & 7) + 1;
      heightMagnification = (value & 7) + 1;
    }

    public CharacterSizeCommand(int widthMag, int heightMag) {
      widthMagnification = widthMag;
      heightMagnification = heightMag;
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      // Inverse packing: width 2 and height 3 give (1<<4)|2 = 0x12. Factors outside 1 to 8 do not
      // decode back to the same pair; height 9 reads back as 1.
      int value = ((widthMagnification-1) << 4);
      value |= (heightMagnification-1);
      out.write(value);
    }
  }

  /**
   * GS w バーコード幅
   *
   */
  @CommandCode(codes = {GS, 'w'})
  public class BarcodeWidthCommand extends Command {
    public final int width;

    public BarcodeWidthCommand(InputStream in) throws IOException {
      verifyHeader(in);
      // The width is one byte, read here and written unchanged by output.
      this.width = in.read();
    }

    public BarcodeWidthCommand(int width) {
      this.width = width;
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      out.write(width);
    }
  }

  /**
   * GS h バーコード高さ
   *
   */
  @CommandCode(codes = {GS, 'h'})
  public class BarcodeHeightCommand extends Command {
    public final int height;

    public BarcodeHeightCommand(InputStream in) throws IOException {
      verifyHeader(in);
      this.height = in.read();
    }

    public BarcodeHeightCommand(int height) {
      this.height = height;
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      out.write(height);
    }
  }

  /**
   * GS k バーコード印字
   *
   */
  @CommandCode(codes = {GS,'k'})
  public class BarcodeCommand extends Command {
    public final BarcodeType barcodeType;
    public String data;

    public BarcodeCommand(InputStream in) throws IOException {
      verifyHeader(in);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // The type byte decides the data framing. When lengthPrefixed is false, the data ends at a
      // 0x00 byte; otherwise a count byte comes first.
      barcodeType = BarcodeType.fromValue(in.read());
      if (!barcodeType.lengthPrefixed) {
        // 終端(0x00)までバーコードデータを読む
        for (;;) {
          int value = in.read();
          // End of stream before the 0x00 returns at once and leaves data null.
          if (value < 0)
            return;
          if (value == 0)
            break;
          bytes.write(value);
        }
      } else {
        if (!barcodeType.lengthPrefixed) {
          data = null;
          throw new InternalError();
        }
        // Reads exactly count bytes, so a count byte of 5 takes the next five bytes.
        int count = in.read();
        for (int i = 0; i < count; i++) {
          bytes.write(in.read());
        }
      }
      // ISO8859_1 maps each byte 0 to 255 to the char with the same code, so output turns data
      // back into the same bytes.
      this.data = new String(bytes.toByteArray(), "ISO8859_1");
    }

    public BarcodeCommand(BarcodeType type, String data) {
      this.barcodeType = type;
      this.data = data;
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      out.write(barcodeType.value);
      // Characters above U+00FF cannot be encoded in ISO8859_1, so getBytes replaces them with the
      // charset's replacement byte.
      byte bytes[] = data.getBytes("ISO8859_1");
      if (!barcodeType.lengthPrefixed) {
        for (byte b : bytes) {
          out.write(b);
        }
        // This terminating 0x00 is the byte the stream constructor stops on.
        out.write(0);
      } else {
        if (!barcodeType.lengthPrefixed)
          throw new InternalError();
        // The count goes out as one byte, so only data of up to 255 bytes keeps its length intact.
        out.write(bytes.length);
        for (byte b : bytes) {
          out.write(b);
        }
      }
    }
  }

  /**
   * GS V 用紙カット
   *
   */
  @CommandCode(codes = {GS,'V'})
  public class PaperCutCommand extends Command {
    public PaperCutMode cutMode;
    public Integer feed = null;

    public PaperCutCommand(InputStream in) throws IOException {
      verifyHeader(in);
      this.cutMode = PaperCutMode.fromValue(in.read());
      // The feed byte is present only for modes whose hasFeed is true; otherwise feed stays null.
      if (cutMode.hasFeed) {
        this.feed = in.read();
      }
    }

    public PaperCutCommand(PaperCutMode mode) {
      this.cutMode = mode;
      // Rejects modes that require a feed byte; those must use the two-argument constructor.
      if (mode.hasFeed)
        throw new IllegalArgumentException();
    }

    public PaperCutCommand(PaperCutMode mode, int feed) {
      this.cutMode = mode;
      this.feed = feed;
      // Rejects modes that take no feed, so after either constructor feed is non-null exactly when
      // cutMode.hasFeed is true.
      if (!mode.hasFeed)
        throw new IllegalArgumentException();
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      out.write(cutMode.value);
      // Relies on that pairing, writing the feed byte only when one was set.
      if (feed != null) {
        out.write(feed);
      }
    }
  }

  /**
   * GS r
   *
   */
  @CommandCode(codes = {GS,'r'})
  public class TransmitStatusCommand extends Command {
    public int value;

    // Only a stream constructor exists, so this command is built only by parsing.
    public TransmitStatusCommand(InputStream in) throws IOException {
      verifyHeader(in);
      this.value = in.read();
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      out.write(value);
    }
  }

  /**
   * GS v 0, followed by a mode byte, then width and height as little-endian byte pairs, then
   * width*height data bytes.
   */
  @CommandCode(codes = {GS, 'v', '0'})
  public class RasterImageCommand extends Command {
    
    public final int mode;
    public final int width;
    public final int height;
    public final byte[] bytes;

    public RasterImageCommand(InputStream in) throws IOException {
      verifyHeader(in);
      mode = in.read();
      int xl = in.read();
      int xh = in.read();
      // A width of 600 arrives as xl 88 and xh 2, since 2*256+88 = 600.
      width = (256 * xh) + xl;
      int yl = in.read();
      int yh = in.read();
      height = (256 * yh) + yl;
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      // Reads exactly width*height data bytes, one at a time.
      for (int count = width * height; count > 0; count--) {
        bout.write(in.read());
      }
      bytes = bout.toByteArray();
    }

    public RasterImageCommand(int mode, int width, int height, byte[] bytes) {
      // Requires the data to hold exactly width*height bytes, the count that output writes and the
      // stream constructor reads.
      if (bytes.length != (width * height)) throw new IllegalArgumentException();
      this.mode = mode;
      this.width = width;
      this.height = height;
      // The array is stored as given, not copied as in RawCommand(byte[]).
      this.bytes = bytes;
    }

    public RasterImageCommand(int mode, RasterImage rasterImage) {
      this.mode = mode;
      this.width = rasterImage.getWidth();
      this.height = rasterImage.getHeight();
      this.bytes = rasterImage.getImageData();
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      out.write(mode);
      // Uses the same little-endian split as the parsing, so 600 goes out as 88 and then 2.
      out.write(width % 256);
      out.write(width / 256);
      out.write(height % 256);
      out.write(height / 256);
      for (byte value : bytes) {
        int c = value & 0xFF;
        out.write(c);
      }
    }

    @Override
    public String toString() {
      Class<?> clazz = getClass();
      StringBuilder buf = new StringBuilder();
      int index = 0;
      // Dumps the data in hex, one line per row of width bytes, e.g. "FFH,00H,".
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          int c = bytes[index++];
          c &= 0xFF;
          buf.append(String.format("%02XH,", c));
        }
        buf.append("\n");
      }
      return clazz.getSimpleName() + " " + mode + ", " + width + ", " + height
          + "\n" + buf.toString();
    }
  }

  /**
   * FS . 漢字モードを解除する
   *
   */
  @CommandCode(codes = {FS,'.'})
  public class CancelKanjiCommand extends Command {
    public CancelKanjiCommand(InputStream in) throws IOException {
      verifyHeader(in);
    }
    public CancelKanjiCommand() {}
  }

  /**
   * 漢字コード体系
   *
   */
  public static enum KanjiEncoding {
    JIS, SJIS;
  }
  
  /**
   * FS C コードシステム選択
   *
   */
  @CommandCode(codes = {FS,'C'})
  public class KanjiEncodingCommand extends Command {
    public KanjiEncoding encoding;

    public KanjiEncodingCommand(InputStream in) throws IOException {
      verifyHeader(in);
      // Looks the byte up by ordinal, so 0 is JIS and 1 is SJIS; other bytes throw
      // ArrayIndexOutOfBoundsException.
      this.encoding = KanjiEncoding.values()[in.read()];
    }

    public KanjiEncodingCommand() {
      // The default SJIS is written as byte 1.
      encoding = KanjiEncoding.SJIS;
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      out.write(encoding.ordinal());
    }
  }

  /**
   * コマンドコードに続く、0x20以上の一連のバイト列であるテキストコマンド
   *
   */
  public class TextCommand extends Command {
    
    public byte[] bytes;
    
    public TextCommand(InputStream in) throws IOException {
      // verifyHeader reads the @CommandCode of the concrete subclass, so EscapeCommand consumes
      // ESC, GsCommand GS and FsCommand FS.
      verifyHeader(in);
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      // Then it gathers the following bytes up to the first byte below 0x20. That byte is pushed
      // back with mark/reset as in RawCommand's stream constructor, so the stream must support
      // mark.
      for (;;) {
        in.mark(1);
        int value = in.read();
        if (value < 0)
          break;
        if (value < ' ') {
          in.reset();
          break;
        }
        output.write(value);
      }
      bytes = output.toByteArray();
    }

    @Override
    public String toString() {
      StringBuilder buf = new StringBuilder();
      buf.append(getClass().getSimpleName() + " ");
      // Each collected byte is shown through describeCode, so the bytes 0x41 and 0x80 give "'A',
      // 0x80, " after the class name.
      for (byte value: bytes) {
        int c = value & 0xff;
        buf.append(describeCode(c) + ", ");
      }
      return buf.toString();
    }
  }
  
  /**
   * Catch-all for ESC sequences: the ESC byte plus the bytes of 0x20 and above that follow it.
   */
  @CommandCode(codes = {ESC})
  public class EscapeCommand extends TextCommand {
    public EscapeCommand(InputStream in) throws IOException {
      super(in);
    }
  }

  /**
   * Catch-all for GS sequences, parsed as EscapeCommand parses ESC sequences.
   */
  @CommandCode(codes = {GS})
  public class GsCommand extends TextCommand {
    public GsCommand(InputStream in) throws IOException {
      super(in);
    }
  }

  /**
   * Catch-all for FS sequences, parsed as EscapeCommand parses ESC sequences.
   */
  @CommandCode(codes = {FS})
  public class FsCommand extends TextCommand {
    public FsCommand(InputStream in) throws IOException {
      super(in);
    }
  }

  /**
   * ESC @ プリンタの初期化
   */
  @CommandCode(codes = {ESC, '@'})
  public class InitializeCommand extends Command {
    public InitializeCommand() {}
  }

  /**
   * ESC ! 印字モードの一括指定。0はフォントA，強調・倍幅・倍高・下線なし
   */
  @CommandCode(codes = {ESC, '!'})
  public class PrintModeCommand extends Command {
    public final int mode;

    public PrintModeCommand() {
      // The only constructor sets 0, so output writes ESC ! 0.
      this.mode = 0;
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      out.write(mode);
    }
  }

  /**
   * ESC - 下線の指定。0は解除
   */
  @CommandCode(codes = {ESC, '-'})
  public class UnderlineCommand extends Command {
    public final int thickness;

    public UnderlineCommand(int thickness) {
      // thickness is written unchanged as the single parameter byte.
      this.thickness = thickness;
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      out.write(thickness);
    }
  }

  /**
   * ESC V 90度回転の指定
   */
  @CommandCode(codes = {ESC, 'V'})
  public class RotationCommand extends Command {
    public final boolean active;

    public RotationCommand(boolean active) {
      // true is sent as byte 1 and false as byte 0.
      this.active = active;
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      out.write(active ? 1 : 0);
    }
  }

  /**
   * GS B 白黒反転の指定
   */
  @CommandCode(codes = {GS, 'B'})
  public class ReverseCommand extends Command {
    public final boolean active;

    public ReverseCommand(boolean active) {
      // true is sent as byte 1 and false as byte 0.
      this.active = active;
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      out.write(active ? 1 : 0);
    }
  }

  /**
   * ESC a 位置揃え。0=左，1=中央，2=右
   */
  @CommandCode(codes = {ESC, 'a'})
  public class JustificationCommand extends Command {
    public final int justification;

    public JustificationCommand(int justification) {
      // Written unchanged as the single parameter byte.
      this.justification = justification;
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      out.write(justification);
    }
  }

  /**
   * ESC 2 初期の改行量に戻す
   */
  @CommandCode(codes = {ESC, '2'})
  public class DefaultLineSpacingCommand extends Command {
    public DefaultLineSpacingCommand() {}
  }

  /**
   * GS ( K の機能49 印字濃度の指定。0は標準
   */
  @CommandCode(codes = {GS, '(', 'K', 2, 0, 49})
  public class PrintDensityCommand extends Command {
    // All six annotation bytes, including the function number 49, are written by Command.output
    // before density.
    public final int density;

    public PrintDensityCommand() {
      this.density = 0;
    }

    @Override
    public void output(OutputStream out) throws IOException {
      super.output(out);
      out.write(density);
    }
  }

  protected void reserved(boolean use) {
  }

  /**
   * 上記で定義されたコマンドクラス。
   */
  public static Class<? extends Command> commandClasses[] = new Class[] {
      HorizontalTabCommand.class,

      EscapeCommand.class, 
      InternationalCharsetCommand.class, 
      CodePageCommand.class,
      PaperSensorCommand.class,
      PanelButtonCommand.class,
      PeripheralCommand.class,
      
      GsCommand.class, 
      
      FsCommand.class,     
      FeedCommand.class, 
      MotionUnitsCommand.class,
      CancelKanjiCommand.class,
      SmoothingCommand.class,
      HriPositionCommand.class,
      HriFontCommand.class, 
      FontCommand.class,
      KanjiEncodingCommand.class,

      CharacterSizeCommand.class, 
      BoldCommand.class,
      BarcodeWidthCommand.class,
      BarcodeHeightCommand.class,
      BarcodeCommand.class,
      PaperCutCommand.class,
      LineFeedCommand.class, 
      
      TransmitStatusCommand.class, 
      AbsolutePositionCommand.class,
      RasterImageCommand.class,
      PulseCommand.class,
  };
    
  /**
   * クラスに対して与えることのできるアノテーション。コマンドコードを指定する。
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface CommandCode {
    /**
     * The bytes are sent in order through OutputStream.write(int), so only values 0 to 255 are
     * meaningful. Runtime retention lets Command.output and verifyHeader read the annotation by
     * reflection.
     */
    int[] codes();
  }
  
  /**
   * Names a byte for display. Control codes get their ControlCode name, printable ASCII 0x20 to
   * 0x7E is shown in quotes, and anything else is shown in lowercase hex. So 0x1B gives ESC, 0x41
   * gives 'A' and 0x80 gives 0x80.
   */
  public static String describeCode(int code) {
    ControlCode control = ControlCode.fromValue(code);
    if (control != null) return control.toString();
    if (code >= ' ' && 0x7f > code) return "'" + (char)code + "'";
    
    return "0x" + Integer.toHexString(code);
  }
}
