/*
 * On-screen simulator of a two-row, 20-column customer display, made of a panel with one canvas
 * whose paint handler draws the current text centred in up to two rows. setData stores the text
 * and asks the canvas to repaint. createOutput wraps setData as an OutputDevice, so a
 * ReceiptFormatter can write to the panel as it would to the real device. createFormatter opens
 * the panel in its own window and returns a formatter bound to it. initialize must run before any
 * paint, because it registers the paint listener and creates the font that paint sets on the GC.
 */
package com.cm55.gs.dev.cd.dmd;

import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.CanvasItem;
import com.cm55.ui.ColorDefs;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class Dmd110SimPanel extends BasePanel {

  private final static Logger log = LogFactory2.getLogger(Dmd110SimPanel.class);

  @FieldMarker
  public CanvasItem canvas;

  protected Font font;
    
  /**
   * ヘルプページ
   */
  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/register/Simulators.html#Display");
  }

  public Dmd110SimPanel() {
    panelItem = new ControllerItem(this, 
        new TextItem(null, "DM-D110",
            new Bind("canvas", CanvasItem.class)
            )
        );
  }

  /**
   * 初期化
   */
  @Override
  protected void initialize() {
    canvas.addListener(CanvasItem.PaintArgs.class, this, "paint");
    // This font is created once per panel and set on the GC at every paint.
    font = new Font(canvas.getControl().getDisplay(), "ＭＳ ゴシック", 12, SWT.NORMAL);
  }
    
  /**
   * ペイントイベント処理
   */
  @MethodAnnotation
  public void paint(CanvasItem.PaintArgs e) {
        
    e.gc.setBackground(ColorDefs.BACKGROUND);
    e.gc.fillRectangle(e.clientArea);
    e.gc.setForeground(ColorDefs.FOREGROUND);

    e.gc.setFont(font);
    // 仮に20文字分の幅、高さを求める
    Point ruler = e.gc.stringExtent(RULER_TEXT);
    int xwidth = ruler.x;
    int xheight = ruler.y * 2;

    // センタリング
    int dpy_xoffset = Math.max(0, (e.clientArea.width - xwidth)/2);
    int dpy_yoffset = Math.max(0, (e.clientArea.height - xheight)/2);

    String dataLine1 = data;
    String dataLine2 = null;
    // Text of 20 characters or fewer is drawn as one row. Longer text splits at 20, and the second
    // row gets all the rest, untrimmed: a 40-character string gives two 20-character rows.
    if (dataLine1.length() > 20) {
      dataLine1 = dataLine1.substring(0, 20);
      dataLine2 = data.substring(20);
    }

    e.gc.drawString(dataLine1, dpy_xoffset, dpy_yoffset, true);        
    if(dataLine2 != null) {
      // The second row sits exactly one ruler height below the first.
      e.gc.drawString(dataLine2, dpy_xoffset, dpy_yoffset + ruler.y, true);      
    }
  }

  private final static String RULER_TEXT = "01234567890123456789";

  protected String data = "ﾃｽﾄﾃﾞｰﾀ      0123210ｺﾞｳｹｲ           0123";

  public void setData(String str) {
    assert str != null;
    this.data = str;
    if (log.isTraceEnabled()) {
      log.trace(isDisposed() +":setData " + str);
    }
    // Once the panel is disposed, only the stored text changes and no repaint is requested.
    if (!isDisposed()) canvas.redraw();

  }

  public OutputDevice createOutput() {
    return new OutputDevice() {
      public void output(String data) {
        setData(data);
      }
      // Closing this device leaves the simulator window open.
      public void close() {}
    };
  }  

  /**
   * シミュレータを表示し、それに出力するフォーマッタを生成する
   */
  public static ReceiptFormatter createFormatter(Shell shell) {
    if (log.isTraceEnabled()) log.trace("DMD110SimPanel.getGlobalFormatter");
    SimPanelItem sp = new SimPanelItem(shell);
    // The panel is opened with no session.
    sp.open((Session) null);
    return new ReceiptFormatter(sp.createOutput());
  }

  public static class SimPanelItem extends BasePanel.BasePanelWindow<Dmd110SimPanel> {

    public SimPanelItem(Control parent) {
      super(parent, "DM-D110シミュレータ", new Dmd110SimPanel());
    }

    public OutputDevice createOutput() {
      return panel.createOutput();
    }
  }
}
