/*
 * Steps through the goods of a GoodsSlotList one at a time in a child edit panel, each visit
 * running in its own transaction. show opens a transaction and loads a row; saveCurrent builds the
 * edit result, commits and drops the transaction, and the move buttons move only after a
 * successful save. newGoods saves, opens a transaction, writes a new record with a generated code
 * and an order policy, and appends it to the list; onDispose rolls back any transaction still
 * open.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.bl.pricing.GoodsSlotList;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.RecordPanel.RecordResult;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.UDButton;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 商品の連続編集。商品一覧（{@link GoodsSlotList}の順）の商品を一件ずつ商品編集パネルで編集する。
 * 前へ・次へ・新規は編集中の商品を保存してから移り、新規は{@link GoodsListPanel}の新規と同じく商品コードと発注方針を
 * 作って編集する。保存せずに閉じれば、その商品の変更（新規ならその商品）は捨てられる。
 */
public class GoodsListEditPanel extends BasePanel {

  @FieldMarker public Label2 positionLabel;

  /**
   * Registered as a child panel, with its item embedded below the navigation row.
   */
  private final GoodsEditPanel.NewGoodsEditPanel editPanel;

  private GoodsSlotList slots;

  /** 編集中の行。無ければ-1 */
  private int row = -1;

  /** 編集中の商品の変更 */
  private Transaction transaction;

  public GoodsListEditPanel() {
    addChild(editPanel = new GoodsEditPanel.NewGoodsEditPanel());
    panelItem = new ControllerItem(this, new VerticalAttachments(
      new HorizontalAttachments(
        new ItemGroup(new UDButton(null, "前へ", "previous"), new UDButton(null, "次へ", "next")),
        new NamedLabel("positionLabel", ""),
        new ItemGroup(new UDButton(null, "新規", "newGoods"), new UDButton(null, "保存", "save"))),
      editPanel.getPanelItem(),
      null));
  }

  @Override
  protected HelpPage getHelp() {
    return editPanel.getHelp();
  }

  @Override
  protected void initialize() {
    slots = new GoodsSlotList(session);
    // An empty list leaves row at -1, so save, previous and next do nothing, and newGoods can
    // still proceed since saveCurrent returns true.
    if (slots.count() > 0) show(0);
    else positionLabel.setText("商品がありません");
  }

  /** 指定行の商品を編集する */
  private void show(int newRow) {
    // Each shown row gets a new transaction, so each goods' changes commit or roll back on their
    // own.
    transaction = session.beginTransaction();
    edit(newRow);
  }

  private void edit(int newRow) {
    row = newRow;
    editPanel.setRecordById(slots.getSlot(row).goodsId);
    // The position is shown one-based: row 0 of 5 reads 1 / 5.
    positionLabel.setText((row + 1) + " / " + slots.count());
  }

  /** 編集中の商品を保存する。保存できなければfalse */
  private boolean saveCurrent() {
    // With no row being edited there is nothing to save, which counts as success.
    if (row < 0) return true;
    RecordResult result = editPanel.buildResult();
    // A null result keeps the current row and transaction, so navigation is refused until the
    // input builds.
    if (result == null) return false;
    result.close();
    transaction.commit();
    // Cleared after commit so onDispose has nothing left to roll back.
    transaction = null;
    return true;
  }

  @MethodAnnotation
  public void save(SelectionEvent e) {
    // After saving, the same row is reopened in a fresh transaction.
    if (saveCurrent() && row >= 0) show(row);
  }

  @MethodAnnotation
  public void previous(SelectionEvent e) {
    if (row > 0 && saveCurrent()) show(row - 1);
  }

  @MethodAnnotation
  public void next(SelectionEvent e) {
    // Next is refused on the last row: with 5 goods, row 4 gives 5 < 5, which is false.
    if (row >= 0 && row + 1 < slots.count() && saveCurrent()) show(row + 1);
  }

  /** 新規商品を作って最後の行に加え、編集する */
  @MethodAnnotation
  public void newGoods(SelectionEvent e) {
    if (!saveCurrent()) return;
    // The new record and its order policy are written inside this transaction, so closing without
    // saving discards them.
    transaction = session.beginTransaction();
    Goods.GoodsStore store = session.getStore(Goods.class);
    Goods newGoods = store.newRecord();
    newGoods.gds_registered_date = new EDate();
    newGoods.gds_code = store.generateCode();
    newGoods.gds_name = "(新規商品)";
    newGoods.write(null);
    ((OrderPolicy.OrderPolicyStore)session.getStore(OrderPolicy.class)).findOrCreate(newGoods.f_id);
    // addSlot returns the new row's index, and edit loads it without opening another transaction,
    // keeping the one opened above.
    edit(slots.addSlot(newGoods.f_id));
  }

  /** 閉じた時、保存していない変更を捨てる */
  @Override
  protected void onDispose() {
    if (transaction != null) transaction.rollback();
    transaction = null;
  }

  public static class GoodsListEditWindow extends PanelFactory<GoodsListEditPanel> {
    public GoodsListEditWindow(Control parentControl) {
      super(parentControl, "商品連続編集", new GoodsListEditPanel());
    }
  }
}
