package com.cm55.gs.swt.label.labeleditor;

import com.cm55.gs.db.label.Realizer;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;

/**
 * ラベル画像生成タスク
 */
public abstract class LabelRealizer extends Realizer {                

  /**
   * 
   * @param device
   * @param gc SWT GC
   * @param scale 1/1ならば1.0
   * @return LabelRealizer
   */
  public abstract LabelRealizer realize(Device device, GC gc, double scale);
    
  
}
