/*
 * Panel listing the entries of a MakerGoodsList in a table whose rows are filled on demand by a
 * SetData listener, letting the user assign the selected JAN codes to a maker. Launcher.open sets
 * checkModel before opening, and initialize reads its size. Changing the selection runs
 * checkBarcodes on the model's makerIndex, and the stored checkResult drives the code label and
 * buttons. description and allocateToMaker later read that same checkResult. Maker creation,
 * editing and allocation each run in a session transaction and then clear the table so rows are
 * refilled from the model.
 */
package com.cm55.gs.swt.supplier.excelmaker;

import com.cm55.gs.bl.pricing.MakerGoodsList;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.MakerBarcodes;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.widget.table.DataSelectionEvent;
import com.cm55.gs.swt.widget.table.DataTable;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.maker.MakerCreator;
import com.cm55.gs.swt.maker.MakerPanel;
import com.cm55.gs.swt.maker.MakerPopup;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.InputDialog;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class MakerCheckDialog extends BasePanel {

  private static final Logger LOG = LogFactory2.getLogger(MakerCheckDialog.class);

  /**
   * Assigned by Launcher.open; table row indices are used directly as indices into it.
   */
  private MakerGoodsList checkModel;

  /**
   * The public marked fields carry the same names as the Bind, NamedLabel and UDButton items built
   * in the constructor.
   */
  @FieldMarker
  public DataTable dataTable;
  
  private Table table;
  
  @FieldMarker
  public Label2 makerCodeLabel;
  
  @FieldMarker
  public Button descButton;
  
  @FieldMarker
  public Button allocButton;
  
  @FieldMarker
  public Button editButton;
  
  @FieldMarker
  public Button newButton;
  
  
  /**
   * One popup is shared by editMaker and allocateTo; each passes its own callback.
   */
  private MakerPopup makerDialog;
  
  /**
   * パネル構築
   */
  public MakerCheckDialog() {

    // データ
    Item2 gridItem = 
        new TextItem(null, "データ",
            new Bind("dataTable", DataTable.class));

    // The third UDButton argument matches the handler methods newMaker and editMaker below.
    Item2 makerItem =
        new TextItem(null, "メーカー作成・編集", 
            new ItemGroup(new Item2[] { 
                new UDButton("newButton", "メーカー作成", "newMaker"),
                new UDButton("editButton", "メーカー編集", "editMaker")
            })
                );

    Item2 codeItem =
        new TextItem(null, "メーカーコード", 
            new BorderAttachments.HorizontalAttachments(null, 
                new NamedLabel("makerCodeLabel", ""),
            new ItemGroup(new Item2[] { 
                new UDButton("descButton", "詳細説明", "description"),
                new UDButton("allocButton", "ﾒｰｶｰに割当て", "allocateTo")
            })));


    // ボトム
    Item2 bottomItem = new BorderAttachments.HorizontalAttachments(null, codeItem, makerItem);

    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(null, gridItem, bottomItem));

  }

  @Override
  protected void initialize() {
    dataTable.addEventHandler(DataSelectionEvent.class, this, "tableSelectionChanged");
    
    table = dataTable.getTableViewer().getTable();
    
    // Rows are built only when the table asks for them, so clearAll later forces them to be filled
    // again from the current model.
    table.addListener(SWT.SetData, new Listener() {
      
      @Override
      public void handleEvent(Event event) {
        TableItem item = (TableItem)event.item;
        int index = table.indexOf(item);
        fillRow(index, item);
      }
    });
    
    TableColumn c;
    
    c = new TableColumn(table, SWT.LEFT);
    c.setText("入力JANコード");
    c.setWidth(100);
    
    c = new TableColumn(table, SWT.LEFT);
    c.setText("入力メーカー名");
    c.setWidth(150);
    
    c = new TableColumn(table, SWT.LEFT);
    c.setText("入力商品名");
    c.setWidth(300);
    
    c = new TableColumn(table, SWT.LEFT);
    c.setText("認識メーカー名");
    c.setWidth(150);
    
    c = new TableColumn(table, SWT.LEFT);
    c.setText("認識商品名");
    c.setWidth(300);
    
    // This needs checkModel to be set already, which Launcher.open does.
    table.setItemCount(checkModel.size());
        
    table.setHeaderVisible(true);
        
    makerDialog = new MakerPopup(getShell(), session);
        
    // Both buttons stay disabled until a selection produces a usable checkResult.
    descButton.setEnabled(false);
    allocButton.setEnabled(false);

    postInit();
  } private final void postInit(){}
  
  /**
   * The five values follow the column order created in initialize: input JAN, maker and goods
   * name, then the recognised maker and goods display.
   */
  protected void fillRow(int index, TableItem item) {
    MakerGoodsList.JanEntry aData = checkModel.get(index);
    String[] row = new String[5];
    row[0] = aData.janCode;
    row[1] = aData.makerName;
    row[2] = aData.goodsName;
    row[3] = aData.makerDisplay;
    row[4] = aData.goodsDisplay;
    item.setText(row);
  }
  
  @MethodAnnotation
  public void editMaker(SelectionEvent ev) {
    makerDialog.show(editButton, SWT.BOTTOM, new PopupSelector.IndexCallback<Maker>() {      
      @Override
      public void selected(Maker maker) {
        if (maker == null) return;
        updateMaker(maker);
      }
    });
  }

  /**
   * If edit throws, commit is skipped and only the rollback in finally runs.
   */
  protected  void updateMaker(Maker maker) {
    Transaction savePt = session.startTransaction();
    try {
      MakerPanel.MakerPanelDialog makerDialog = new MakerPanel.MakerPanelDialog(getShell());
      makerDialog.edit(session, maker.f_id);
      savePt.commit();
      table.clearAll();
    } finally {
      savePt.rollback();
    }
  }
  
  /**
   * メーカー作成・編集
   */
  @MethodAnnotation
  public void newMaker(SelectionEvent e) {
    // If creation returns null or editing returns null, the early return skips both commit and
    // clearAll, so only the rollback in finally runs.
    Transaction savePt = session.startTransaction();
    try {
      Long makerId = MakerCreator.createMaker(getShell(), session);
      if (makerId == null) return;
      MakerPanel.MakerPanelDialog makerDialog = new MakerPanel.MakerPanelDialog(getShell());
      Long resultId = makerDialog.edit(session, makerId);
      if (resultId == null) return;
      savePt.commit();
      table.clearAll();
    } finally {
      savePt.rollback();
    }
  }
  

  /**
   * テーブルにおける選択が変化した時
   */
  @MethodAnnotation
  protected void tableSelectionChanged() {
    
    // 選択JANコードのリストを取得する
    int[] indices = table.getSelectionIndices();
    // An empty selection resets the label and buttons but leaves the previous checkResult in
    // place.
    if (indices == null || indices.length == 0) {
      makerCodeLabel.setText("");
      descButton.setEnabled(false);
      allocButton.setEnabled(false);
      return;
    }
    
    ArrayList<String>barcodes = new ArrayList<>(indices.length);
    for (int index:indices) barcodes.add(checkModel.get(index).janCode);

    // チェックする
    checkResult = checkModel.makerIndex.checkBarcodes(barcodes.toArray(new String[0]));
    assert(checkResult != null);
    // Three outcomes: an error disables both buttons, a conflict enables allocation and
    // description, and a clean result enables allocation only; the label shows the result text in
    // every case.
    if (checkResult.isError()) {
      // エラーの場合->エラー表示
      makerCodeLabel.setText(checkResult.toString());
      descButton.setEnabled(false);
      allocButton.setEnabled(false);
    } else {
      allocButton.setEnabled(true);
      if (checkResult.hasConflict()) {
        // エラーがないが、競合が発生する場合
        makerCodeLabel.setText(checkResult.toString());
        descButton.setEnabled(true);
      } else {
        // エラーがなく、競合もない場合 
        makerCodeLabel.setText(checkResult.toString());
        descButton.setEnabled(false);
      }
    }
  }
  
  /** 直前の選択に対するチェック結果 */
  protected MakerBarcodes.RegisterResult checkResult;

  @MethodAnnotation
  public void description(SelectionEvent e) {
    // Reachable only while descButton is enabled, which happens only when checkResult has a
    // conflict.
    SwtUtils.showProblem(descButton,"以下のコードと衝突しています\n\n"+checkResult.conflict.describe("  ",  session));
  }
  
  @MethodAnnotation
  public void allocateTo(SelectionEvent e) {
    makerDialog.show(allocButton, SWT.BOTTOM, new PopupSelector.IndexCallback<Maker>() {      
      @Override
      public void selected(Maker maker) {
        if (maker == null) return;
        allocateToMaker(maker);
      }
    });
  }

  /**
   * 選択された商品のJANコードを指定されたメーカーに割り当てる
   */
  protected void allocateToMaker(Maker maker) {
    
    // Relies on allocButton being enabled only for results that are not errors.
    assert(!checkResult.isError());
    
    // 競合の場合は駄目
    if (checkResult.hasConflict()) {
      SwtUtils.showNotice(allocButton, "現在は割当てできません");
      return;
    }
    
    // コードを編集する
    String makerCode = InputDialog.promptText(allocButton, "メーカーコード編集",
        maker.getName()+"に割り当てるメーカーコードの編集",
        checkResult.key.getHead(), 0);
    // Cancelling the prompt leaves everything unchanged.
    if (makerCode == null) return;
    
    // makerCodeコードの変換
    MakerBarcodes.BarcodeKey code = MakerBarcodes.parseKey(makerCode);
    
    // 指定されたコードとすでに衝突はないか
    MakerBarcodes.Conflict conflict = checkModel.makerIndex.getConflict(code);
    if (conflict != null) {
      SwtUtils.showNotice(allocButton, conflict.toString());
      return;
    }
    
    // 登録する
    Transaction savePt = session.startTransaction();
    // register and write are committed together; if either throws, only the rollback in finally
    // runs.
    try {
      checkModel.makerIndex.register(code, maker.f_id);
      checkModel.makerIndex.write(this);
      savePt.commit();
    } finally {
      savePt.rollback();
    }
    
    // テーブルをリフレッシュ
    table.clearAll();
    // Re-running the selection check refreshes checkResult, the label and the buttons for the same
    // selected rows.
    tableSelectionChanged();
  }
  
  
  
  /**
   * ランチャー
   */
  public static class Launcher extends BasePanel.PanelDialog<MakerCheckDialog> {

    public Launcher(Control parentControl) {
      super(parentControl, "メーカーチェック", new MakerCheckDialog());
    }
    
    /**
     * The model is assigned before openPanel so it is in place when the panel sets up its table.
     */
    public void open(Session session, MakerGoodsList checkModel) {
      panel.checkModel = checkModel;
      super.openPanel(session);
    }
  }

  /**
   * ダイアログを開く
   */
  public static boolean show(Control parentControl, Session session, MakerGoodsList checkModel) {
    // Always returns true, whatever the user did in the dialog.
    new Launcher(parentControl).open(session, checkModel);
    return true;
  }



}
