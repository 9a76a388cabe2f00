/*
 * Shows the goods as a virtual table whose rows come from a GoodsSlotList and whose columns come
 * from the column set picked in the embedded VarColSettingPanel, with buttons to create, edit and
 * delete goods. The table asks for each row's text through fillTable, which turns the row's goods
 * id into one string per column of the current varColArray. Row selection is kept in step both
 * ways with the Goods store's record selection notifications, and the selectingRow flag stops each
 * direction from echoing back into the other. initialize must run before the table is used,
 * because it creates rowTable and registers every listener that the other handlers rely on.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.bl.pricing.GoodsSlotList;
import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.gui.varcol.GoodsVarColProvider;
import com.cm55.gs.gui.varcol.GoodsVarColumn;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColProvider;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.RecordSelectionEvent;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.tree.VarColSettingPanel;
import com.cm55.gs.swt.widget.table.DataSelectionEvent;
import com.cm55.gs.swt.widget.table.DataTable;
import com.cm55.gs.swt.widget.table.FillItemEvent;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.AlignedItem;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 商品一覧パネルである。
 */
public class GoodsListPanel extends BasePanel {

	private static final Logger log = LogFactory2.getLogger(GoodsListPanel.class);

	// 商品情報設定パネル
	private VarColSettingPanel varColPanel;

	// 商品表
	@FieldMarker public DataTable goodsTable;

	// 商品編集ボタン
	@FieldMarker public Button editButton;

	// 商品削除ボタン
	@FieldMarker public Button deleteButton;

	// 商品情報ボタン
	private GoodsInfoPanel infoButton;

	// 商品セレクター
	private GoodsSelectorPanel selectorPanel;

	// 商品一覧表
	private GoodsSlotList rowTable;

	// 行選択中か否か
	private boolean selectingRow;

	public GoodsListPanel() {
		addSubPanel(varColPanel = new VarColSettingPanel());
		addSubPanel(infoButton = new GoodsInfoPanel());
		addSubPanel(selectorPanel = new GoodsSelectorPanel());
		Item2 buttonsItem = new ItemList(new Item2[] {
		  new UDButton(null, "新規", "newGoods"),
		  new UDButton("editButton", "編集", "editGoods"),
		  new UDButton("deleteButton", "削除", "deleteGoods")
		});
		Item2 centerItem = new AlignedItem(new ItemList(new Item2[] { selectorPanel.getItem() }));
		Item2 infoItem = new ItemList(new Item2[] { infoButton.getItem() });
		panelItem = new ControllerItem(this,
		  new BorderAttachments.HorizontalAttachments(null,
		    new TextItem(null, "", new BorderAttachments.VerticalAttachments(varColPanel.getItem(), new Bind("goodsTable", DataTable.class), null)),
		    new BorderAttachments.VerticalAttachments(buttonsItem, new AlignedItem(centerItem), infoItem)));
  }

	@Override
	protected HelpPage getHelp() {
		return new HelpPage("window/goods/GoodsList.html");
	}

	
  /**
   * Column types offered to the column-set panel through getColumnClasses, in this order.
   */
  private static final Class<VarColumn<?, ?>>[] columnClasses = new Class[] {
	  GoodsVarColumn.Code.class,
	  GoodsVarColumn.Name.class,
	  GoodsVarColumn.Maker.class,
	  GoodsVarColumn.Jan.class,
	  GoodsVarColumn.Staple.class,
	  GoodsVarColumn.Inventory.class,
	  GoodsVarColumn.SalesPrice.class,
	  GoodsVarColumn.PurchasePrice.class
  };

  // 商品情報設定パネルに関するプロバイダ
	private VarColProvider varColProvider = new GoodsVarColProvider() {

	  @Override
	  public Class<VarColumn<?,?>>[] getColumnClasses() {
	    return columnClasses;
	  }

		// 商品情報設定キー(登録用)
		private String varColKey = GoodsListPanel.class.getName()+"varColArray";

    // The chosen column-set id is stored per terminal under varColKey, and any stored value that
    // is not a Long, including none at all, is reported as no default.
    @Override
    public Long getDefaultId() {
      Object value = TerminalPreference.getByKey(session, varColKey);
      if (value instanceof Long) return (Long)value;
      return null;
    }

    @Override
    public void setDefaultId(Long value) {
      TerminalPreference.setByKey(session, varColKey, value);
    }

    // Sorts the current goods ids by the given columns on the calling thread, then swaps the
    // sorted ids into rowTable and redraws on the UI thread via invokeLater. It always returns
    // true, and it substitutes a fresh tracker when none is passed.
    @Override
		public boolean isSortable(ProgressTracker progRoot, VarColumn<?, ?>[] column) {
			if (progRoot == null) progRoot = new ProgressTracker();
			final Long[] idArray = rowTable.getGoodsIds();
			sortIdsByColumns(progRoot, column, idArray);
			SwtUtils.invokeLater(new Runnable() {
				@Override public void run() {
					rowTable.setGoodsIds(idArray);
					goodsTable.redraw();
				}
			});
			progRoot.done();
			return true;
		}
	};

	/**
	 * Stays null until the first columnArraySelection, and fillTable reads it for every row it
	 * paints.
	 */
	private VarColArray varColArray;
	/**
	 * 商品情報設定パネルからの商品項目号設定通知である。
	 * 商品項目配列を取得しておき、テーブルにセットする
	 */
	@MethodAnnotation
	public void columnArraySelection(VarColSettingPanel.SelectionChange e) {
		// Rebuilds every table column from the new selection, and passes each column's alignment
		// to the table as its enum ordinal.
		if (log.isTraceEnabled()) log.trace("columnArraySelection");
		goodsTable.clearColumns();
		goodsTable.setHeaderVisible(true);
		this.varColArray = e.selection;
		varColArray.setSession(session);
		for (int i = 0; i < varColArray.size(); i++) {
			VarColumn<?, ?> column = varColArray.get(i);
			goodsTable.addColumn(column.getTitle(), column.getWidth(), column.getAlignment().ordinal());
		}
		goodsTable.redraw();
	}

	/**
	 * ボタン状態を更新する
	 */
	@Override protected void updateButtons() {
		// A selection index of -1 means no row is selected, which disables editing and deleting.
		int rowIndex = goodsTable.getSelectionIndex();
		editButton.setEnabled(rowIndex >= 0);
		deleteButton.setEnabled(rowIndex >= 0);
	}

	/**
	 * テーブルフィルイベントに対する処理である。
	 */
	@MethodAnnotation
	public void fillTable(FillItemEvent e) {
		varColArray.setSession(session);
		// e.index is the table row being painted; its slot's goods id yields one text per column
		// of varColArray.
		e.item.setText(varColArray.getRowStrings(rowTable.getSlot(e.index).goodsId));
	}
	
	@Override
	protected void initialize() {

    // rowTable is created first because the provider's sorting and fillTable both read it.
    this.rowTable = new GoodsSlotList(session);
		Goods.GoodsStore goodsStore = session.getStore(Goods.class);
		// 商品レコードの選択通知を受け取る
		goodsStore.addListener(RecordSelectionEvent.class, this, "goodsRecordSelection");
		// 以下は設定から反映されるが、とりあえずクリア
		goodsTable.clearColumns();
		// 商品情報設定が選択された
		varColPanel.addListener(VarColSettingPanel.SelectionChange.class, this, "columnArraySelection");

		// デフォルト商品項目配列
		varColProvider.setSession(session);
		varColPanel.setHandler(varColProvider);

		// 商品テーブルフィルイベント
		goodsTable.addListener(FillItemEvent.class, this, "fillTable");
		// テーブルの行選択通知
		goodsTable.addListener(DataSelectionEvent.class, this, "tableSelectionChanged");

		
		// Loads the rows and sets the virtual item count, so the table then requests each row's
		// text through fillTable.
		rowTable.reset();
		goodsTable.setItemCount(rowTable.count());
		goodsTable.redraw();
		
		updateButtons();
	}

	/**
	 * テーブルの行選択通知に対する処理である。
	 * 対応する商品を選択状態とする。
	 */
	@MethodAnnotation
	public void tableSelectionChanged(DataSelectionEvent e) {
		// Button state is refreshed for every selection change, including ones caused by
		// goodsRecordSelection.
		updateButtons();
		// A row selected to follow another panel's selection is no tap
		if (selectingRow) return;
		int rowIndex = goodsTable.getSelectionIndex();
		if (rowIndex < 0) return;
		// The flag is held while the store notification is fired, so if it comes back as
		// goodsRecordSelection it returns at once instead of selecting the row again.
		this.selectingRow = true;
		try {
			Goods.GoodsStore goodsStore = session.getStore(Goods.class);
			Goods goods = rowTable.getSlot(rowIndex).getGoods();
			goodsStore.fireChangedRecord(this, goods);
		} finally {
			this.selectingRow = false;
		}
		// 商品選択パネルのリストタブでは、タップがそのまま商品の指定になる
		fireEvent(new GoodsRequestEvent(rowTable.getSlot(rowIndex).goodsId));
	}

  /**
   * Creates and saves a goods record with today's registration date, a generated code and a
   * placeholder name, plus its order policy, inside one transaction, then opens the editor. The
   * transaction commits only when the editor returns an id; on cancel newGoods is set to null so
   * the table is left untouched.
   */
  @MethodAnnotation
  public void newGoods(SelectionEvent event) {
	Goods newGoods = null;
	Transaction saveTrans = session.beginTransaction();
	try {
	  Goods.GoodsStore store = session.getStore(Goods.class);
	  	  
	  // 新規商品を生成し登録
	  newGoods = store.newRecord();
	  newGoods.gds_registered_date = new EDate();
	  newGoods.gds_code = store.generateCode();
	  newGoods.gds_name = "(新規商品)";
	  newGoods.write(null);
	  
	  // 商品設定を生成し登録
	  OrderPolicy.OrderPolicyStore orderPStore = session.getStore(OrderPolicy.class);
	  orderPStore.findOrCreate(newGoods.f_id);
	  
	  // 商品の編集
	  Long id = new GoodsEditPanel.GoodsEditWindow(getShell()).edit(session, newGoods.f_id);
	  if (id == null) newGoods = null;
	  else saveTrans.commit();
	} finally {
	  saveTrans.rollback();
	}

	// 成功していれば、商品テーブルに追加
	if (newGoods != null) {
		// テーブルを更新する
		int rowIndex = rowTable.addSlot(newGoods.f_id);
        goodsTable.setItemCount(rowTable.count());
        goodsTable.setSelection(rowIndex);
    }
  }

  @MethodAnnotation
  public void editGoods(SelectionEvent event) {
    int rowIndex = goodsTable.getSelectionIndex();
    if (rowIndex < 0) return;

    // The table keeps no text of its own, so redrawing after the editor closes repaints the edited
    // values through fillTable.
    com.cm55.gs.db.goods.Goods goods = rowTable.getSlot(rowIndex).getGoods();
    if (goods == null) return;
    new GoodsEditPanel.GoodsEditWindow(getShell()).edit(session, goods.f_id);
    goodsTable.redraw();
  }

  @MethodAnnotation
  public void deleteGoods(SelectionEvent event) {

	int rowIndex = goodsTable.getSelectionIndex();
	if (rowIndex < 0) return;

	com.cm55.gs.db.goods.Goods goods = rowTable.getSlot(rowIndex).getGoods();

	// 依存するものがあるか
	String dependText = goods.findDependentIds();
	if (dependText != null) {
	  SwtUtils.showNotice(getShell(), "削除できません。\n" + dependText);
      return;
    }

	boolean yes = SwtUtils.askRetry(getShell(), goods.getFullName() + " を削除していいのですか？");
	if (!yes) return;
	
    // removeSlot reports failure as false, and then the table is left as it was.
    if (!rowTable.removeSlot(rowIndex)) {
      SwtUtils.showNotice(getShell(), "削除できませんでした");
      return;
    }

	// テーブルを更新する
	goodsTable.setItemCount(rowTable.count());
	goodsTable.redraw();
	// When the last row was deleted, the selection moves up one row; for example, with 5 rows,
	// deleting index 4 leaves 4 rows and selects index 3, and deleting the only row selects -1.
	if (rowIndex >= rowTable.count()) rowIndex--;
	goodsTable.setSelection(rowIndex);
  }

  /**
   * 商品リクエスト。リストで商品が選択された
   */
  public static class GoodsRequestEvent {
    public final Long goodsId;
    /**
     * The constructor is private, so only this panel creates the event, from
     * tableSelectionChanged.
     */
    private GoodsRequestEvent(Long goodsId) {
      this.goodsId = goodsId;
    }
  }

  /** リストが表示された */
  public void onShown() {
    goodsTable.setFocus();
  }

  /** リストを読み込み直して選択を解除する */
  public void reset() {
    rowTable.reset();
    goodsTable.setItemCount(rowTable.count());
    goodsTable.redraw();
    updateButtons();
  }

  /** 商品レコードが選択された。対応する行を選択する */
  @MethodAnnotation
  public void goodsRecordSelection(RecordSelectionEvent<Goods> e) {
    // Ignores the notification while this panel is itself firing one, and ignores selections that
    // are not unique.
    if (selectingRow) return;	
    if (!e.isUnique()) return;
    if (log.isTraceEnabled()) log.trace("goodsRecordSelection "+e);
    // Goods that are not in the list leave the table selection unchanged.
    int rowIndex = rowTable.indexOfGoods(e.getRecord().f_id);
    if (rowIndex < 0) return;
    // The flag suppresses the DataSelectionEvent that setSelection may raise, so no store
    // notification or GoodsRequestEvent is sent back out.
    selectingRow = true;
    try {
      goodsTable.setSelection(rowIndex);
    } finally {
      selectingRow = false;
    }
    goodsTable.setTopIndex(rowIndex);
    updateButtons();
  }

  /**
   * Opens this panel in its own window titled with the goods list caption.
   */
  public static class GoodsListWindow extends BasePanel.PanelFactory<GoodsListPanel> {
    public GoodsListWindow(Control owner) {
      super(owner,  "商品一覧", new GoodsListPanel());
    }
  }

}
