/*
 * Shows buying groups for a chosen date kind and date, lets the user narrow them to one supplier,
 * and sends the selected groups to a check sheet for preview or printing. A BuyingGroupFilter
 * holds the date, date type, selected supplier index and filtered groups. Each handler changes
 * that model first and then calls reset, which brings the radios, supplier grid and group table
 * back in line with it. The string names given to the layout items in the constructor match the
 * @FieldMarker fields and @MethodAnnotation handlers below. initContents uses those fields, so it
 * must run after they are set.
 */
package com.cm55.gs.swt.supplier.buying;

import com.cm55.gs.biz.supplier.BuyingGroupFilter;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.DateKind;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.widget.table.DataTable;
import com.cm55.gs.swt.widget.table.FillItemEvent;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.gs.swt.supplier.buying.print.CheckSheet;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.CommandAction;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridEvents;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.ui.GridControl.Column;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 仕入チェック画面
 */
public class BuyingCheckWindow extends BasePanel {
  static private final Logger log = LogFactory2.getLogger(BuyingCheckWindow.class);

  /**
   * Each widget field below is named in the constructor's layout by the same string, for example
   * "dateRadios" in the RadioItem.
   */
  @FieldMarker
  public RowPanel dateRadios;

  @FieldMarker
  public Label2 dateLabel;

  @FieldMarker
  public Button allButton;

  @FieldMarker
  public GridEvents supplierGrid;

  @FieldMarker
  public DataTable groupTable;

  /**
   * Created in initContents rather than in the constructor. Every handler, reset and the supplier
   * column read it, so it must exist before any of them runs.
   */
  private BuyingGroupFilter model;
  private Supplier supplierDb;

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/buying/BuyingCheck.html");
  }

  public BuyingCheckWindow() {

    // The radio labels come from DateKind.descriptions. A radio's index is therefore treated as a
    // DateKind ordinal, both here and in dateTypeChanged.
    Item2 dateItem = new TextItem(null, "日付指定", new HorizontalAttachments(
      new RadioItem("dateRadios", DateKind.descriptions,"dateTypeChanged"),
      
      new HorizontalAttachments(
        new UDButton(null, "日選択", "dateSelection"),
        new NamedLabel("dateLabel","　　　　　　　　　　　　"),
        null
      ),
      null
    ));

    Item2 supplierItem = new TextItem(null, "仕入先", new VerticalAttachments(
      new CommandAction("allButton", "全仕入先","selectAllSupplier"),
      new Bind("supplierGrid", GridEvents.class),
      null
    ));

    Item2 groupItem = new TextItem(null, "仕入伝票", new VerticalAttachments(
      null,
      new Bind("groupTable", DataTable.class),
      null
    ));

    // The supplier list and the group table share one row, weighted 20 to 80.
    Item2 supplierGroupItem = new WeightedColumnGroup(
      new Item2[] {supplierItem, groupItem},
      new int[] {20,80}
    );

    Item2 buttonsItem = new ItemGroup(new Item2[] {
      new UDButton(null, "全選択", "selectAll"),
      new UDButton(null, "ﾌﾟﾚﾋﾞｭｰ", "preview"),
      new UDButton(null, "印刷", "print")
    });

    // The button group is passed as the third attachment, and the first two slots are left empty.
    Item2 countItem = new TextItem(null, "件数", new HorizontalAttachments(null, null, buttonsItem));

    panelItem = new ControllerItem(this, new VerticalAttachments(dateItem, supplierGroupItem, countItem));
    
  }
  
  
  @Override
  protected void initContents() {
    model = new BuyingGroupFilter(session);

    dateLabel.setText(model.getDate().toString());
    // This is the inverse of dateTypeChanged: the ordinal of the model's date type selects the
    // radio, and the radio index is later turned back into DateKind.values()[index].
    dateRadios.select(model.getDateType().ordinal());
    allButton.setSelection(true);

    supplierGrid.setColumns(new Column[] { supplierColumn });
    supplierGrid.addListener(GridSelectionEvent.class, this, "supplierSelection");

    // The columns must stay in the same order as the string array built in fillItem.
    groupTable.addColumn("仕入先", 100, 0);
    groupTable.addColumn("納品日", 80, 0);
    groupTable.addColumn("納品番号", 60, 2);
    groupTable.addColumn("処理日時", 150, 0);
    groupTable.addColumn("仕入番号", 60, 2);
    groupTable.addColumn("仕入スタッフ", 100, 0);
    groupTable.addColumn("計上日", 80, 0);
    // The table is filled lazily: reset sets only the item count, and fillItem supplies each row's
    // text on demand.
    groupTable.addListener(FillItemEvent.class, this, "fillItem");
    groupTable.setMultiSelect(true);
    reset();
  }
  private final void emptyHook() {}
  
  @MethodAnnotation
  public void dateTypeChanged(SelectionEvent event) {
    model.setDateType(DateKind.values()[dateRadios.getSelectionIndex()]);
    reset();
  }
  
  @MethodAnnotation
  public void dateSelection(SelectionEvent event) {
    // A null result returns early and leaves the model and the label unchanged.
    EDate newDate = DatePicker.pickDate(getShell(), DatePicker.DatePickerMode.DONTCARE);
    if (newDate == null) return;
    model.setDate(newDate);
    dateLabel.setText(model.getDate().toString());
    reset();
  }
  
  
  /**
   * allButton is selected exactly when no supplier is chosen, that is when the index is below
   * zero, such as the -1 from selectAllSupplier. The row count is set before the selection so that
   * the index is within range. The table selection is cleared because its indices pointed into the
   * previous filtered array, and preview and print map indices into the current one.
   */
  protected void reset() {
    allButton.setSelection(model.getSelectedIndex() < 0);
    supplierGrid.setRowCount(model.getSuppliers().length);
    supplierGrid.setSelection(model.getSelectedIndex(), 0);
    groupTable.setItemCount(model.getFilteredGroups().length);
    groupTable.redraw();
    groupTable.clearSelection();
  }
  
  
  @MethodAnnotation
  public void fillItem(FillItemEvent event) {
    // event.index indexes the current filtered array, the same array preview and print use.
    BuyingGroup group = model.getFilteredGroups()[event.index];
    Trace trace = group.getTrace();
    // The trace date and time are joined with one space, and the serial is turned into text by
    // string concatenation.
    event.item.setText(new String[] {
      group.getSupplier().getName(),
      group.sbp_delivery_date.toString(),
      group.sbp_delivery_number,
      trace.trc_date + " " + trace.trc_time,
      ""+group.sbp_serial,
      trace.getStaff().getName(),
      group.sbp_charged_date.toString()
    });
  }

  @MethodAnnotation
  public void selectAllSupplier(SelectionEvent event) {
    // -1 selects all suppliers, so reset then ticks allButton.
    model.selectSupplier(-1);
    reset();
  }
  
  @MethodAnnotation
  public void supplierSelection(GridSelectionEvent event) {
    int row = supplierGrid.getSelectedRow();
    // A negative row means nothing is selected. The event is ignored and the current filter stays
    // as it is.
    if (row < 0) return;
    model.selectSupplier(row);
    reset();
  }
  
  
  @MethodAnnotation
  public void selectAll(SelectionEvent e) {
    // This selects table rows only. The model and its filter are left unchanged.
    groupTable.selectAll();
  }
  
  @MethodAnnotation
  public void preview(SelectionEvent e) {
    // A null or empty selection shows a notice and prints nothing. Otherwise each index is mapped
    // to the filtered group at that position, in the order the table returns the indices.
    int[]indices = groupTable.getSelectedIndices();
    if (indices == null || indices.length == 0) {
      SwtUtils.showNotice(getShell(), "印刷対象が選択されていません");
      return;
    }
    
    BuyingGroup[] extracted = model.getFilteredGroups();
    List<BuyingGroup> selections = new ArrayList<>();
    for (int index: indices) selections.add(extracted[index]);
    // true asks showSheet for a preview.
    CheckSheet.showSheet(getShell(), session, selections.toArray(new BuyingGroup[0]), "", true);
  }

  @MethodAnnotation
  public void print(SelectionEvent e) {
    int[]indices = groupTable.getSelectedIndices();
    if (indices == null || indices.length == 0) {
      SwtUtils.showNotice(getShell(), "印刷対象が選択されていません");
      return;
    }
    
    BuyingGroup[] extracted = model.getFilteredGroups();
    List<BuyingGroup> selections = new ArrayList<>();
    for (int index: indices) selections.add(extracted[index]);
    // false makes showSheet print directly, as opposed to preview.
    CheckSheet.showSheet(getShell(), session, selections.toArray(new BuyingGroup[0]), "", false);
    
  }
  
  /**
   * Cell text is looked up in the model by row only when the grid asks for it. reset sets the row
   * count to the number of suppliers.
   */
  private Column supplierColumn = new Column("仕入先", null) {
    @Override
    public String getCellText(int row) {
      return model.getSuppliers()[row].getName();
    }
  };
  
  /**
   * Wraps a new window in a PanelFactory, together with the parent control and the "仕入チェックリスト"
   * title.
   */
  public static class Launcher extends BasePanel.PanelFactory<BuyingCheckWindow> {
    public Launcher(Control parentControl) {
      super(parentControl, "仕入チェックリスト", new BuyingCheckWindow());
    }
  }
}
