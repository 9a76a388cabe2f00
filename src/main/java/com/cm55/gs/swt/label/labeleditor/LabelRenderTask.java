package com.cm55.gs.swt.label.labeleditor;

import com.cm55.gs.db.label.Realizer;
import com.cm55.gs.report.RawPrinter;

/**
 * ラベル画像生成タスク
 */
public abstract class LabelRenderTask extends Realizer {                

  
  /**
   * The protected constructor means only subclasses can create a task, and they supply
   * render(RawPrinter).
   */
  protected LabelRenderTask() {}
  
  public abstract void render(RawPrinter printer);
  
  
}
