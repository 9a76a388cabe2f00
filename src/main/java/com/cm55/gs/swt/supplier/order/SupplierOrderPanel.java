/*
 * Builds purchase orders for one supplier. Goods reach the order from the entry panel, from the
 * import wizard, or by adding the parents or children of set goods. Each becomes a row in a
 * SupplierDiffRows model, and every grid column reads that model by row index. Clicking a quantity
 * or current-price cell opens an input dialog, writes the value back to the row, redraws it and
 * recomputes the total label. The nested OrderDialog hosts the panel: start runs init and then
 * setSupplier, OK turns the rows into SupplierOrder records inside a transaction and shows the
 * order sheet, and closing before completion asks before rows are discarded.
 */
package com.cm55.gs.swt.supplier.order;

import com.cm55.gs.biz.supplier.OrderBuilder.PriceRow;
import com.cm55.gs.biz.supplier.SupplierDiffRows;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.SetChild;
import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.db.goods.SetParent.SetParentStore;
import com.cm55.gs.db.goods.imp.OrderInputTemplate;
import com.cm55.gs.db.goods.imp.FreeOrderImportTemplate;
import com.cm55.gs.db.imp.ImportModel;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.supplier.OrderKind;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierAux;
import com.cm55.gs.db.supplier.SupplierAux.AuxKind;
import com.cm55.gs.db.supplier.SupplierAux.SupplierAuxStore;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.dialog.QuantityInputDialog;
import com.cm55.gs.swt.dialog.ValueInputDialog;
import com.cm55.gs.swt.goods.GoodsEditPanel;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.goods.GoodsEntryPanel;
import com.cm55.gs.swt.goods.GoodsEntryPanel.GoodsEntryEvent;
import com.cm55.gs.swt.imp.SimpleImportConfirmPanel;
import com.cm55.gs.swt.imp.ImportWizard;
import com.cm55.gs.swt.imp.Validatable;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.select.SupplierSelectDialog;
import com.cm55.gs.swt.staff.TerminalTraceFactory;
import com.cm55.ui.Attachments.HorizontalAttachments;
import com.cm55.ui.Attachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.Binder;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.InputDialog;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.MarginItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.ProgressDialog;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui2.DialogShell.ModalType;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class SupplierOrderPanel extends BasePanel {
  
  private static final Logger log = LogFactory2.getLogger(SupplierOrderPanel.class);

  /**
   * Assigned once by setSupplier; the import wizard and its template store are keyed by its f_id.
   */
  private Supplier supplier;
  
  @FieldMarker
  public Label2 supplierLabel;
  
  private OrderKindPanel orderKindPanel;
  
  @FieldMarker
  public GridControl2 goodsGrid;
  
  @FieldMarker
  public GoodsEntryPanel selectPanel;
  
  @FieldMarker
  public Button editButton, parentButton, childButton, deleteButton;
  
  @FieldMarker
  public GoodsInfoPanel infoButton;
  
  @FieldMarker
  public Label2 totalLabel;
  
  /** 注文対象商品モデル */
  private SupplierDiffRows orderModel;

  public SupplierOrderPanel() {

    // 外部パネルの作成
    addSubPanel(selectPanel = new GoodsEntryPanel());
    // The goods info panel is placed in the button row next to the grid, and its item is laid out
    // through getItem like the other sub-panels.
    addSubPanel(infoButton = new GoodsInfoPanel());
    addSubPanel(orderKindPanel = new OrderKindPanel());
    
    // リストのコントロールエリア
    Item2 gridItem = new TextItem(null, "", new VerticalAttachments(null, 
      // 商品リスト
      new Bind("goodsGrid", GridControl2.class),
        
        new HorizontalAttachments(
              infoButton.getItem(),
              new NamedLabel(null, "※UF=＊：出庫アンダーフロー発生"),
              new ItemGroup(
                  new UDButton(null, "ｲﾝﾎﾟｰﾄ", "importGoods"),
                  new UDButton("parentButton", "親表示", "showParent"),
                  new UDButton("childButton", "子表示", "showChild"),
                  new UDButton("deleteButton", "行削除", "deleteRow")
      ))));
    
    panelItem = new ControllerItem(this, 
        // 仕入先ラベル行
      new VerticalAttachments(new ItemGroup(
          new TextItem(null, "仕入先",new NamedLabel("supplierLabel","")),
          new TextItem(null, "発注書種類", orderKindPanel.getItem())), 
          
    // リスト
        gridItem, 
          
      new ItemGroup(
          new HorizontalAttachments(
              // 商品編集ボタン
              new UDButton("editButton", "商品編集", "editGoods"),
              
              // 商品選択パネル
              selectPanel.getItem(),
              
              null),
          
          // 合計ラベル
          new NamedLabel("totalLabel", "")  
      )
    ));
  }

  @Override
  protected void initControls() {

    // The argument order here is the column order on screen; the last, anonymous column shows ＊
    // for rows whose isStockGoods is true.
    goodsGrid.setColumns(
        codeColumn,
        goodsNameColumn,
        taxColumn,
        setColumn,
        makerColumn,
        janColumn,
        mainSupplierColumn,
        purchasePriceColumn,
        currentPriceColumn,
        quantityColumn,
        totalColumn,
        new GridControl.TextColumn("UF", "＊＊") {
          @Override
          protected String getCellText(int row) {
            return orderModel.getRow(row).isStockGoods() ?"＊" :"";
          }
        }  
    );
    goodsGrid.setMultiSelect(true);
    // The listener is bound by the method name string, so renaming gridSelection would silently
    // disconnect it.
    goodsGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    
    totalLabel.setAlignment(SWT.RIGHT);
    
    // 商品選択を観察
    selectPanel.subscribe(GoodsEntryPanel.GoodsEntryEvent.class, this, "goodsSelection");
    
    // 一度フォーカスを設定
    selectPanel.setFocus();

    // These buttons act on a selected row, so they stay disabled until gridSelection or deleteRow
    // enables them.
    editButton.setEnabled(false);
    parentButton.setEnabled(false);
    childButton.setEnabled(false);
    deleteButton.setEnabled(false);
    
  }

  public void setSupplier(Supplier supplier) {
    // The panel serves a single supplier for its whole life; the assertion guards against a second
    // call.
    assert this.supplier == null;
    this.supplier = supplier;
    supplierLabel.setText(supplier.getName());
    // Every column, goodsSelection and the import wizard read orderModel, so setSupplier must run
    // before any of them.
    orderModel = new SupplierDiffRows(session, supplier);
  }

  private final void noop() {}

  @MethodAnnotation
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    if (log.isTraceEnabled()) {
      log.trace("gridSelection " + e);
    }
    try {
      // 行選択が解除された場合は何もしない
      if (e.row < 0) return;
      
      // 商品情報を取得
      Goods.GoodsStore goodsStore = session.getStore(Goods.class);
      PriceRow row = orderModel.getRow(e.row);
      // Publishes the selected goods ID as a change on the goods store; the order row itself is
      // left as it is.
      goodsStore.fireChanged(null, row.getGoods().f_id);
  
      // 情報をセットする
      editButton.setEnabled(true);
      // The show-parent button follows hasChildren and the show-child button follows hasParent of
      // the selected row.
      parentButton.setEnabled(row.hasChildren());
      childButton.setEnabled(row.hasParent());
      deleteButton.setEnabled(true);
      
    } finally {
      // Focus goes back to the entry panel on every path, so the next code can be typed or scanned
      // straight away.
      selectPanel.setFocus();
    }
  }
  
  /**
   * outerPanelから商品が通知された.
   * @param e
   */
  @MethodAnnotation
  public void goodsSelection(GoodsEntryEvent e) {
    if (log.isTraceEnabled()) {
      log.trace("goodsSelection " + e);
    }
    try {
      String extraName = null;
      // 追加名無し
      if (!e.goods.gds_has_extra_name) { 
        // グリッド中の同一コードの操作を得て選択状態にする
        int row;
        // Goods without an extra name are never added twice: if the goods is already in the grid,
        // that row is selected and no quantity is asked for. Goods with an extra name always get a
        // new row.
        if ( (row = orderModel.indexOfGoods(e.goods)) >= 0) {
          goodsGrid.setSelection(row,  0); // 列はどこでもいい
          return;
        }
      } else { // 追加名ありの場合
        // 追加名入力ダイアログを開く
        extraName = InputDialog.promptTextWithDefaultIme(
            getShell(), 
            "追加商品名", 
            "追加商品名を入力してください", 
            null);
        // Cancelling the extra-name prompt abandons the whole entry.
        if (extraName == null) return;
      }
  
      // 数量入力ダイアログ
      GsQuantity quantity = new QuantityInputDialog(getShell(), "数量")
      .setAllowFraction(e.goods.gds_frac_quantity).showDialog();
      // A cancelled dialog (null) or a zero quantity adds no row.
      if (quantity == null) return;
      if (quantity.isZero()) return;
      
      addGoods(e.goods, extraName, quantity);
    } finally {
      selectPanel.setFocus();
    }
  }

  /**
   * Appends a row with no custom price, grows the grid to the model's row count, and selects the
   * new last row. For example, with 3 rows the new one has index 3.
   */
  protected void addGoods(Goods goods, String extraName, GsQuantity quantity) {
    // モデルに登録し、Gridの行数を変更する
    orderModel.addRow(goods, extraName, quantity, null);
    // The row count must be updated before the redraw and the selection, or the new index would
    // fall outside the grid.
    goodsGrid.setRowCount(orderModel.rowCount());
    
    // 再描画して選択
    goodsGrid.redraw();
    goodsGrid.setSelection(orderModel.rowCount() - 1, 0);
      
    // 合計更新
    updateTotal();
  }

  /** コードのカラム */
  private GridControl.Column codeColumn = new GridControl.NumberColumn("コード", "1234567890") {
    @Override
    protected Number getNumber(int row) {
      // goodsAt reads through the model row, so the cell tracks whatever goods that row holds.
      return goodsAt(row).gds_code;
    }
  };

  /** 商品名のカラム */
  private GridControl.Column goodsNameColumn = new GridControl.Column("商品", null) {
    @Override
    protected String getCellText(int row) {
      return orderModel.getRow(row).getGoodsName();
    }
  };

  /** 課税区分のカラム */
  private GridControl.Column taxColumn = new GridControl.TextColumn("税", "税 ") {
    @Override
    protected String getCellText(int row) {
      return goodsAt(row).gds_nontaxable ? "非" : "";
    }
  };

  private GridControl.Column setColumn = new GridControl.TextColumn("セット", "セット**") {
    @Override
    protected String getCellText(int row) {
      // The mark text comes from the model row rather than from the goods record.
      return orderModel.getRow(row).getGoodsMark();
    }
  };
  
 
  /** メーカー */
  private GridControl.Column makerColumn = new GridControl.Column("メーカー", "メーカーメーカーメーカー") {
    @Override
    protected String getCellText(int row) {
      return goodsAt(row).getMakerName();
    }
  };

  /** JAN */
  private GridControl.Column janColumn = new GridControl.Column("JAN", "123456789012345") {
    @Override
    protected String getCellText(int row) {
      return goodsAt(row).getJanString();
    }
  };
  
  private GridControl.Column mainSupplierColumn = new GridControl.Column("(主仕入先)", "主仕入先仕入先") {
    @Override
    protected String getCellText(int row) {
      return goodsAt(row).getMainSupplierName();
    }
  };
  
  // 仕入標準単価
  private GridControl.Column purchasePriceColumn = new GridControl.RightAlignedColumn("仕入単価", "012345678901234") {
    @Override
    protected String getCellText(int row) {
      // The standard unit price is always shown; the column to its right shows the override, if
      // any.
      return orderModel.getRow(row).getStdPrice().toString();
    }
  };

  /** 現在設定されている仕入単価 */
  private GridControl.Column currentPriceColumn = new GridControl.RightAlignedColumn("今回単価", "012345678901234") {
    @Override
    protected String getCellText(int row) {
      GsPrice price = orderModel.getRow(row).getCustomPrice();
      // A row with no custom price shows a blank cell, not zero.
      return price == null ? "" : price.toString();
    }
    
    @Override
    protected boolean isEditableCell(int row) {
      // Marking the cell editable is what lets a click reach onRowClicked below.
      return true;
    }
    
    @Override
    protected void onRowClicked(int row) {
      // ユーザーによる入力を促す
      GsPrice pr = new ValueInputDialog<GsPrice>(
          SupplierOrderPanel.this.getShell(), "今回単価", GsPrice.class).setAllowFraction(true).showDialog();
      // 未入力の場合
      if (pr == null) {
        return;
      }
      // Cancelling does nothing and negative prices are ignored; zero is accepted as a price.
      if (pr.isNegative()) {
        return;
      }
      
      // 価格を設定する
      orderModel.getRow(row).setCustomPrice(pr);
      // redraw
      redrawRow(row);
      // 合計を更新
      updateTotal();
    }
  };
  

  /** 発注数 */
  private GridControl.Column quantityColumn = new GridControl.RightAlignedColumn("数量", "0123456789") {

    @Override
    protected String getCellText(int row) {
      return orderModel.getRow(row).getQuantity().toString();
    }

    @Override
    protected boolean isEditableCell(int row) {
      return true;
    }

    @Override
    public void onRowClicked(int row) {
      
      // Whether fractional quantities are allowed comes from the row's goods.
      boolean fraction = orderModel.getRow(row).getGoods().gds_frac_quantity;
      
      if (log.isTraceEnabled()) {
        log.trace("quantityColumn#clicked " + fraction);
      }
      
      GsQuantity quantity = new QuantityInputDialog(SupplierOrderPanel.this.getShell(), "数量")
          .setAllowFraction(fraction).showDialog();
      if (quantity == null) return;
      // As when adding goods, a zero quantity is refused, so a row's quantity is never set to
      // zero.
      if (quantity.isZero()) return;
      orderModel.getRow(row).setQuantity(quantity);
      this.getGrid().redrawRow(row);
      // Only the edited row is redrawn, but the total is recomputed over the whole model.
      updateTotal();
    }
  };

  /** 合計額 */
  private GridControl.Column totalColumn = new GridControl.RightAlignedColumn("合計", "1234567890123") {
    @Override
    protected String getCellText(int row) {
      return orderModel.getRow(row).getTotal().toString();
    }
  };

  @MethodAnnotation
  public void editGoods(SelectionEvent sel) {
    int selectedIndex = goodsGrid.getSelectedRow();
    // Only the row index returned by getSelectedRow is used; with nothing selected the call does
    // nothing.
    if (selectedIndex < 0) return;
    PriceRow priceRow = orderModel.getRow(selectedIndex);
    new GoodsEditPanel.GoodsEditWindow(getShell()).edit(session, priceRow.getGoods().f_id);
  }

  /** 外部データから発注商品を取り込む */
  @MethodAnnotation
  public void importGoods(SelectionEvent sel) {
    
    SupplierAuxStore auxStore = session.getStore(SupplierAux.class);

    // The supplier's import template list is loaded, or created if none exists. Its saver writes
    // any changed list back under the same supplier and kind.
    FreeOrderImportTemplate.AList aList =
        auxStore.getOrCreate(supplier.f_id, AuxKind.ORDER_IMP_TEMPL, FreeOrderImportTemplate.AList.class)
        .setSaver(new ImportTemplate.Describer<FreeOrderImportTemplate.AList>() {
          @Override
          public String describe(FreeOrderImportTemplate.AList target) {
            try {
              auxStore.setObject(supplier.f_id, AuxKind.ORDER_IMP_TEMPL, target);
            } catch (DbException ignored) {}
            return null;
          }
    });
    
    // このテーブルはORDER用
    OrderInputTemplate dataModel = new OrderInputTemplate();

    // 仕入先を設定する
    dataModel.setSupplier(supplier);

    // 取り込み処理
    Validatable processor = new Validatable() {
      @Override
      public boolean isValid() {
        
        // 進捗表示を行う
        new com.cm55.gs.swt.dialog.ProgressDialog(getShell(), "データチェック中").run(new ProgressDialog.Task<Object>() {
          @Override
          public Object execute(ProgressTracker info) {
            dataModel.checkDuplicates(info);
            return null;
          }
        });
      
        // データテーブルを使ってインポート作業を行う
        SimpleImportConfirmPanel.ConfirmPanelFactory<OrderInputTemplate> matchDialog = 
            new SimpleImportConfirmPanel.ConfirmPanelFactory<OrderInputTemplate>(getShell());
        Object dataResult = matchDialog.open(session, dataModel);
        // A null result means the confirmation was not accepted; returning false reports the input
        // as invalid, and no rows are added.
        if (dataResult == null) return false;
        
        // 注文データ対象を選択する
        for (int i = 0; i < dataModel.getRowCount(); i++) {
          OrderInputTemplate.OrderInputRow row = dataModel.getRow(i);
          // Only rows left in the ENABLED state are turned into order rows.
          if (row.getState() != ImportModel.RowState.ENABLED) continue;
          // 商品を取得
          Goods goods = (Goods) session.load(row.getGoodsId());
          // 数量
          GsQuantity quantity = row.getQuantity();
          // The imported price is passed as addRow's fourth argument, where interactive entry
          // passes null.
          GsPrice price = row.getPrice();
          
          // モデルに登録
          orderModel.addRow(goods, null, quantity, price);
        }
        // 行数設定
        goodsGrid.setRowCount(orderModel.rowCount());
        // 再描画
        goodsGrid.redraw();
        // 選択追加
        goodsGrid.setSelection(orderModel.rowCount() - 1, 0);
        // 合計更新
        updateTotal();
    
        // 再度フォーカスを設定
        selectPanel.setFocus();
        // The grid is resized, redrawn and its last row selected only once, after all imported
        // rows are added.
        return true;
      }
    };
    
    // The help link points to a section of the purchasing help pages.
    HelpPage helpPage = new HelpPage("window/buying/BuyingList.html#NoOrderBuying");
    new ImportWizard.ImportWizardView(getShell(), 
        "インポート対象選択", helpPage)
        .open(
            session,
        // 取り込み用データモデル
        new ImportWizard.ImportInput(dataModel, 
            // テンプレートリスト
            aList, 
            // 取り込み処理
            processor
        ));
  }

  /** 選択行の商品の親商品を表示する */
  @MethodAnnotation
  public void showParent(SelectionEvent sel) {
    
    // 現在選択されている商品がある場合のみ、親商品を表示する
    int childSel = goodsGrid.getSelectedRow();
    // Without a selected row there is no goods item to look up parents for.
    if (childSel < 0) return;

    try {
      PriceRow childRow = orderModel.getRow(childSel);
      SetParentStore parentStore = session.getStore(SetParent.class);
      // One goods item can belong to several set parents, so an array is returned.
      SetParent[] parents = parentStore.findParentsContainingGoods(childRow.getGoods().f_id);
      if (parents.length == 0) {
        SwtUtils.showNotice(getShell(), "セット仕入商品の子ではありません");
        return;
      }
      
      // 親がいるなら追加する.
      for (SetParent parent: parents) {
        // 親商品の行を得る
        int parentSel = orderModel.indexOfGoods(parent.getGoods());
        
        // なければ追加
        if (parentSel < 0) {
          // A missing parent is added with quantity one; a parent already present is only
          // selected. With several parents, the row handled last ends up selected.
          addGoods(parent.getGoods(), null, GsQuantity.ONE);
          
        } else {
          // あれば選択
          goodsGrid.setSelection(parentSel, 0);
          
        }
      }
    } finally {
      selectPanel.setFocus();
    }
  }
  

  @MethodAnnotation
  public void showChild(SelectionEvent sel) {
    // 現在選択されている商品がある場合のみ、子商品を表示する
    int parentSel = goodsGrid.getSelectedRow();
    if (parentSel < 0) return;

    try {
      PriceRow childRow = orderModel.getRow(parentSel);

      // 商品から親セットを得る
      SetParent s_parent = childRow.getParentGoods();
  
      // 親セットがない場合
      if (s_parent == null) {
        // The row's getParentGoods returns the set whose children are listed; null means the row
        // is not a set parent.
        SwtUtils.showNotice(getShell(), "セット仕入商品の親ではありません");
        return;
      }
      
      for (SetChild child: s_parent.getChildren()) {
        
        // この子商品が存在するか？
        int childSel = orderModel.indexOfGoods(child.getGoods());
  
        // なければ追加
        if (childSel < 0) {
          // Each missing child is added with quantity one, so that an addGoods call adds a new
          // row, redraws the grid and updates the total.
          addGoods(child.getGoods(), null, GsQuantity.ONE);
        } else {
          goodsGrid.setSelection(childSel, 0);
        }      
      }
    } finally {
      selectPanel.setFocus();
    }
    
  }

  @MethodAnnotation
  public void deleteRow(SelectionEvent sel) {
    int selected = goodsGrid.getSelectedRow();
    if (selected < 0) return;

    try {
      // askRetry serves as a yes/no confirmation here.
      boolean confirm = SwtUtils.askRetry(getShell(), "この行を削除しますか？");
      if (!confirm) return;
      
      // 削除する
      selected = orderModel.removeRow(selected);
  
      // 行数設定
      goodsGrid.setRowCount(orderModel.rowCount());
      // 再描画
      goodsGrid.redraw();
      // 選択追加
      goodsGrid.setSelection(selected, 0);
      // 合計更新
      updateTotal();
      
      // 編集ボタンの制御
      PriceRow selectedRow = null;
      // removeRow returns the index to select next, which is negative once the model is empty; in
      // that case every row button is disabled.
      if (selected >= 0) {
        selectedRow = orderModel.getRow(selected);
      }
      editButton.setEnabled(selectedRow != null);
      parentButton.setEnabled(selectedRow != null && selectedRow.hasChildren());
      childButton.setEnabled(selectedRow != null && selectedRow.hasParent());
      deleteButton.setEnabled(selectedRow != null);
    } finally {
      selectPanel.setFocus();
    }
  }

  /** 合計額の表示 */
  protected void updateTotal() {
    GsMoney total = orderModel.getTotal();
    // An empty or zero-valued order shows a blank label instead of a zero total.
    if (total.isZero()) {
      totalLabel.setText("");
    } else {
      totalLabel.setText("合計：" + total.toString());
    }
  }

  /**
   * ウィンドウを閉じることができるか？
   * @return　可能ならtrue
   */
  protected boolean confirmDiscard() {
    // Only an order that has rows needs a confirmation; an empty order can always be closed.
    if (orderModel.rowCount() > 0) {
      boolean confirm = SwtUtils.askRetry(getShell(), "入力途中のデータを捨てて終了しますか？");
      if (!confirm) return false;
      return true;
    }
    return true;
  }

  /**
   * Checks run in order: rows exist, an order kind is chosen, then the user confirms. Any false
   * return leaves the dialog open.
   */
  protected boolean createOrders() {
    if (orderModel.rowCount() == 0) {
      SwtUtils.showNotice(getShell(), "発注商品がありません");
      return false;
    }
    // 発注書種類
    OrderKind orderKind = orderKindPanel.getOrderKind();
    if (orderKind == null) {
      SwtUtils.showNotice(getShell(), "発注書種類の指定がありません");
      return false;
    }
    // 確認
    boolean confirm = SwtUtils.askRetry(getShell(), "発注データを作成します。よろしいですか？");
    if (!confirm) return false;

    SupplierOrder[] orders;
    // If getTerminalTrace or createOrders throws, the finally rollback runs and the exception
    // propagates, so the order sheet is not shown.
    Transaction savePt = session.beginTransaction();
    try {

      // 作成者を、端末ID＋ログイン中スタッフから取得する
      Trace trace = TerminalTraceFactory.getTerminalTrace(getShell(), session);
      // The trace records the terminal and the logged-in staff member as the creator of the
      // orders.
      orders = orderModel.createOrders(null, trace, orderKind);
      savePt.commit();
    } finally {
      savePt.rollback();
    }

    // 発注書ダイアログを表示する
    new OrderSheetPanel.OrderSheetDialog(getShell(), "発注書").open(session, orders);
    // Reached only after the order sheet dialog has been opened for the created orders.
    return true;
  }
  
  /** 行に対応する商品データを得る */
  private Goods goodsAt(int row) {
    return orderModel.getRow(row).getGoods();
  }
  
  
  /**
   * スタティックに起動する.
   */
  public static void showDialog(Control parentControl, Session session) {
    // 仕入先を選択する
    Supplier supplier = new SupplierSelectDialog(parentControl, 
        "仕入先選択", "仕入先選択", "仕入先を選択してください").select(session);
    // Cancelling the supplier choice opens no order dialog.
    if (supplier == null) return;

    // 発注数入力ダイアログ
    OrderDialog dialog = new OrderDialog(parentControl);
    // start wires the session and supplier into the panel before the dialog is shown.
    dialog.start(session, supplier);
  }
  
  /** メニューから起動する。仕入先を選ばせてから単品発注ダイアログを開く（{@link #showDialog}と同じ） */
  public static void openForSupplier(Control parentControl, Session session) {
    // Behaves exactly like showDialog.
    showDialog(parentControl, session);
  }

  /** 後始末。画面を捨てる */
  public void disposePanel() {
    // Called from OrderDialog.onDisposed, so the panel's resources go away with the dialog.
    dispose();
  }

  /**
   * 単品発注ダイアログ
   */
  public static class OrderDialog extends SizedDialog {
    
    /** パネル */
    protected SupplierOrderPanel orderPanel = new SupplierOrderPanel();

    /** ユーザーが入力を完了したか */
    boolean completed;

    public OrderDialog(Control control) {
      // PRIMARY_MODAL blocks input to the parent window while orders are entered.
      super(control, "単品発注", ModalType.PRIMARY_MODAL, true);
      
      // フレームにパネルとボタンを組み入れる
      new Binder().bind(content, this, new MarginItem(
        new VerticalAttachments(
            
            // パネル
            null, orderPanel.getItem(), 
            
          // OK/キャンセル ボタン
          new HorizontalAttachments(
              new UDButton(null, "ヘルプ", "help"),
              null,
              new ItemGroup(
                  new UDButton(null, "OK", "ok"),
                  new UDButton(null, "ｷｬﾝｾﾙ", "cancel")
           )))));
    }

    // ヘルプを表示する
    @MethodAnnotation
    public void help(SelectionEvent e) {
      new HelpPage("window/buying/FreeOrder.html").show();
    }
    
    public void start(Session session, Supplier supplier) {
      assert supplier != null;
      // init is given the session and shell first, because setSupplier builds the model with the
      // panel's session and writes to its controls.
      orderPanel.init(session, getShell());
      // 仕入先をセットする。
      orderPanel.setSupplier(supplier);
      applyValue(session);
    }

    /**
     * ダイアログを閉じることができるか
     */
    @Override
    protected boolean canClose() {
      // 完了済の場合
      if (completed) return true;
      
      // Once OK has created the orders, closing asks nothing; otherwise confirmDiscard asks only
      // when rows exist.
      return orderPanel.confirmDiscard();
    }

    /** ok */
    @MethodAnnotation
    public void ok(SelectionEvent sel) {
      // 誤り。処理できない
      if (!orderPanel.createOrders()) return;

      // 完了
      completed = true;
      
      // ダイアログを閉じる
      close();
    }

    /** キャンセル */
    @MethodAnnotation
    public void cancel(SelectionEvent sel) {
      close();
    }

    @Override
    protected void onDisposed() {
      // The panel is disposed before the dialog's own cleanup runs.
      orderPanel.disposePanel();
      super.onDisposed();
    }
  }

  
}
