/*
 * Preview realizer: realize() stores the SWT device, GC and scale on this object and returns it,
 * and createLabel() has an SbplLabelRoot build its drawer from them.
 */
package com.cm55.gs.dev.sbpl;

import com.cm55.gs.db.label.Drawer;
import com.cm55.gs.swt.label.labeleditor.LabelRealizer;
import com.cm55.third.elem.Element;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;

/**
 * 画面描画向けにラベルを作成する。
 * 設定されたデバイス、GC、倍率を保持する。
 */
public class SbplGraphicsRealizer extends LabelRealizer {

  Device device;
  GC gc;
  double scale;

  SbplGraphicsRealizer() {}
  
  @Override
  public SbplGraphicsRealizer realize(Device device, GC gc, double scale) {
    this.device = device;
    this.gc = gc;
    this.scale = scale;
    return this;
  }

  @Override
  public Drawer createLabel(Element view) {
    // The view must be an SbplLabelRoot or the cast fails.
    return ((SbplLabelRoot) view).realize(this,null,null);
  }
}
