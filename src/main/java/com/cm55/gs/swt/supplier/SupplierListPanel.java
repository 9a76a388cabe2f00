/*
 * Shows the supplier list screen. A grid of suppliers sits beside a detail view in a 50/50 split,
 * with new, edit and delete buttons and kana index buttons on the right. Grid cells are read by
 * row index through the SupplierList business object. Each change updates that object first, then
 * resets the row count, redraws and selects the affected row. Grid selection feeds the detail view
 * and enables edit and delete. Creation and deletion each run inside a session transaction that is
 * committed only when every step succeeds.
 */
package com.cm55.gs.swt.supplier;

import com.cm55.ui.Item2;
import com.cm55.gs.biz.supplier.SupplierList;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.maker.MakerSupplier;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.buttons.ButtonGroup;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.ItemList;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.WaitCursor;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.GridControl.Column;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 仕入先リスト
 */
public class SupplierListPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(SupplierListPanel.class);

  /**
   * Created in initControls from the session. It is the source for the row count, for every cell
   * and for all index lookups after changes.
   */
  private SupplierList supplierBusiness;

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/customer/SupplierList.html");
  }

  @FieldMarker public GridControl2 supplierGrid;
  
  @FieldMarker public Button editButton;
  @FieldMarker public Button deleteButton;

  
  @FieldMarker public ButtonGroup akasatanaButtons;
  
  /** 選択された仕入れ先の表示部 */
  protected SupplierGroupEditorBase detailPanel;
  
  /**
   * コンストラクタ
   */
  public SupplierListPanel() {
    
    // The detail viewer is created here so that its panel item can be placed in the layout built
    // just below.
    addChild(detailPanel = new SupplierGroupEditorBase.SupplierGroupViewEditor());

    Item2 rightPanel = new BorderAttachments.Vertical(
        new ItemList(new Item2[] {
          new UDButton(null,"新規",  "newSupplier"),
          new UDButton("editButton","編集",  "editSupplier"),
          new UDButton("deleteButton","削除",  "deleteSupplier")
        }),
        new Bind("akasatanaButtons",ButtonGroup.class), null);        
    
    panelItem = new ControllerItem(this,
      new BorderAttachments.Horizontal( 
          null,
          new WeightedRowGroup(
            new Item2[] {
              new Bind("supplierGrid",GridControl2.class),
              detailPanel.getPanelItem()
            },
            new int[] {50,50}
          ),
          rightPanel
        ));
  }

  /**
   * 初期化
   */
  @Override
  protected void initControls() {
    supplierBusiness = new SupplierList(session);
    
    supplierGrid.addListener(GridEvents.GridSelectionEvent.class,this,"supplierSelection");
    supplierGrid.setMultiSelect(true);

    // The row count is taken from the business object, and the columns fetch each row's text on
    // demand.
    supplierGrid.setRowCount(supplierBusiness.getCount());
    supplierGrid.setColumns(new Column[] {
      
      new Column("名前", "＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊") {
        @Override
        protected String getCellText(int row) {
          return supplierBusiness.getEntry(row).getGroup().grp_name;
        }
      }, 
      
      new Column("電話", "111-1111-1111*") {
        @Override
        protected String getCellText(int row) {
          // A group without a location, or a location without a phone, shows an empty cell.
          Location l = supplierBusiness.getEntry(row).getGroup().getLocation();
          if (l == null) return "";
          Phone phone = l.getPhone();
          if (phone == null) return "";
          return phone.phn_number;
        }
      },
      
      new Column("住所", null) {
        @Override
        protected String getCellText(int row) {
          Location l = supplierBusiness.getEntry(row).getGroup().getLocation();
          if (l == null) return "";
          return l.getFullAddress();
        }
      }
    });
    
    akasatanaButtons.addListener(ButtonGroup.ButtonEvent.class,this,"akasatanaSelected");
  }

  /**
   * 仕入先リストから仕入先が選択された
   */
  @MethodAnnotation
  public void supplierSelection(GridEvents.GridSelectionEvent e1) {
    // A row of -1 means no selection. In that case edit and delete are disabled and the detail
    // view is cleared.
    boolean f = (e1.row>=0);
    
    editButton.setEnabled(f);
    deleteButton.setEnabled(f);
    if (f) {
      detailPanel.setRecord(supplierBusiness.getEntry(e1.row).getSupplier());
    } else {
      detailPanel.setRecord(null);
    }
  }

  private final void noop() {
    
  }
  
  /**
   * 仕入先の新規追加
   */
  @MethodAnnotation
  public void newSupplier(SelectionEvent e) {
    
    Long resultId = null;
    // The early returns (creation cancelled, or edit dialog cancelled) leave without committing,
    // and the rollback in finally runs on every path. resultId ends non-null only if the edit
    // dialog returned an id, and only then is the list updated below.
    Transaction savePt = session.beginTransaction();
    try {
      
      Long supplierId = SupplierCreator.createSupplier(getShell(), session);
      if (supplierId == null) return;

      SupplierGroupEditorBase.SupplierGroupEditDialog dialog = new SupplierGroupEditorBase.SupplierGroupEditDialog(getShell());
      resultId = dialog.edit(session, supplierId);
      if (resultId == null) return;

      savePt.commit();
      
    } finally {
      savePt.rollback();
    }
    
    if (resultId != null) {
      // addSupplier returns the row where the new supplier landed, which is then selected.
      int newIndex = supplierBusiness.addSupplier(resultId);
      supplierGrid.setRowCount(supplierBusiness.getCount());
      supplierGrid.redraw();
      supplierGrid.setSelection(newIndex, 0);
    }
  }
  
  @MethodAnnotation
  public void editSupplier(SelectionEvent e) {
    int row = supplierGrid.getSelectedRow();
    if (row < 0) return;

    Supplier supplier = supplierBusiness.getEntry(row).getSupplier();
    
    // A non-null lock result means the record cannot be edited now; its text is shown and the edit
    // is abandoned.
    Object lock = supplier.tryLock(null);
    if (lock != null) {
      SwtUtils.showNotice(getShell(),""+lock);
      return;
    }
    SupplierGroupEditorBase.SupplierGroupEditDialog dialog = new SupplierGroupEditorBase.SupplierGroupEditDialog(getShell()); 
    Long resultId =dialog.showAndGetId(session, supplier.f_id);
    if (resultId != null) {
      // resortEntry returns the entry's new row, since an edited name can move it in the sorted
      // list.
      int newIndex = supplierBusiness.resortEntry(row);
      supplierGrid.redraw();
      supplierGrid.setSelection(newIndex, 0);
    }
  }
  
  @MethodAnnotation
  public void deleteSupplier(SelectionEvent e) {
    int row = supplierGrid.getSelectedRow();
    if (row < 0) return;
    Supplier supplier = supplierBusiness.getEntry(row).getSupplier(); 
    boolean r = SwtUtils.askRetry(getShell(), "仕入先「"+supplier.getName()+"」を削除しますか？\n※既に使用されている場合は削除できません。");
    if (!r) return;

    WaitCursor w = new WaitCursor(getShell());
    Transaction savept = session.beginTransaction();
    try {
      // 商品・仕入先レコードの削除
      MakerSupplier.MakerSupplierStore store = session.getStore(MakerSupplier.class);
      store.deleteBySupplier(supplier.f_id);      
      supplier.deleteRecord(this);
      savept.commit();
    } catch (DbException t) {
      SwtUtils.showNotice(getShell(), "削除できません");
      return;
    } finally {
      savept.rollback();
      w.dispose();
    }
    // The entry leaves the list only once the deletion has committed.
    int newRow = supplierBusiness.removeEntry(row);
    supplierGrid.setRowCount(supplierBusiness.getCount());
    supplierGrid.redraw();
    supplierGrid.setSelection(newRow, 0);
    
    // グループも削除して良いか確認.
    Group2.GroupStore gs = session.getStore(Group2.class);
    // The group is fetched by the deleted supplier's group id, and deleting it needs a second
    // confirmation.
    Group2 group = gs.findRecord(supplier.sup_group_id);
    r = SwtUtils.askRetry(getShell(), "仕入先を削除しました。\n\nグループ「"+group.grp_name+"」も削除しますか？\n※既に使用されている場合は削除できません。");
    if (!r) return;

    savept = session.beginTransaction();
    try {
      // グループレコードの削除
      Customer.CustomerStore customerStore = session.getStore(Customer.class);
      // A customer that uses the same group is deleted before the group, in one transaction, and a
      // DbException reports the failure and keeps both.
      Customer customer = customerStore.findByGroupId(group.f_id);
      if (customer != null) {
        customer.deleteRecord(null);
      }
      group.deleteRecord(null);
      savept.commit();
    
      SwtUtils.showAlert((Control)getShell(), "グループ「"+group.grp_name+"」も削除しました。");    
      
    } catch (DbException t) {
      
      SwtUtils.showNotice(getShell(), "削除できません");
      return;
    } finally {
      savept.rollback();
    }
    
  }
  
  @MethodAnnotation
  public void akasatanaSelected(ButtonGroup.ButtonEvent event) {
    // Maps the pressed kana button to the first matching row. A negative result means no match,
    // and the selection stays as it was.
    int index = supplierBusiness.indexOfKanaRow(event.index);
    if (index < 0) return;
    supplierGrid.setSelection(index, 0);
  }
  
  /**
   * Creates the panel titled 仕入先リスト under the given parent control.
   */
  public static class SupplierListFactory extends BasePanel.PanelFactory<SupplierListPanel> {
    public SupplierListFactory(Control parentControl) {
      super(parentControl,"仕入先リスト", new SupplierListPanel());
    }
  }
}
