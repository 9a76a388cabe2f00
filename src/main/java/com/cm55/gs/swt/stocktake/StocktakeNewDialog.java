/*
 * Builds the settings panel for a new stocktake, where the user enters a name, optionally picks
 * one depot, and either keeps the "no specification" button selected (all goods) or collects
 * specific goods from the entry panel or the clipboard. goodsList backs the goods grid, and every
 * handler that changes it resets the grid's row count to match. Adding goods deselects the no-spec
 * button, and selecting that button empties the list. Launcher gets its output from
 * createStocktake, which validates the choices, demands a random-code confirmation for depot-wide
 * or all-goods runs, asks the user to confirm a summary, and only then fills a new Stocktake
 * record marked as executing.
 */
package com.cm55.gs.swt.stocktake;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.stocktake.Stocktake;
import com.cm55.gs.db.stocktake.Stocktake.PartData;
import com.cm55.gs.db.stocktake.Stocktake.StocktakeStore;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.gs.swt.dialog.RandomCodeDialog;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.goods.GoodsEntryPanel;
import com.cm55.gs.swt.goods.GoodsEntryPanel.GoodsEntryEvent;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.settings2.DisplayableDepotList;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 新規棚卸設定ダイアログ。
 */
public class StocktakeNewDialog extends BasePanel {
	
	/**
	 * Wraps the panel in a dialog; setInput ignores its argument, and the output is null whenever
	 * createStocktake stops or the user declines.
	 */
	public static class Launcher extends DialogBase<StocktakeNewDialog,  Stocktake> {
		public Launcher(Control parent) {
			super(parent, "新規棚卸設定", new StocktakeNewDialog());
		}

		@Override
		protected void setInput(Stocktake input) {
		}

		@Override
		protected Stocktake getOutput() {
			return panel.createStocktake();
		}
	}

	private static final Logger LOG = LogFactory2.getLogger(StocktakeNewDialog.class);

	// コントロール
	private GoodsInfoPanel infoButton;
	private GoodsEntryPanel goodsPicker;
	private DisplayableDepotList depotPanel;
	@FieldMarker public NameTextField titleEdit;
	@FieldMarker public Button noSpecButton;
	@FieldMarker public GridControl2 goodsGrid;
	
	// 追加されている商品レコードのリスト
	private ArrayList<Goods> goodsList = new ArrayList<Goods>();

	/**
	 * ヘルプページ
	 */
	@Override
	protected HelpPage getHelp() {
		return new HelpPage("window/inventory/StocktakeList.html#New");
	}
	
	/**
	 * The string bindings "titleEdit", "noSpecButton" and "goodsGrid" carry the same names as the
	 * marked public fields, and the command strings "noSpecCheck" and "getClip" match the handler
	 * methods below.
	 */
	public StocktakeNewDialog() {
		addPanel(infoButton = new GoodsInfoPanel());
		addPanel(goodsPicker = new GoodsEntryPanel());
		addPanel(depotPanel = new DisplayableDepotList("デポ選択"));

		Item2 titleItem = new TextItem(null, "棚卸名称", new Bind("titleEdit", NameTextField.class));
	
		Item2 depotItem = depotPanel.getItem();
		
		Item2 controlItem = new HorizontalAttachments(
			infoButton.getItem(),
			goodsPicker.getItem(), 
			new UDButton(null, "ｸﾘｯﾌﾟﾎﾞｰﾄﾞ取得", "getClip")	
		);
		
		Item2 goodsItem = new TextItem(null, "対象商品", new VerticalAttachments(
				new CommandButton("noSpecButton", "指定なし（すべての商品）", "noSpecCheck"),
				new Bind("goodsGrid", GridControl2.class),
				controlItem
		));
		
		panelItem = new ControllerItem(this, new VerticalAttachments(
				// 上は棚卸名称と対象デポ
				new ItemGroup(new Item2[] {titleItem, depotItem}),
				// 中は対象商品、下は補足
				goodsItem, 
				new LabelItem(null, "新規棚卸を開始します。棚卸実行中には、他の新規棚卸は作成できません。")
		));
	}

	@Override
	protected void initView() {
		// Every column reads goodsList by row index, so the grid's row count must always equal
		// goodsList.size().
		goodsGrid.setColumns(new Column[] {
			new NumberColumn("コード", "123456789") {
				@Override public Number getNumber(int row) {
					return goodsList.get(row).gds_code;
				}
			},
			new Column("商品名", null) {
				@Override public String getCellText(int row) {
					return goodsList.get(row).getFullName();
				}
			},
			new Column("メーカー", "メーカーメーカーメーカー") {
				@Override public String getCellText(int row) {
					return goodsList.get(row).getMakerName();
				}
			},
			new RightAlignedColumn("JANコード", "123456789012345") {
				@Override public String getCellText(int row) {
					return goodsList.get(row).getJanString();
				}
			}
		});
		goodsGrid.setMultiSelect(true);
		goodsGrid.addListener(GridSelectionEvent.class, this, "goodsSelection");
		goodsPicker.addListener(GoodsEntryEvent.class, this, "goodsEntry");
		// The dialog starts in all-goods mode.
		noSpecButton.setSelection(true);
		goodsPicker.setFocus();
	}
	private final void afterCreate() {
		
	}

	/**
	 * 「指定なし」ボタンが押された
	 */
	@MethodAnnotation public void noSpecCheck(SelectionEvent e) {
		// The list is emptied only when the button ends up selected; deselecting it leaves an
		// empty list, which createStocktake then rejects.
		if (noSpecButton.getSelection()) {
			goodsList = new ArrayList<Goods>();
			goodsGrid.setRowCount(0);
		}
	}
	
	protected boolean isGoodsAdded(Goods goods) {
		// Duplicate detection relies on Goods.equals through indexOf.
		if (goodsList.indexOf(goods) >= 0) return true;
		return false;
	}

	/**
	 * 商品が追加された。
	 */
	@MethodAnnotation public void goodsEntry(GoodsEntryEvent e) {
		if (isGoodsAdded(e.goods)) return;
		goodsList.add(e.goods);
		goodsGrid.setRowCount(goodsList.size());
		// Selects the newest row, so after a third goods is added, row 2 is selected.
		goodsGrid.setSelection(goodsList.size()-1, 0);
		goodsPicker.setFocus();
		noSpecButton.setSelection(false);
	}
	
	/**
	 * [クリップ取得]ボタンが押された場合。
	 */
	@MethodAnnotation public void getClip(SelectionEvent e) {
		// Clipboard records already in the list are skipped, and the no-spec button is cleared
		// even when nothing new was added.
		Goods[] recs = GoodsClipboard.getGoods(database);
		for (Goods rec:recs) {
			if (isGoodsAdded(rec)) continue;
			goodsList.add(rec);
		}
		goodsGrid.setRowCount(goodsList.size());
		goodsGrid.setSelection(goodsList.size()-1, 0);
		goodsPicker.setFocus();
		noSpecButton.setSelection(false);
	}
		
	/**
	 * リスト上における選択が行われた。
	 */
	@MethodAnnotation public void goodsSelection(GridSelectionEvent event) {
		// A negative row means nothing is selected; otherwise the chosen record is announced as
		// changed through the goods store, with this panel as its source.
		if (event.row < 0) return;
		GoodsStore goodsStore = database.getStore(Goods.class);
		goodsStore.fireChangedRecord(this, goodsList.get(event.row));
	}
	
	/**
	 * 新規棚卸の生成
	 */
	public Stocktake createStocktake() {
		// もし、商品が未指定ならばエラー
		if (!noSpecButton.getSelection() && goodsList.size() == 0) {
			// Specific-goods mode with an empty list cannot produce a stocktake.
			SwtUtils.showNotice(getShell(), "商品の指定がありません");
			return null;
		}
		
		Depot depot = depotPanel.getSelectedDepot();
		
		// A run with no depot or with all goods counts as unrestricted and needs the extra
		// confirmation; refusing it returns null before the summary is shown.
		if (depot == null || noSpecButton.getSelection()) {
			if (!isDepotUnrestricted()) return null;
		}
		
		// With no depot and no-spec selected, for example, the summary reports all depots and all
		// goods.
		StringBuilder msg = new StringBuilder();
		msg.append("以下の条件での棚卸を開始しますか？\n\n");
		if (depot == null) {
			msg.append("1. デポ指定がありません。全デポの調査です\n");
		} else {
			msg.append("1. デポ「"+depot.dpt_name+"」のみの調査です\n");
		}
		if (noSpecButton.getSelection()) {
			msg.append("2. 商品指定はありません。すべての商品を対象とします");
		} else {
			msg.append("2. 指定された "+goodsList.size()+" 件の商品が対象です");
		}
		
		boolean yes = SwtUtils.askRetry(getShell(), msg.toString());
		if (!yes) return null;
		PartData partData = null;
		// Part data, holding the f_id of each listed goods, is built only in specific-goods mode;
		// in all-goods mode the record gets no part data.
		if (!noSpecButton.getSelection()) {
			partData = new PartData();
			for (Goods goods:goodsList) {
				partData.targetGoods.add(goods.f_id);
			}
		}
		StocktakeStore store = database.getStore(Stocktake.class);
		Stocktake rec = store.newRecord();
		// With no depot chosen, the depot id keeps whatever value newRecord gave it.
		if (depot != null) rec.stt_depot_id = depot.f_id;
		rec.stt_name = titleEdit.getText();
		rec.stt_start_date = new EDate();
		rec.stt_executing = true;
		if (partData != null) rec.setPartData(partData);
		return rec;
	}

	/**
	 * 厳格なデポ検査。
	 * このクラスでは、ランダムコードダイアログを表示させることによって、これが有効となる。
	 * 
	 * @return　確認してOKならばtrue.
	 */
	protected boolean isDepotUnrestricted() {
		// Delegated to the random-code dialog; subclasses can override this to change how strictly
		// the check is done.
		return RandomCodeDialog.confirmCriticalOperation(getShell());
	}
}
