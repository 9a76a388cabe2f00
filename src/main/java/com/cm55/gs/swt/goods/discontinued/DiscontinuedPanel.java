/*
 * Sets the staple kind of discontinued goods through a dialog wrapped around a panel. The Dialog
 * hands in a StapleKindUpdateTask through setInput, which stores it and shows its row count.
 * getOutput then asks for confirmation, writes the chosen staple kind into the task and runs it
 * under a progress dialog. Output is TRUE once the run returns, or null when the user declines.
 * setInput must come before getOutput, since applyStaple uses the stored task.
 */
package com.cm55.gs.swt.goods.discontinued;

import com.cm55.gs.db.goods.StapleKind;
import com.cm55.gs.db.goods.imp.StapleKindUpdateTask;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.goods.staple.StapleKindSource;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.Task;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 廃番商品の定番区分を設定するダイアログ
 *
 */
public class DiscontinuedPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(DiscontinuedPanel.class);

  public static class Dialog extends InputResultDialog<DiscontinuedPanel, StapleKindUpdateTask, Boolean> {
    public Dialog(Control parentControl) {
      super(parentControl, "廃番設定", new DiscontinuedPanel());
      resizable = true;
      setWidth(500);
    }
    @Override
    protected void setInput(StapleKindUpdateTask model) {
      panel.showRowCount(model);
    }
    @Override
    protected Boolean getOutput() {
      return panel.applyStaple();
    }
  }

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/goods/GoodsRegisterImport.html#Dispose");
  }

  private StapleKindSource stapleKindPanel;
  @FieldMarker public Label guideLabel;

  public DiscontinuedPanel() {

    addChild(stapleKindPanel = new StapleKindSource("廃番商品の定番区分設定"));

    ControllerItem controllerItem = new ControllerItem(
      this,
      new VerticalAttachments(
        stapleKindPanel.getItem(),
        new LabelItem("guideLabel", ""),
        null
      )
    );
    panelItem = controllerItem;
  }

  /**
   * Set by showRowCount and used by applyStaple; null until input has been given.
   */
  private StapleKindUpdateTask model;

  protected void showRowCount(StapleKindUpdateTask model) {
    this.model = model;
    guideLabel.setText("廃番数は " + model.getRowCount() + " 件です");
  }


  protected Boolean applyStaple() {
    StapleKind sk = stapleKindPanel.getStapleKind();
    StringBuilder sb = new StringBuilder();
    sb.append(model.getRowCount() + " 件の商品の定番区分を ");
    // A null staple kind is allowed and is shown in the prompt as unset.
    if (sk == null) sb.append("（未設定）");
    else sb.append(sk.stk_name);
    sb.append(" に設定します。");
    boolean ok = SwtUtils.askRetry(getShell(), sb.toString());
    // Declining returns null rather than FALSE.
    if (!ok) return null;

    // The staple kind is set on the model before the progress task starts, so run() uses the
    // selected value.
    model.setStapleKind(sk);

    // The task runs through the progress dialog, which passes its tracker to model.run. The Task's
    // own return value is unused.
    new ProgressDialog(getShell(), "設定中").run(new Task<Object>() {
      @Override
      public Object execute(ProgressTracker pd) {
        model.run(pd);
        return null;
      }
    });

    return Boolean.TRUE;
  }
}
