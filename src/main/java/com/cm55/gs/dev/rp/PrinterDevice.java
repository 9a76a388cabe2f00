/*
 * Wraps one SWT printer, found by name, together with a print job and a single graphics context
 * shared by all drawing. The constructor opens the printer, reads its DPI and its client area in
 * dots, derives the character width from a subclass factor, and starts the job at once. Subclasses
 * supply font definitions per style and per barcode. These become SWT fonts on first use and stay
 * cached until close. Callers wrap drawing in startPage and endPage, and close ends the job and
 * disposes the context, every cached font and the printer.
 */
package com.cm55.gs.dev.rp;

import com.cm55.gs.swt.device.SwtPrinterUtil;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;

/**
 * プリンター装置をあらわす。
 * 
 */
public abstract class PrinterDevice {
  private static final Logger log = LogFactory2.getLogger(PrinterDevice.class);

  /**
   * The number of millimetres per inch, used to turn millimetres into dots through the printer's
   * dots per inch.
   */
  private static final float MM_PER_INCH = 25.399F;
  private static final String JOB_NAME = "印刷ジョブ";

  private Printer printer;
  private GC graphicsContext;
  private Point dpi;

  private Point pageSize;

  private int charWidth;

  /**
   * jobStarted and pageStarted let startPage and endPage be called again without repeating the
   * printer call.
   */
  private boolean jobStarted;

  private boolean pageStarted;
  
  /**
   * Serves as the font cache key. It does not override equals or hashCode, so the cache matches by
   * object identity and a new def object always gets a new SWT font.
   */
  private static abstract class FontDef {
    private final String name;
    private final int width, height;
    private final float pointSize;
    protected FontDef(String name, float point, int width, int height) {
      this.name = name;
      this.width = width;
      this.height = height;
      this.pointSize = point;
    }
  }
  
  public static class StyleFontDef extends FontDef {
    private final FontStyle styleKey;
    public StyleFontDef(FontStyle rpFont, String name, float point, int width, int height) {
      super(name,point,width,height);
      this.styleKey = rpFont;
    }
  }
  
  public static class BarcodeFontDef extends FontDef {
    private final Barcode barcodeKey;
    public BarcodeFontDef(Barcode rpFont, String name, float point, int width, int height) {
      super(name,point,width,height);
      this.barcodeKey = rpFont;
    }
  }

  /**
   * When two defs share a style, the later one replaces the earlier one in the map.
   */
  public static Map<FontStyle,StyleFontDef> mapByStyle(StyleFontDef... defs) {
    Map<FontStyle,StyleFontDef> map = new HashMap<>();
    for (StyleFontDef def:defs) {
      map.put(def.styleKey, def);
    }
    return map;
  }
  
  public static Map<Barcode,BarcodeFontDef> mapByBarcode(BarcodeFontDef... defs) {
    Map<Barcode,BarcodeFontDef> map = new HashMap<>();
    for (BarcodeFontDef def:defs) {
      map.put(def.barcodeKey, def);
    }
    return map;
  }
  
  public PrinterDevice(String printerName) {
    PrinterData info = SwtPrinterUtil.findPrinter(printerName);
    // An unknown printer name fails with InternalError instead of producing a partial device.
    if (info == null) throw new InternalError();
    // Printerを開く。
    printer = new Printer(info);

    // DPiを算出する。
    dpi = printer.getDPI();

    // ページサイズをdot単位に修正する。
    Rectangle pageRect = printer.getClientArea();
    pageSize = new Point(pageRect.width, pageRect.height);

    // 1文字の幅を算出する。
    charWidth = pageSize.x / getCharWidthFactor();

    // GCはprinter毎にひとつ。GTKではジョブを開始してからでないと作れない。
    if (!printer.startJob(JOB_NAME)) throw new InternalError();
    jobStarted = true;
    graphicsContext = new GC(printer);

    if (log.isTraceEnabled()) {
      log.trace("Creating PrinterDevice");
      log.trace("  dpi " + dpi);
      log.trace(" pageSize " + pageSize);
      log.trace(" charWidth " + charWidth);
    }
  }

  /**
   * ひとつの文字の横幅のファクタ。
   */
  protected abstract int getCharWidthFactor();

  protected abstract StyleFontDef getDefaultFontDef();
  protected abstract Map<FontStyle,StyleFontDef> getStyleFontDefs();
  protected abstract Map<Barcode,BarcodeFontDef> getBarcodeFontDefs();

  private Map<FontDef, DeviceFont> fontCache = new HashMap<>();

  public Point getDPI() {
    return dpi;
  }

  public Point getPageSize() {
    return pageSize;
  }

  public DeviceFont getDefaultFont() {
    StyleFontDef controlDef = getDefaultFontDef();
    if (controlDef == null) throw new RuntimeException();
    return getOrCreateFont(controlDef);
  }  
  
  public DeviceFont getFont(FontStyle rp) {
    StyleFontDef def = getStyleFontDefs().get(rp);
    // A style that has no definition fails with an unchecked exception instead of falling back to
    // another font.
    if (def == null) throw new RuntimeException();
    return getOrCreateFont(def);
  }

  public DeviceFont getBarcodeFont(Barcode barcode) {
    BarcodeFontDef def = getBarcodeFontDefs().get(barcode);
    if (def == null) throw new RuntimeException();
    return getOrCreateFont(def);    
  }
  
  private DeviceFont getOrCreateFont(FontDef def) {
    DeviceFont deviceFont = fontCache.get(def);
    if (deviceFont == null) {
      // The point size is truncated to whole points, so 9.5 becomes 9. Width and height are passed
      // through unchanged.
      deviceFont = new DeviceFont(new Font(printer, def.name, (int)def.pointSize, SWT.NORMAL), def.width, def.height); 
      fontCache.put(def, deviceFont);
    }
    return deviceFont;
  }
  
  public int getCharWidth() {
    return charWidth;
  }

  /** ミリ単位をDot単位に変換する */
  public int mmToDotsX(float mm) {
    // For example, 10 mm at 203 dpi is 2030 / 25.399 ≈ 79.92, which rounds to 80 dots.
    return Math.round(mm * dpi.x / MM_PER_INCH);
  }
  public int mmToDotsY(float mm) {
    return Math.round(mm * dpi.y / MM_PER_INCH);
  }

  public boolean isJobStarted() {
    return jobStarted;
  }
  
  /**
   * ページを開始する。
   * @return ページが新規に開始された場合true, 既に開始されていた場合false
   */
  public boolean startPage() {
    // A repeated call within one page returns false and does not touch the printer.
    if (pageStarted) {
      assert (jobStarted);
      return false; // 既に開始済み
    }

    // ジョブを開始する
    if (!jobStarted) {
      if (!printer.startJob(JOB_NAME))
        throw new InternalError();
      jobStarted = true;
      if (log.isTraceEnabled()) log.trace("JOB STARTED");
    }

    // ページを開始する
    printer.startPage();
    pageStarted = true;
    if (log.isTraceEnabled()) log.trace("PAGE STARTED");

    return true;
  }

  public void drawImage(int x, int y, Image image) {
    graphicsContext.drawImage(image,x,y);
  }

  public void drawImageScaled(int x, int y, int width, int height, Image image) {
    Rectangle bounds = image.getBounds();
    // Stretches the whole source image to fill the given target rectangle.
    graphicsContext.drawImage(image, bounds.x, bounds.y, bounds.width, bounds.height, x, y, width, height);
  }
  
  public void drawString(String s, int x, int y, DeviceFont deviceFont) {
    if (log.isTraceEnabled()) {
      log.trace("drawString " + x + "," + y + "," + s);
    }
    // The font is set on the shared context on every call, so drawing and measuring always use the
    // font passed in, not one left over from an earlier call.
    graphicsContext.setFont(deviceFont.font);
    graphicsContext.drawString(s, x, y, false);
  }
  
  public Point measureString(String s, DeviceFont deviceFont) {
    graphicsContext.setFont(deviceFont.font);
    return graphicsContext.textExtent(s);
  }

  public void endPage() {
    if (!pageStarted)
      return;
    printer.endPage();
    pageStarted = false;
    if (log.isTraceEnabled()) log.trace("PAGE FINISHED");
  }

  public void close() {
    if (jobStarted) {
      // Any open page is ended before the job is ended.
      endPage();
      printer.endJob();
      jobStarted = false;
      if (log.isTraceEnabled()) log.trace("JOB FINISHED");
    }
    // The cached fonts are created on the printer and are disposed before it. printer is then set
    // to null, so the device cannot be used after close.
    graphicsContext.dispose();
    for (DeviceFont deviceFont : fontCache.values()) deviceFont.font.dispose();
    fontCache.clear();
    printer.dispose();
    printer = null;
  }

}
