/*
 * Base class that prints a list of label items on the printer chosen for the current terminal. It
 * prints either through the LabelRenderer built from the chosen design, or by drawing each label
 * with SWT graphics in the subclass's drawLabel. The constructor loads the terminal's barcode
 * printer settings and its LabelOutput preference, then builds the renderer if a design is set.
 * printInfos checks the items and the printer, picks the path, and writes the printer settings
 * back to the terminal in a finally block. On the device path, printWithDevice owns the Printer,
 * GC and font cache for the job, and setFont, drawWrappedText and drawBarcode rely on them being
 * alive.
 */
package com.cm55.gs.swt.label;

import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.label.LabelDesign;
import com.cm55.gs.db.label.LabelOutput;
import com.cm55.gs.db.label.LabelRenderer;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.util.DayDataConverter;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.barcode.BarcodeSettings;
import com.cm55.gs.swt.label.labeleditor.LabelSource;
import com.cm55.gs.swt.device.SwtPrinterUtil;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ObjectSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;

/**
 * ラベルプリンタ
 * @param <T> LabelItem の具象継承クラス。印刷対象である商品の情報が入っているもの
 */
public abstract class LabelPrinter<T extends LabelPrinter.LabelItem> {

  private final static Logger logger = LogFactory2.getLogger(LabelPrinter.class);

  /** セッション */
  protected Session session;

  /** JANコードジェネレータ */
  protected InstoreJan janCodeGenerator;
  
  /** ラベル出力設定 */
  private LabelOutput labelOutput;
  
  public LabelOutput getLabelOutput() {
    return labelOutput;
  }

  /** 設計生成 */
  protected LabelRenderer designGenerator;

  /**
   * デザインを読み直し、ラベル出力設定を保存する
   */
  public void refreshDesignAndSave() {
    // Reloads the design selected in labelOutput. If createOutput throws, the previous generator
    // stays; if no design is set, the generator is cleared so printing falls back to drawLabel.
    LabelDesign labelDesign = labelOutput.getDesign(session);
    if (labelDesign != null) { 
        try {
          designGenerator = labelDesign.createOutput();  
        }
        catch (Exception e) {
          logger.debugWithCause("Exception at fmGenerator", e);
        } 
    }
    else {
        designGenerator = null;  
    }
    try {
      if (logger.isTraceEnabled())
        logger.trace("saving " + labelOutput);
      // Saves the design choice for the current terminal; a failure is printed and otherwise
      // ignored.
      TerminalPreference.setForCurrentTerminal(session, labelOutput);      
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  
  /**
   * Set by subclasses and used only on the design path, to build one bean per item.
   */
  protected LabelSource labelSource;

  /** 25.399(ｍｍ)＝1インチ */
  private static final float INCH_MM = 25.399f;

  /** DPI */
  protected Point dpi;

  /** クライアントエリア */
  protected Rectangle clientArea;

  /** デフォルトの幅 */
  private static final int DEFAULT_WIDTH_MM = 33;

  /**
   * レコードIDと複写数の組
   */
  public static class PrintRequest {

    /** レコードID */
    public final Long recordId;

    /** 複写数 */
    public final int copies;

    /**
     * コンストラクタ
     */
    public PrintRequest(Long recordId, int copies) {
      this.recordId = recordId;
      this.copies = copies;
    }
  }

  /**
   * 印刷されるラベルアイテム抽象クラス
   */
  public static abstract class LabelItem {

    /** レコードID */
    public final Long recordId;

    /**
     * Number of identical labels to print; an item with fewer than 1 produces nothing.
     */
    public int copies = 1;
    
    /**
     * ラベル印刷する内容を列として取得する
     */
    protected abstract String[] getExtraLines();

    /**
     * コンストラクタ
     */
    protected LabelItem(Long recordId) {
      this.recordId = recordId;
    }
  }

  /**
   * コンストラクタ
   * @param session セッション
   */
  protected LabelPrinter(Session session, Class<? extends LabelOutput> labelOutputClass) {

    this.session = session;
    this.janCodeGenerator = InstoreJan.forSession(session);
    
    Terminal terminal = Terminal.loadCurrent(session);
    if (terminal.trm_barcode_printer != null) {
      // Stored settings are a serialized Def; when none are stored, a new Def is used.
      barcodePrinterDef = (BarcodeSettings.Def) ObjectSerializer.deserialize(terminal.trm_barcode_printer);        
    } else {
      barcodePrinterDef = new BarcodeSettings.Def(); 
    }
    
    if (logger.isTraceEnabled())
      logger.trace("Creation " + barcodePrinterDef);
    
    // labelOutput must be non-null here, because its design is read on the next lines.
    labelOutput = TerminalPreference.getForCurrentTerminal(session, labelOutputClass);
    if (logger.isTraceEnabled())
      logger.trace("loading " + labelOutput);
    
    // If createOutput throws, designGenerator stays null and printing uses the device path.
    LabelDesign labelDesign = labelOutput.getDesign(session);   
    if (labelDesign != null) { 
      try {
        designGenerator = labelDesign.createOutput();  
      }
      catch (Exception e) {
        logger.debugWithCause("Exception at fmGenerator", e);
      } 
    }
  }
  
  /**
   * IDからラベルを呼び出す
   * @return ラベル内容, 無ければnull
   */
  public abstract T loadInfo(Long id);

  /** プリンタ設定 */
  private BarcodeSettings.Def barcodePrinterDef;
  
  /**
   * プリンタ、その他のプロパティ
   */
  public BarcodeSettings.Def getBarcodePrinterDef() {
    return barcodePrinterDef;
  }

  /**
   * 単一ラベルの印刷
   */
  public String printOne(T info) {
    List<T> list = new ArrayList<>();
    list.add(info);
    return printInfos(list);
  }
  
  /**
   * ラベルの印刷
   * @return エラーメッセージ, 無ければnull
   */
  public String printInfos(List<T> infos) {
    if (logger.isTraceEnabled())
      logger.trace("print " + infos.size() + ", " + barcodePrinterDef);

    // 印刷対象があるかをチェック
    boolean printable = false;
    // Stops at the first item with at least one copy. An empty list, or one whose items all have
    // fewer than 1 copy, returns the "nothing to print" message.
    for (T info : infos) {
      if (info.copies < 1)
        continue;
      printable = true;
      break;
    }
    if (!printable) 
      return "印刷対象がありません";

    // プリンタの選択チェック
    if (barcodePrinterDef.printerName == null || barcodePrinterDef.driverName == null)
      return "プリンタを選択してください";

    // プリンタオブジェクト生成
    PrinterData  printerData = SwtPrinterUtil.findPrinter(barcodePrinterDef.printerName);
    // The printer name saved on the terminal may no longer match an installed printer, and then
    // the user is asked to pick again.
    if (printerData == null)
      return "プリンタ「" + barcodePrinterDef.printerName + "」がありません。\nプリンタを選択し直してください。";
    
    try {
      if (designGenerator == null)
        return printWithDevice(printerData, infos);
      else 
        return printWithDesignGenerator(infos);
    } 
    finally {
      // Runs after either printing path, including when it returns an error, so the printer choice
      // and adjustments made in the settings panel are saved.
      saveTerminalPrinter();
    }
 
  }


  /**
   * Repeats the printer checks from printInfos without the item check; a null result means
   * printing can proceed.
   */
  public String checkPrintable() {
    // プリンタの選択チェック
    if (barcodePrinterDef.printerName == null || barcodePrinterDef.driverName == null)
      return "プリンタを選択してください";

    // プリンタオブジェクト生成
    PrinterData  printerData = SwtPrinterUtil.findPrinter(barcodePrinterDef.printerName);
    if (printerData == null)
      return "プリンタ「" + barcodePrinterDef.printerName + "」がありません。\nプリンタを選択し直してください。";
    
    return null;
  }

  /**
   * デザインジェネレータを使用して印刷する場合、こちらを呼ぶ
   */
  private String printWithDesignGenerator(List<T> infos) {
    
    try {
      LabelRenderer multi = designGenerator;
      // Adjustments are stored in tenths of a millimetre, so adjustX 15 becomes an offset of 1.5
      // mm.
      multi.print(barcodePrinterDef.printerName,
          barcodePrinterDef.adjustX / 10.0f 
          , barcodePrinterDef.adjustY / 10.0f 
        , new LabelRenderer.Fetcher() {

          // The fetcher walks infos in order and returns null after the last item.
          int i = 0;
          
          @Override
          public LabelRenderer.PrintObject next() {
            if (i >= infos.size()) return null;
            T info = infos.get(i++);
            // Each item becomes a bean from labelSource, with its copy count handed to the
            // renderer.
            return new LabelRenderer.PrintObject(labelSource.createBean(info.recordId, info), info.copies);
          }
          
        });
    } catch (Exception e) {
        e.printStackTrace();
        return e.getMessage();  
    } 
    return null;
  
  }

  /**
   * プリンタデバイスに直接描画して印刷する
   */
  private String printWithDevice(PrinterData printerData, List<T> infos) {
    
    try {
      // 各種初期化
      printer = new Printer(printerData);
      clientArea = printer.getClientArea();
      dpi = printer.getDPI();
      offsetX = barcodePrinterDef.adjustX / 10.0f; 
      offsetY = barcodePrinterDef.adjustY / 10.0f;
      // A fresh font cache for each job, because fonts are created on this job's printer.
      fontMap = new HashMap<>();
    
      // 印刷ジョブ開始
      printer.startJob(getJobName()+ "ラベル印刷");
      // On GTK a printer GC can only be made once the job has started.
      gc = new GC(printer);
      try {
        for (T info: infos) {
          // Each copy is a separate page, and an item with 0 copies adds no pages.
          for (int i = 0; i < info.copies; i++) {
            printer.startPage();
            drawLabel(info);
            printer.endPage();
          }
        }
      } finally {
        // Ends the job even if drawing a label throws, before the resources below are released.
        printer.endJob();
      } 
    } catch (Exception e) {
        logger.error("Exception at printing", e);
        return "印刷できません：" + e.getMessage();  
    } finally {

      // 各種リソースの解放
      if (fontMap != null) {
        for (Font font: fontMap.values()) font.dispose();
        fontMap = null;
      }
      if (gc != null) {
        gc.dispose();
        gc = null;
      }
      if (printer != null) {
        printer.dispose();
        printer = null;
      }
    }
    
    return null;
  }
  
  /**
   * ジョブ名を取得する
   */
  protected abstract String getJobName();
  
 
  /**
   * Serializes the current Def into the terminal record and writes it; any failure is silently
   * ignored.
   */
  public void saveTerminalPrinter() {
    // ターミナルにプリンタ保存
    try {
      Terminal terminal = Terminal.loadCurrent(session);
      terminal.trm_barcode_printer = DayDataConverter.serialize(barcodePrinterDef);
      terminal.write(null);
    } catch (Exception e) {
    }
  }

  /**
   * ラベルを描画する
   */
  protected abstract void drawLabel(T info);

  /** 印刷に使用するPrinter */
  private Printer printer;
  
  /** 印刷に使用するGC */
  private GC gc;

  /** フォントマップ */
  private Map<FontKey, Font> fontMap;

  /**
   * 描画に使われるフォントを設定する.
   *
   * @param faceName フォント名
   * @param height フォントの文字の大きさ（ミリ単位）
   */
  protected void setFont(String faceName, float height) {

    // fontDefをキーにしてFontマップからFontを取得,無ければ生成して登録
    FontKey fontDef = new FontKey(faceName, height);
    // The cache is keyed by face name and rounded point size, so heights that round to the same
    // point size share one Font.
    Font font = fontMap.get(fontDef);
    if (font == null) {
      font = new Font(printer, faceName, fontDef.pointSize, SWT.NORMAL);
      fontMap.put(fontDef, font);
    }
    gc.setFont(font);
  }

  /** X方向のオフセット */
  protected float offsetX;

  /** Y方向のオフセット */
  protected float offsetY;

  /**
   * 折り返し文字列を描画する.
   * @param target 文字列
   * @param fx X開始位置(mm)
   * @param fy Y開始位置(mm)
   * @param fWidth 幅(mm)
   * @param fHeight 最大高さ（mm）
   */
  protected void drawWrappedText(String target, float fx, float fy, float fWidth,
      float fHeight) {
    // Positions include the adjustment offsets; the width and height do not.
    int x = toDotsX(offsetX+fx);
    int y = toDotsY(offsetY+fy);
    int width = toDotsX(fWidth);
    int height = toDotsY(fHeight);

    // 幅に収まる部分ずつ、高さが尽きるまで描画する
    while (target.length() >= 0) {
      // Each pass draws the longest prefix that fits the width and moves down by its height; the
      // loop stops when the next line would not fit in the remaining height.
      String line = fitText(target, width);
      Point e = gc.stringExtent(line);
      if (e.y > height)
        break;
      gc.drawText(line, x, y);
      height -= e.y;
      y += e.y;
      // Drops the part just drawn, so the next pass starts with the rest of the text.
      target = target.substring(line.length());
    }
  }

  /**
   * 指定枠内にぴったり入る文字列を取得する.
   *
   * @param target 文字列
   * @param width 幅（ドット単位）
   * @return 指定枠内に入る先頭部分の文字列、ただし最低1文字
   */
  protected String fitText(String target, int width) {
    // An empty or one-character string is returned as it is, which keeps at least one character
    // per line.
    if (target.length() <= 1)
      return target;

    Point e = gc.stringExtent(target);
    if (e.x <= width)
      return target;

    // Grows the prefix one character at a time from two characters. The first prefix that is too
    // wide means one character fewer fits: if "ABC" overflows, "AB" is returned.
    for (int i = 2; i < target.length(); i++) {
      e = gc.stringExtent(target.substring(0, i));
      if (e.x > width)
        return target.substring(0, i - 1);
    }
    return target;
  }

  /**
   * バーコードを描画する.
   * @param code 文字列
   * @param x X開始位置(mm)
   * @param y Y開始位置(mm)
   * @param maxWidth 幅(mm)
   * @param height 最大高さ（mm）
   * @return 描画結果の文字列、エラー時はnull
   */
  protected String drawBarcode(String code, float x, float y, float maxWidth, float height) {
    Color colorSave = gc.getBackground();
    // BarcodeDrawer gets the GC with its background set to the foreground colour, and the original
    // background is restored in finally.
    gc.setBackground(gc.getForeground());
    try {
      return BarcodeDrawer.drawBarcode(gc, 
          new Rectangle(
            toDotsX(offsetX+x),
            toDotsY(offsetY+y),
            toDotsX(maxWidth),
            toDotsY(height)
           ), code);
    } catch (Exception e) {
      e.printStackTrace();
      // A null result tells the caller that drawing failed.
      return null;
    } finally {
      gc.setBackground(colorSave);
    }
  }

  /**
   * mm単位からドット単位のX位置へ変換
   */

  protected int toDotsX(float x) {
    // For example, at 300 dpi a width of 33 mm becomes round(300 × 33 / 25.399) = 390 dots.
    return Math.round(dpi.x * x / INCH_MM);
  }

  /**
   * mm単位からドット単位のY位置へ変換
   */

  protected int toDotsY(float y) {
    return Math.round(dpi.y * y / INCH_MM);
  }

  /**
   * mm単位をポイントに変換する
   */
  protected static int toPoints(float mm) {
    // For example, 2.5 mm becomes round(2.5 / 25.399 × 72) = round(7.09) = 7 points, and 2 mm
    // becomes round(5.67) = 6.
    return Math.round(mm / INCH_MM * 72);
  }

  /** 明朝体フォント名 */
  protected static final String FONT_MINCHO = "ＭＳ 明朝";

  /** ゴシック体フォント名 */
  protected static final String FONT_GOTHIC = "ＭＳ ゴシック";

  /**
   * 描画に使われるフォントの性質を示す
   */
  private static class FontKey {
    /** フォント名 */
    String faceName;

    /** ポイント（SWTの）  */
    int pointSize;

    /**
     * コンストラクタ
     *
     * @param faceName フォント名
     * @param height 文字の大きさ（mm）
     */
    FontKey(String faceName, float height) {
      this.faceName = faceName;
      // The key holds the rounded point size, not the millimetre height, so equality follows what
      // SWT will actually render.
      this.pointSize = toPoints(height);
    }

    /**
     * 同一性判断.
     */
    @Override
    public boolean equals(Object o) {
      if (!(o instanceof FontKey))
        return false;
      FontKey that = (FontKey)o;
      if (!faceName.equals(that.faceName) || this.pointSize != that.pointSize)
        return false;
      return true;
    }

    /**
     * ハッシュコード.
     */

    @Override
    public int hashCode() {
      // Built from the same two fields that equals compares, so equal keys hash alike.
      return faceName.hashCode() + pointSize;
    }
  }


}
