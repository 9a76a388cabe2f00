/*
 * Printer-side realizer: render() keeps the RawPrinter and a new SbplCommands bound to it in
 * public fields, and createLabel() passes this object to SbplLabelRoot.rawRealize. Both fields
 * stay null until render() is called.
 */
package com.cm55.gs.dev.sbpl;

import com.cm55.gs.db.label.Drawer;
import com.cm55.gs.report.RawPrinter;
import com.cm55.gs.swt.label.labeleditor.LabelRenderTask;
import com.cm55.third.elem.Element;

/**
 * SBPLプリンタ向けにラベルを作成する。
 * 設定されたプリンタとそのコマンド生成器を保持する。
 */
public class SbplPrinterRealizer extends LabelRenderTask {

  public RawPrinter printer;
  public SbplCommands sbplCommands;

  @Override
  public void render(RawPrinter printer) {
    this.printer = printer;
    this.sbplCommands = new SbplCommands(printer);
  }

  @Override
  public Drawer createLabel(Element view) {
    return ((SbplLabelRoot) view).rawRealize(this);
  }
}
