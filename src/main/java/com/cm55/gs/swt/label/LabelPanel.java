/*
 * Wraps a RulerCanvas as a BaseControl. createControl builds the canvas under the given parent and
 * keeps it, and setDrawing forwards a drawing to that canvas, so createControl has to run before
 * setDrawing.
 */
package com.cm55.gs.swt.label;

import com.cm55.ui.BaseControl;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class LabelPanel extends BaseControl {

  private static final Logger logger = LogFactory2.getLogger(LabelPanel.class);

  protected RulerCanvas labelCanvas;

  @Override
  public Control createControl(Composite parent) {
    labelCanvas = new RulerCanvas(parent);
    return labelCanvas;
  }

  public void setDrawing(RulerCanvas.Drawing drawing) {
    labelCanvas.setDrawing(drawing);
  }

}
