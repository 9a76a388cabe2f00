/*
 * Records goods bought from a supplier: the user picks a receiving depot and whether to pay now or
 * later, then enters goods through the entry panel, and each entry becomes a row held by
 * buyingService and shown in goodsGrid. Every grid column reads its cell text from buyingService
 * by row index. Clicking a supplier-code cell edits the PurchasePrice record for that supplier and
 * goods, and clicking a quantity cell edits that row's quantity. setSupplier creates
 * buyingService, so it has to run before goods are entered, and initialize reads the per-terminal
 * Setting that save writes back. After each add, delete or quantity change the total label is
 * recalculated.
 */
package com.cm55.gs.swt.supplier.buying;

import com.cm55.gs.biz.supplier.BuyingGroupBase;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.permission.Permission;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.dialog.QuantityInputDialog;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.goods.GoodsEntryPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.settings2.DisplayableDepotList;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.InputDialog;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.util.Bean;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.io.Serializable;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 仕入れ
 *
 */
public class SupplierBuyingPanel extends BasePanel {

    /**
     * Dialog wrapper whose input is the supplier and whose output is whatever save returns.
     */
    public static class CashPurchase extends InputResultDialog<SupplierBuyingPanel, Supplier, Boolean> {

        public CashPurchase(Control parent) {
            // Each dialog builds its own panel, so no rows or state are shared between dialogs.
            super(parent, "現金仕入", new SupplierBuyingPanel());
        }

        @Override
        protected void setInput(Supplier supplier) {
            // setSupplier replaces the buying group and empties the grid, so each input starts
            // with an empty list.
            panel.setSupplier(supplier);
        }

        @Override
        protected Boolean getOutput() {
            // save stores the chosen payment option in the terminal preference before the result
            // is returned.
            return panel.save();
        }

    }

    private static final Logger logger = LogFactory2.getLogger(SupplierBuyingPanel.class);

    //
    // 各部品
    //

    // 選択された入荷先デポ
    private DisplayableDepotList depotPanel;

    // 支払いラジオ
    @FieldMarker
    public RowPanel payRadios;

    // 商品表
    @FieldMarker
    public GridControl2 goodsGrid;

    // 商品情報ボタン
    private GoodsInfoPanel infoButton;
    
    // 商品パネル
    private GoodsEntryPanel entryPanel;

    // 削除ボタン
    @FieldMarker
    public Button removeButton;

    // 合計
    @FieldMarker
    public Label2 totalLabel;

    // 仕入れサービス
    private BuyingGroupBase buyingService;

    // 設定
    private Setting setting;

    public SupplierBuyingPanel() {
        // 入荷先デポ、商品情報ボタン、商品パネル
        addChild(depotPanel = new DisplayableDepotList(false, "入荷先デポ"));
        addChild(infoButton = new GoodsInfoPanel());
        addChild(entryPanel = new GoodsEntryPanel());

        // Radio index 0 means pay on the spot and index 1 means pay later, the same mapping
        // initialize and save use for setting.payLater.
        Item2 payItem = new TextItem(null, "支払の指定",
            new RadioItem("payRadios", new String[] { "この場で支払う", "後で支払う" }, null));

        // コントロール部分、商品表、合計金額
        Item2 controlItem = new ItemGroup(new Item2[] {
            depotPanel.getItem(),
            payItem
        });

        // The grid fills the area, with a row below it holding the info button, the entry panel
        // and the row-delete button.
        Item2 goodsItem = new TextItem(null, "仕入商品",

            new BorderAttachments.VerticalAttachments(null, new Bind("goodsGrid", GridControl2.class),

                new BorderAttachments.HorizontalAttachments(
                    infoButton.getItem(),
                    entryPanel.getItem(),

                    new ItemGroup(new Item2[] {
                        new UDButton("removeButton", "行削除", "remove")
                    })
                )
            )
        );

        // The total label sits in the middle slot between two empty sides.
        Item2 totalItem = new TextItem(null, "", new BorderAttachments.HorizontalAttachments(
            null,
            new NamedLabel("totalLabel", ""),
            null
        ));

        // Stacks the depot and payment controls, the goods area and the total row into one panel
        // item.
        panelItem = new ControllerItem(this,
            new BorderAttachments.VerticalAttachments(
                controlItem,
                goodsItem,
                new ItemList(new Item2[] { totalItem })
            )
        );
    }

    /**
     * Runs after construction, when session and the bound fields such as payRadios and goodsGrid
     * can be used.
     */
    @Override
    protected void initialize() {
        // The notice is queued with invokeLater, so the rest of initialize finishes before it is
        // shown.
        SwtUtils.invokeLater(new Runnable() {

            @Override
            public void run() {
                SwtUtils.showNotice(
                    getShell(),
                    "＊＊＊　この機能はまだ使用できません　＊＊＊"
                );
            }
        });

        // 設定読み込み
        setting = TerminalPreference.getForCurrentTerminal(session, Setting.class);

        // 支払いラジオ
        payRadios.select(setting.payLater ? 1 : 0);

        // 商品表
        goodsGrid.setMultiSelect(true);

        // カラム定義
        goodsGrid.setColumns(
            new Column[] {

                // 商品コード
                new RightAlignedColumn("コード", "012345678") {
                    @Override
                    protected String getCellText(int row) {
                        // Every column reads from buyingService, so setSupplier must run before
                        // the grid has any rows; until goods are added the row count stays 0.
                        return String.valueOf(buyingService.getBuyingGoods(row).getGoods().gds_code);
                    }
                },

                // 商品名
                new Column("商品", null) {
                    @Override
                    protected String getCellText(int row) {
                        return buyingService.getBuyingGoods(row).getFullGoodsName();
                    }
                },

                // 税
                new TextColumn("税", "税 ") {
                    @Override
                    protected String getCellText(int row) {
                        // "非" marks a nontaxable row, and taxable rows show an empty cell.
                        return buyingService.getBuyingGoods(row).sbg_nontaxable ? "非" : "";
                    }
                },

                // メーカー
                new Column("メーカー", "メーカーメーカーメーカー") {
                    @Override
                    protected String getCellText(int row) {
                        return buyingService.getBuyingGoods(row).getGoods().getMakerName();
                    }
                },

                // 仕入先品番
                new RightAlignedColumn("仕入先品番", "0123456789012345") {

                    // With ensure true it uses getOrCreate, so a record exists for the editor to
                    // change; with ensure false it is a plain lookup that may return null.
                    private PurchasePrice findInfo(int row, boolean ensure) {
                        PurchasePrice.PurchasePriceStore infoStore = getSession().getStore(PurchasePrice.class);
                        Goods goods = buyingService.getBuyingGoods(row).getGoods();
                        Supplier supplier = buyingService.getSupplier();

                        if (logger.isTraceEnabled()) {
                            logger.trace("getSuppGoodsInfo " + supplier.f_id + "," + goods.f_id);
                        }

                        if (ensure) {
                            return infoStore.getOrCreate(supplier.f_id, goods.f_id);
                        } else {
                            return infoStore.findBySupplierAndGoods(supplier.f_id, goods.f_id);
                        }
                    }

                    @Override
                    protected String getCellText(int row) {
                        PurchasePrice info = findInfo(row, false);

                        if (logger.isTraceEnabled()) {
                            logger.trace("suppCodeColumn:" + info);
                        }

                        // If the supplier and goods pair has no record yet, the cell is blank.
                        if (info == null) {
                            return "";
                        } else {
                            return info.pcp_goods_code;
                        }
                    }

                    @Override
                    protected boolean isEditableCell(int row) {
                        // The cell is editable so that a click reaches onRowClicked below.
                        return true;
                    }

                    @Override
                    protected void onRowClicked(int row) {
                        // The outer finally puts focus back on the entry panel on every exit,
                        // including the early returns.
                        try {
                            PurchasePrice info;

                            // 対応する情報が存在するかどうかを確認する。トランザクションエラーは無視する。
                            try {
                                // If getOrCreate throws, a notice is shown and the method returns
                                // before the input dialog opens.
                                info = findInfo(row, true);
                            } catch (Exception e) {
                                SwtUtils.showNotice(getShell(), "現在変更できません");
                                return;
                            }

                            // 仕入先品番を入力する
                            String code = InputDialog.promptTextWithoutIme(
                                getShell(),
                                "仕入先品番変更",
                                "仕入先品番を入力してください",
                                info.pcp_goods_code
                            );
                            // A null result means the dialog was cancelled, and nothing is
                            // written.
                            if (code == null) {
                                return;
                            }

                            if (logger.isTraceEnabled()) {
                                logger.trace("new code:" + code);
                            }

                            // トランザクションにより処理する
                            Transaction savePt = session.beginTransaction();
                            try {
                                info.pcp_goods_code = code;
                                // The new code is written inside the savePt transaction that was
                                // just begun.
                                info.write(null);

                                if (logger.isTraceEnabled()) {
                                    logger.trace("info updated " + System.identityHashCode(info) + "," + info.f_id + "," + info.pcp_supplier_id + "," + info.pcp_goods_id);

                                    // Re-reads the record only for trace logging, to compare its
                                    // identity and ids with the object just written.
                                    PurchasePrice check = findInfo(row, false);
                                    if (check != null) {
                                        logger.trace("check " + System.identityHashCode(check) + "," + check.f_id + "," + check.pcp_supplier_id + "," + check.pcp_goods_id);
                                    }
                                }
                                // Exceptions from the write or commit are printed to the console,
                                // not shown to the user.
                                savePt.commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                savePt.rollback();
                            }

                            // The row is redrawn so the cell shows the new supplier code.
                            getGrid().redrawRow(row);

                        } finally {
                            entryPanel.setFocus();
                        }
                    }

                },

                // JAN
                new Column("JAN", "0123456789012345") {
                    @Override
                    protected String getCellText(int row) {
                        return buyingService.getBuyingGoods(row).getGoods().getJanString();
                    }
                },

                // 単価
                new RightAlignedColumn("単価","1234567890") {
                    @Override
                    protected String getCellText(int row) {
                        // Without COST permission the unit price is masked with "◆◆◆".
                        if (!Permission.hasPermission(Permission.COST)) return "◆◆◆";
                        BuyingGoods buyingGoods = buyingService.getBuyingGoods(row);
                        return buyingGoods.sbg_unit_price.toString();
                    }


                },

                // 仕入数
                new RightAlignedColumn("仕入数", "12345678") {

                    @Override
                    protected String getCellText(int row) {
                        BuyingGoods buyingGoods = buyingService.getBuyingGoods(row);
                        return buyingGoods.sbg_quantity.toString();
                    }

                    @Override
                    protected boolean isEditableCell(int row) {
                        return true;
                    }

                    @Override
                    protected void onRowClicked(int row) {
                        try {
                            // 行の問題を表示する。
                            String error = buyingService.updateRowError(row);
                            // A non-null result from updateRowError is a problem with the row; it
                            // is shown and the quantity cannot be edited.
                            if (error != null) {
                                SwtUtils.showNotice(getShell(), error);
                                return;
                            }

                            // 数量
                            BuyingGoods buyingGoods = buyingService.getBuyingGoods(row);
                            String label = "数量";
                            Goods goods = buyingGoods.getGoods();
                            // The dialog starts from the goods' gds_frac_quantity value, not from
                            // the row's current quantity.
                            GsQuantity value = new QuantityInputDialog(getShell(), label).setInitialValue(goods.gds_frac_quantity).open();
                            // A cancelled or empty input leaves the row unchanged.
                            if (value == null || value.isEmpty()) {
                                return;
                            }

                            // 格納する
                            String warning = buyingService.setRowQuantity(row, value);

                            // 問題があれば表示する。
                            if (warning != null) {
                                // The warning is shown after setRowQuantity has already stored the
                                // value, so the redraw and the total below still run.
                                SwtUtils.showProblem(getShell(), warning);
                            }

                            // 再描画
                            getGrid().redrawRow(row);
                            
                            //合計の再計算
                            showTotal();
                        } finally {
                            entryPanel.setFocus();
                        }

                    }
                },

                // 合計
                new RightAlignedColumn("合計", "1234567890") {

                    @Override
                    protected String getCellText(int row) {
                        // The row total is masked with the same permission check as the unit
                        // price.
                        if (!Permission.hasPermission(Permission.COST)) return "◆◆◆";
                        BuyingGoods buyingGoods = buyingService.getBuyingGoods(row);
                        return buyingGoods.getTotalPrice().toString();
                    }

                }
            }
        );

        // 商品入力リスナを登録
        entryPanel.addNamedListener(GoodsEntryPanel.GoodsEntryEvent.class, this, "goodsEntry");

        // 商品パネルにフォーカスを設定
        entryPanel.setFocus();
    }

    //
    // 仕入先を設定する
    //
    public void setSupplier(Supplier supplier) {
        // Creates a new buying group for this supplier, dropping any earlier rows, and the grid is
        // reset to 0 rows so it never reads stale indexes.
        buyingService = new BuyingGroupBase.SupplierUnbuyingGroup(supplier);
        // 商品リストを空にする
        goodsGrid.setRowCount(0);
    }

    //
    // 商品入力時
    //
    @MethodAnnotation
    public void goodsEntry(GoodsEntryPanel.GoodsEntryEvent e) {
        // Called for each GoodsEntryEvent, through the listener that initialize registers by the
        // name "goodsEntry".
        try {
            // 商品に名称追加があれば、名称入力をさせる。
            String extraName = null;
            // The extra-name prompt appears only for goods flagged gds_has_extra_name, and
            // cancelling it aborts before the quantity is asked.
            if (e.goods.gds_has_extra_name) {
                extraName = InputDialog.promptTextWithDefaultIme(getShell(), "追加商品名", "追加商品名を入力してください", null);
                if (extraName == null) {
                    return;
                }
            }

            // 数量入力
            GsQuantity value = new QuantityInputDialog(getShell(), "数量").setInitialValue(e.goods.gds_frac_quantity).open();
            // A cancelled or empty quantity adds no row. Otherwise the row is added at
            // GsPrice.DEFAULT_PRICE and the new last row, at index count-1, is selected.
            if (value == null || value.isEmpty()) {
                return;
            }

            // 行追加
            buyingService.addGoods(e.goods, value, GsPrice.DEFAULT_PRICE, extraName);

            // 行数を設定する。
            goodsGrid.setRowCount(buyingService.getCount());

            // 最終行を選択する。
            goodsGrid.setSelection(buyingService.getCount() - 1, 0);

            // 合計を表示する。
            showTotal();
        } finally {
            // Focus goes back to the entry panel so the next code can be entered right away.
            entryPanel.setFocus();
        }
    }

    //
    // 現在選択されている行を削除する
    //
    @MethodAnnotation
    public void remove(SelectionEvent e) {
        try {
            // A negative index means no row is selected, so nothing is deleted.
            int row = goodsGrid.getSelectedRow();
            if (row < 0) {
                return;
            }
            // The row is deleted only if the user answers yes to the confirmation.
            boolean yes = SwtUtils.askRetry(getShell(), "この行を削除します");
            if (!yes) {
                return;
            }

            // 削除
            buyingService.deleteRow(row);

            // 行数を設定
            int count = buyingService.getCount();
            // The grid row count is synced to the service after the delete, before the grid is
            // redrawn.
            goodsGrid.setRowCount(count);

            // 再描画
            goodsGrid.redraw();
            // Keeps the selection in range. With 3 rows, deleting row 2 leaves count 2, so row
            // becomes 1; deleting row 0 of 3 leaves row 0, which now selects the former row 1.
            if (row >= count) {
                row--;
            }

            goodsGrid.setSelection(row, 0);

            // The total is recalculated so the removed row's amount drops out.
            showTotal();
        } finally {
            entryPanel.setFocus();
        }

    }

    //
    // 合計を表示する
    //
    private void showTotal() {
        // recalcTotals runs first, so the group's sbp_total_price reflects the latest add, delete
        // or quantity change.
        buyingService.recalcTotals();
        BuyingGroup group = buyingService.getBuyingGroup();
        if (logger.isTraceEnabled()) {
            logger.trace("showTotal " + group.sbp_total_price);
        }

        // A zero total, such as for an empty list, clears the label; otherwise it reads, for
        // example, "合計：1200 円".
        if (group.sbp_total_price.isZero()) {
            totalLabel.setText("");
        } else {
            totalLabel.setText("合計：" + group.sbp_total_price + " 円");
        }
    }

    // 保存
    public Boolean save() {

        // 設定値をTerminalPreferenceに保存
        setting.payLater = payRadios.getSelectionIndex() != 0;
        // payLater is true when any radio other than index 0 is selected, and the setting is
        // stored for this terminal.
        TerminalPreference.setForCurrentTerminal(session, setting);
        return null;
    }

    /**
     * Per-terminal setting that is read in initialize and written in save through
     * TerminalPreference.
     */
    @Bean
    public static class Setting implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * true selects the second radio ("後で支払う") when the panel opens.
         */
        public boolean payLater;
    }

}
