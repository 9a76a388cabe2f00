/*
 * Shows a small dialog that lets the user set how many nights a lending lasts before it is
 * settled. DueDateDialog hands the LendingModel to setModel, which copies its extra days into the
 * panel and fills the label. The "期限変更" button runs changeExpected, which recomputes the days from
 * a picked date. When the dialog asks for output, applyDays writes the days back into the model.
 * setModel must run first, because the other methods use sale and dueDate.
 */
package com.cm55.gs.swt.register.edit;

import com.cm55.ui.Attachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.gs.bl.lending.LendingModel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.gs.swt.register.DialogUtil;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

public class DueDatePanel extends BasePanel {

  public static class DueDateDialog extends BasePanel.InputResultDialog<DueDatePanel, LendingModel, Boolean> {

    public DueDateDialog(Control parent, Font font) {
      super(parent, "貸出完了", new DueDatePanel());
      DialogUtil.applyFont(getShell(), font);
      // The shell is packed to its content after the font is applied, so the dialog takes its size
      // from the panel.
      skipBounds = true;
      getShell().pack();
    }

    @Override
    protected void setInput(LendingModel output) {
      panel.setModel(output);
    }

    @Override
    protected Boolean getOutput() {
      // Output is always true, so any completed dialog counts as accepted; the number of days
      // travels through the model, not the result.
      return panel.applyDays();
    }

  }

  private static final Logger log = LogFactory2.getLogger(DueDatePanel.class);
  
  @FieldMarker
  public Label2 expectedLabel;

  private LendingModel sale;

  private EDate dueDate;

  /**
   * Number of nights; 0 means return on the same day.
   */
  private int extraDays;

  public DueDatePanel() {

    Item2 expectedItem
      = new TextItem(null, "貸出期限", new Attachments.HorizontalAttachments(
        new UDButton(null, "期限変更", "changeExpected"),
        new NamedLabel("expectedLabel", "\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f"),
        null));
    
    panelItem = new ControllerItem(this, new ItemList(new Item2[] {
        expectedItem  
      }));
    
  }

  @Override
  protected void setupControls() {
  }

  public void setModel(LendingModel lendingModel) {
    sale = lendingModel;
    dueDate = new EDate();
    extraDays = lendingModel.getExtraDays();
    updateLabel();
  }

  private void updateLabel() {
    
    String s = "当日返却";
    if (extraDays != 0) {
      // For extraDays 2 this shows the date 2 days after dueDate followed by "2泊3日"; the day count
      // is always nights plus one.
      s = (dueDate.formatAfterDays(extraDays)) + " まで　　" + extraDays + "泊" + (extraDays + 1) + "日";
    }
    expectedLabel.setText(s);
  }
  
  @MethodAnnotation
  public void changeExpected(final SelectionEvent event) {
    EDate picked = DatePicker.pick(getShell(), DatePicker.DatePickerMode.FUTURE);
    // A null pick keeps the previous day count and label unchanged.
    if (picked == null) return;
    // The count is measured from the dueDate set in setModel, so a later date gives a positive
    // number of nights.
    extraDays = dueDate.daysUntil(picked);
    updateLabel();
  }

  public Boolean applyDays() {
    sale.setExtraDays(extraDays);
    return true;
  }

}
