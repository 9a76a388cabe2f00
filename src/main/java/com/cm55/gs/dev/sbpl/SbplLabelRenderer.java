/*
 * Sends labels to an SBPL printer. print fetches print objects one at a time, and the layout
 * renders each model into an element tree. The realizer turns the tree's root into a Drawer, which
 * is painted at the offset converted to printer dots. After the last object, the subclass's finish
 * runs and the printer is flushed. Checked exceptions are wrapped in RuntimeException, so print
 * throws only unchecked exceptions.
 */
package com.cm55.gs.dev.sbpl;

import com.cm55.gs.db.label.Drawer;
import com.cm55.gs.db.label.LabelControl;
import com.cm55.gs.db.label.LabelRenderer;
import com.cm55.gs.db.label.Layout;
import com.cm55.gs.db.label.RenderingTree;
import com.cm55.gs.report.RawPrinter;

/**
 * SBPLプリンタへのラベル印刷。
 * 各モデルから要素ツリーを作り、SBPLコマンドとしてプリンタに送る。
 */
public abstract class SbplLabelRenderer extends LabelRenderer {

  protected SbplLabelRenderer(LabelControl labelControl, Layout generator) {
    super(labelControl, generator);
  }

  /**
   * 全ラベルを送った後、プリンタへ流す前に呼ばれる
   * @param offX オフセットX（ドット）
   * @param offY オフセットY（ドット）
   */
  protected abstract void finish(RawPrinter printer, int offX, int offY) throws Exception;

  @Override
  public void print(String printerName, float offsetX, float offsetY, Fetcher fetcher) {
    print(new RawPrinter(printerName), offsetX, offsetY, fetcher);
  }

  /**
   * 指定のプリンタに印刷する
   */
  public void print(RawPrinter printer, float offsetX, float offsetY, Fetcher fetcher) {
    // 解像度の問い合わせはオフセットがある時だけ
    int offX = offsetX == 0 ? 0 : printer.mmToCrossFeedDots(offsetX);
    // X converts with cross-feed dots and Y with feed dots, the printer's two axes.
    int offY = offsetY == 0 ? 0 : printer.mmToFeedDots(offsetY);
    // The cast requires that the control given to the constructor is an SbplLabelControl; any
    // other type fails here with a ClassCastException.
    boolean useCopies = ((SbplLabelControl)labelControl).getUseCopies();
    SbplPrinterRealizer realizer = generator.getPlatform().createPrinter();
    // render(printer) is called before any createLabel, so every Drawer built in the loop paints
    // through a realizer that already has this printer.
    realizer.render(printer);
    try {
      while (true) {
        PrintObject printObject = fetcher.next();
        if (printObject == null) break;
        // A null object ends the loop. Objects with zero or negative copies are skipped without
        // being rendered.
        if (printObject.copies < 1) continue;
        RenderingTree tree = generator.render(printObject.model);
        Drawer label = realizer.createLabel(tree.getRoot());
        if (useCopies) {
          // 枚数はプリンタが繰り返す
          label.paint(offX, offY, printObject.copies);
        } else {
          // When the printer does not repeat copies, the label is sent once per copy. For example,
          // copies=3 gives three paints, each with a count of 1.
          for (int i = 0; i < printObject.copies; i++) label.paint(offX, offY, 1);
        }
      }
      // finish runs after every label is painted and before flush, and it receives the same dot
      // offsets.
      finish(printer, offX, offY);
      printer.flush();
    } catch (RuntimeException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }
}
