package com.cm55.gs.swt.label.labeleditor;

import com.cm55.gs.db.label.LabelControl;
import com.cm55.gs.db.label.LabelRenderer;
import com.cm55.gs.db.label.LabelRepeater;
import com.cm55.gs.db.label.Layout;
import com.cm55.gs.db.label.RenderingTree;
import com.cm55.gs.db.label.RepeatSpec;
import com.cm55.gs.swt.device.SwtPrinterUtil;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;

public class LabelPrinter extends LabelRenderer  {

  private static final Logger log = LogFactory2.getLogger(LabelPrinter.class);

  /**
   * Converts millimetres to printer dots; for example, at 300 dpi a 5 mm offset is
   * round(300*5/25.399), which is 59 dots.
   */
  private static final float MM_PER_INCH = 25.399F;

  public LabelPrinter(LabelControl labelControl, Layout fmGenerator) {
    super(labelControl, fmGenerator);
    // print() casts labelControl to SwtLabelControl, so any other kind is rejected at construction
    // time.
    if (!(labelControl instanceof SwtLabelControl)) throw new IllegalArgumentException();
  }

  /**
   * ラベル印刷を行う
   * @param printerName プリンタ名
   * @param offsetX オフセットX (mm)
   * @param offsetY オフセットY (mm)
   */
  @Override
  public void print(String printerName, float offsetX, float offsetY, LabelRenderer.Fetcher fetcher) {
    PrinterData printerData = SwtPrinterUtil.findPrinter(printerName);
    Printer printer = new Printer(printerData);
    Point dpi = printer.getDPI();
    
    int offX = Math.round(dpi.x * offsetX/MM_PER_INCH);
    int offY = Math.round(dpi.y * offsetY/MM_PER_INCH);
    
    printer.startJob("ラベル印刷");
    // On GTK a printer GC can only be made once the job has started.
    GC gc = new GC(printer);
    boolean ended = false;
    
    try {
      
      // ラベル有効領域サイズ
      SwtLabelControl lc = (SwtLabelControl) labelControl;
      RepeatSpec repeat = lc.getRepeat();

      // The cast needs the platform's realizer to be a LabelRealizer, which LabelDesignConfig's
      // SwtLabelRealizer is.
      LabelRealizer realizer = (LabelRealizer)generator.getPlatform().createPreview();
      // A scale of 1.0 draws at the printer's own resolution, and the repeater is given the same
      // dpi.
      realizer.realize(printer, gc, 1.0);
      
      LabelRepeater repeater = new LabelRepeater(offX, offY, repeat, dpi.x, dpi.y) {
        @Override
        protected void startPage() {
          printer.startPage();
        }
        @Override
        protected void endPage() {
          printer.endPage();
        }
      };
      
      while (true) {
        LabelRenderer.PrintObject printObject = fetcher.next();
        // A null from the fetcher ends the job, and every object is rendered once however many
        // copies it has.
        if (printObject == null) break;
        RenderingTree render = generator.render(printObject.model);
        
        // A copies value of 0 or less prints nothing for that object.
        for (int i = 0; i < printObject.copies; i++) {
          repeater.nextLabel();
          repeater.add(realizer.createLabel(render.getRoot()));
        }
      }
      // flush() must run before endJob(), so the last partly filled page is also sent.
      repeater.flush();
      printer.endJob();
      ended = true;
    
    } finally {
      // cancelJob runs only when endJob was not reached; the GC is disposed before the printer it
      // was created on.
      if (!ended) printer.cancelJob();
      gc.dispose();
      printer.dispose();
    }
  }

  
}
