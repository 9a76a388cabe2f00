/*
 * Edits the consumption tax schedule: a list of slots, each a start date and a rate, kept in a
 * GsConsumptionTax preference. onInit loads the setting and its slot list, which both grid columns
 * read by row. newTax appends a slot and deleteTax removes one, changing only slotList in memory.
 * The changes reach the store only when the factory's save calls write, which hands slotList back
 * to the setting and saves it.
 */
package com.cm55.gs.swt.tax;

import com.cm55.gs.DateConstants;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.Preference.PreferenceStore;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.dialog.IntInputDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.gs.swt.lock.date.DatePicker.DatePickerMode;
import com.cm55.ui.AlignedItem.RightAligned;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridEvents;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class ConsumptionTaxPage extends BasePanel  {

  private static final Logger LOG = LogFactory2.getLogger(ConsumptionTaxPage.class);

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/setting/ConsumptionTax.html");
  }

  @FieldMarker
  public GridEvents taxGrid;
  @FieldMarker
  public Button deleteButton;

  private PreferenceStore store;
  private GsConsumptionTax taxSetting;
  private ArrayList<GsConsumptionTax.TaxSlot>slotList;

  public ConsumptionTaxPage() {

    panelItem = new ControllerItem<ConsumptionTaxPage>(this,
      new TextItem(null, "消費税率",
        new VerticalAttachments(null,
          new Bind("taxGrid", GridEvents.class), 
          new RightAligned(new ItemGroup(new Item2[] {
            new UDButton(null, "追加", "newTax"),
            new UDButton("deleteButton", "削除", "deleteTax")
          }))))
    );

  }

  @Override
  protected void onInit() {
    store = (PreferenceStore)appContext.getStore(Preference.class);
    taxSetting = store.getOrCreateInstance(GsConsumptionTax.class, true);
    // slotList is the list returned by getSlots and is edited in place, then passed back with
    // setSlots in write.
    slotList = taxSetting.getSlots();
    taxGrid.setRowCount(slotList.size());
    taxGrid.setHeaderVisible(true);
    taxGrid.setColumns(new Column[] {
      dateColumn, 
      rateColumn});
    deleteButton.setEnabled(false);
    taxGrid.addListener(GridSelectionEvent.class, this, "taxSelection");
  }

  private final void reset() {}

  @MethodAnnotation
  protected void taxSelection(GridSelectionEvent e1) {
    // 削除できるのは最終行のみ
    int row = e1.row;
    // Selecting any row but the last disables delete; for example, with three slots only row 2
    // enables it.
    deleteButton.setEnabled(row == slotList.size()-1);
  }

  @MethodAnnotation 
  public void newTax(SelectionEvent e1) {
    EDate newDate = DatePicker.selectDate(getShell(), DatePickerMode.DONTCARE);
    if (newDate == null) return;
    // Dates that compare below new EDate() are rejected, while an equal date (compareTo 0) is
    // accepted.
    if (newDate.compareTo(new EDate()) < 0) {
      SwtUtils.showNotice(getShell(), "過去の税率を変更することはできません");
      return;
    }
    if (slotList.size() > 0) {
      // Slot dates stay strictly increasing, so a date equal to the last slot's is refused as well
      // as an earlier one.
      if (newDate.compareTo(slotList.get(slotList.size()-1).date) <= 0) {
        SwtUtils.showNotice(getShell(), "最終行あるいはそれ以前の日付は指定できません");
        return;
      }
    }
    Integer value = new IntInputDialog(getShell(), "税率").open();
    if (value == null) return;
    // Negative rates are dropped without a notice, and 0 is accepted.
    if (value < 0) return;
    if (slotList.size() > 0) {
      // A new slot must change the rate; if the last slot is 8, entering 8 again is refused.
      if (value == slotList.get(slotList.size()-1).rate) {
        SwtUtils.showNotice(getShell(), "最終行と同じ税率は指定できません");
        return;
      }
    }
    boolean yes =  SwtUtils.askRetry(getShell(), newDate +" より " + value + " ％とします");
    if (!yes) return;
    slotList.add(new GsConsumptionTax.TaxSlot(newDate, value));
    taxGrid.setRowCount(slotList.size());
    taxGrid.setSelection(slotList.size()-1, 0);
  }

  @MethodAnnotation 
  public void deleteTax(SelectionEvent e1) {
    int row = taxGrid.getSelectedRow();
    if (row < 0) return;
    GsConsumptionTax.TaxSlot slot = slotList.get(row);
    // Slots dated below new EDate() cannot be removed, so only slots dated at or after it can be
    // deleted.
    if (slot.date.compareTo(new EDate()) < 0) {
      SwtUtils.showNotice(getShell(), "過去の税率を削除することはできません");
      return;
    }
    boolean yes = SwtUtils.askRetry(getShell(), slot.date + " " + slot.rate +" ％を削除しますか？");
    if (!yes) return;
    slotList.remove(row);
    taxGrid.setRowCount(slotList.size());
    // Keeps the selection in range: removing row 2 of three leaves two slots, so row becomes 1,
    // and removing the only slot gives -1.
    if (row >= slotList.size()) row--;
    taxGrid.setSelection(row, 0);
  }

  protected void write() {
    taxSetting.setSlots(slotList);
    // A failed save is printed and not rethrown, so write and save() return normally either way.
    try {
      store.savePreference(GsConsumptionTax.class, taxSetting);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  private Column dateColumn = new Column("日付", null) {

    @Override
    public String getCellText(int row) {
      EDate date = slotList.get(row).date;
      // The slot dated DateConstants.MIN_DATE is shown with the label 初期値 instead of a date.
      if (date.equals(DateConstants.MIN_DATE)) return "初期値";
      return date.toString();
    }
  };
  private Column rateColumn = new Column("税率", null) {

    @Override
    public int getAlignment(int row) {
      return 2;
    }

    @Override
    public String getCellText(int row) {
      return "" + slotList.get(row).rate;
    }
  };

  /**
   * ファクトリ
   */
  public static class ConsumptionTaxPanelFactory extends PanelFactory<ConsumptionTaxPage> {
    public ConsumptionTaxPanelFactory(Control control) {
      super(control, "消費税設定", new ConsumptionTaxPage());
      resizable = true;
      setWidth(400);
    }

    @Override
    protected void save() { panel.write(); }
  }

}
