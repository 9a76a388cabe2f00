/*
 * Shows one buying slip, held in a BuyingGroupBase model, in a dialog that is either view-only or
 * editable. The dialog hands the model to the panel through setInput and asks the panel for its
 * result through getOutput. The panel renders the slip's header, goods rows and total. Each edit
 * handler changes the model and then calls reset, which recalculates totals and redraws. setModel
 * reads the readOnly flag to enable, disable or hide the edit controls, so the flag must be set
 * before the model is loaded. The layout uses the BuyingDiffPanel when one is given, otherwise the
 * DeductionDiffPanel.
 */
package com.cm55.gs.swt.supplier.buying.detail;

import com.cm55.gs.biz.supplier.BuyingGroupBase;
import com.cm55.gs.biz.supplier.BuyingGroupBase.OrderSlot;
import com.cm55.gs.biz.supplier.BuyingGroupBase.SupplierUnbuyingGroup;
import com.cm55.gs.biz.supplier.BuyingGroupBase.UnbuyingQuantities;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.PriceInputDialog;
import com.cm55.gs.swt.dialog.QuantityInputDialog;
import com.cm55.gs.swt.goods.GoodsEntryPanel;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.gs.swt.supplier.buying.BuyingDiffPanel;
import com.cm55.gs.swt.supplier.buying.DeductionDiffPanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.InputDialog;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextInput;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 仕入伝票（仕入グループ）の明細ダイアログ。
 * 表示専用（setReadOnly(true)）では明細と値引を見せるだけで、そうでなければ納品番号・納品日・計上日の指定、
 * 商品の追加、単価・数量の変更、行の削除、値引の指定を行い、確定で仕入を書き込む。入力は仕入モデル、出力は確定されたときtrue。
 */
public class BuyingDetailDialog extends BasePanel.InputResultDialog<BuyingDetailDialog.BuyingDetailPanel, BuyingGroupBase, Boolean> {

  public BuyingDetailDialog(Control parent) {
    // The default dialog is built with an editable deduction panel and no deduction display panel.
    this(parent, "仕入明細", new BuyingDetailPanel(new BuyingDiffPanel(), null));
  }

  protected BuyingDetailDialog(Control parent, String title, BuyingDetailPanel panel) {
    super(parent, title, panel);
  }

  /** 表示専用にする */
  public BuyingDetailDialog setReadOnly(boolean value) {
    // setModel reads this flag when the model is loaded, while rowSelection and save read it on
    // every call; changing it after the model is shown does not update the controls that setModel
    // already set.
    panel.readOnly = value;
    return this;
  }

  /** 表示専用で仕入明細を表示する */
  public void showBuyingGroup(Session session, BuyingGroupBase model) {
    // The flag is set before open, so the panel is already view-only when it receives the model.
    setReadOnly(true);
    open(session, model);
  }

  @Override
  protected void setInput(BuyingGroupBase model) {
    panel.setModel(model);
  }

  @Override
  protected Boolean getOutput() {
    // The panel returns TRUE in view-only mode or after a successful write, and null when writing
    // reports an error.
    return panel.save();
  }

  /**
   * 仕入明細パネル
   */
  public static class BuyingDetailPanel extends BasePanel {

    @FieldMarker public Label2 infoLabel;
    @FieldMarker public Label2 totalLabel;
    @FieldMarker public GridControl2 goodsGrid;
    @FieldMarker public Button priceButton;
    @FieldMarker public Button quantityButton;
    @FieldMarker public Button removeButton;
    @FieldMarker public TextInput numberEdit;
    @FieldMarker public Button deliveryDateButton, chargedDateButton;

    /**
     * When true, setModel disables the number field and date buttons and hides the row buttons and
     * goods entry; rowSelection ignores selections and save returns TRUE without writing.
     */
    protected boolean readOnly;

    /**
     * Set by setModel; the grid columns and every handler read rows and totals from it, so they
     * assume a model has been loaded.
     */
    protected BuyingGroupBase model;

    /** 商品入力 */
    protected final GoodsEntryPanel entryPanel = new GoodsEntryPanel();

    /** 値引の指定（編集時）と、仕入伝票の値引の表示。どちらか一方 */
    protected final BuyingDiffPanel diffPanel;
    /**
     * Null when a diffPanel is given; setModel then uses diffPanel and never touches this one.
     */
    protected final DeductionDiffPanel deductionPanel;

    public BuyingDetailPanel(BuyingDiffPanel diffPanel, DeductionDiffPanel deductionPanel) {
      addSubPanel(entryPanel);
      // addSubPanel returns its argument, so these fields hold the same panels that are registered
      // as sub panels.
      this.diffPanel = addSubPanel(diffPanel);
      this.deductionPanel = addSubPanel(deductionPanel);
      panelItem = new ControllerItem(this, new VerticalAttachments(
        new ItemList(new Item2[] {
          new NamedLabel("infoLabel", ""),
          new ItemGroup(new Item2[] {
            new TextItem(null, "納品番号", new Bind("numberEdit", TextInput.class)),
            new TextItem(null, "納品日", new UDButton("deliveryDateButton", "9999/99/99", "pickDeliveryDate")),
            new TextItem(null, "計上日", new UDButton("chargedDateButton", "9999/99/99", "pickChargedDate"))
          })
        }),
        new Bind("goodsGrid", GridControl2.class),
        new ItemList(new Item2[] {
          new HorizontalAttachments(
            new ItemGroup(new Item2[] {
              entryPanel.getItem(),
              new UDButton("priceButton", "単価変更", "changePrice"),
              new UDButton("quantityButton", "数量変更", "changeQuantity"),
              new UDButton("removeButton", "行削除", "removeRow")
            }),
            null,
            new NamedLabel("totalLabel", "")),
          new TextItem(null, "値引", (diffPanel != null ? (BasePanel) diffPanel : deductionPanel).getItem())
        })
      ));
    }

    @Override
    protected void initialize() {
      // Each column reads its row straight from the model through goods(row), so the grid shows
      // whatever the model holds at the last redraw.
      goodsGrid.setColumns(new Column[] {
        new GridControl.RightAlignedColumn("コード", "0123456") {
          @Override
          protected String getCellText(int row) {
            return String.valueOf(goods(row).getGoods().gds_code);
          }
        },
        new Column("商品", "商品名称商品名称商品名称商品名称") {
          @Override
          protected String getCellText(int row) {
            return goods(row).getFullGoodsName();
          }
        },
        new GridControl.RightAlignedColumn("数量", "99999.99") {
          @Override
          protected String getCellText(int row) {
            return String.valueOf(goods(row).sbg_quantity);
          }
        },
        new GridControl.RightAlignedColumn("単価", "9,999,999") {
          @Override
          protected String getCellText(int row) {
            return String.valueOf(goods(row).sbg_unit_price);
          }
        },
        new GridControl.RightAlignedColumn("金額", "99,999,999") {
          @Override
          protected String getCellText(int row) {
            return String.valueOf(goods(row).getTotalPrice());
          }
        }
      });
      // A grid selection enables or disables the row buttons; an entered goods is handled by
      // goodsEntry.
      goodsGrid.addNamedListener(GridEvents.GridSelectionEvent.class, this, "rowSelection");
      entryPanel.addNamedListener(GoodsEntryPanel.GoodsEntryEvent.class, this, "goodsEntry");
    }

    private BuyingGoods goods(int row) {
      return model.getBuyingGoods(row);
    }

    public void setModel(BuyingGroupBase model) {
      this.model = model;
      BuyingGroup group = model.getBuyingGroup();
      StringBuilder info = new StringBuilder();
      // A missing supplier is shown as an empty name.
      info.append("仕入先：").append(model.getSupplier() == null ? "" : model.getSupplier().getName());
      info.append("　伝票番号：").append(group.sbp_serial);
      if (group.sbp_charged_date != null) info.append("　計上日：").append(group.sbp_charged_date);
      if (group.sbp_delivery_number != null) info.append("　納品番号：").append(group.sbp_delivery_number);
      if (model.isReturn()) info.append("　（返品）");
      infoLabel.setText(info.toString());
      numberEdit.setText(group.sbp_delivery_number == null ? "" : group.sbp_delivery_number);
      // In view-only mode the number field and date buttons stay visible but disabled, while the
      // three row buttons are hidden.
      numberEdit.setEnabled(!readOnly);
      deliveryDateButton.setEnabled(!readOnly);
      chargedDateButton.setEnabled(!readOnly);
      priceButton.setVisible(!readOnly);
      quantityButton.setVisible(!readOnly);
      removeButton.setVisible(!readOnly);
      // 値引伝票には商品が無い
      boolean entry = !readOnly && group.getBuyingType() != BuyingGroup.BuyingType.DEDUCTION;
      entryPanel.codeText.setVisible(entry);
      entryPanel.selectButton.setVisible(entry);
      // The editable diff panel gets the model's deduction and the same read-only state; otherwise
      // the display panel gets the group's recorded deduction.
      if (diffPanel != null) {
        diffPanel.setModel(model.getDeduction());
        diffPanel.setReadOnly(readOnly);
      } else {
        deductionPanel.setDeduction(group.getDeduction());
      }
      // reset fills the dates, grid and total and leaves the row buttons disabled until a row is
      // selected.
      reset();
    }

    /**
     * Refreshes every value shown from the model: date button texts, the grid row count and the
     * total label. recalcTotals runs before the row count and sbp_total_price are read. It also
     * disables the row buttons, so after any edit the user has to select a row again before
     * another row action.
     */
    private void reset() {
      BuyingGroup group = model.getBuyingGroup();
      deliveryDateButton.setText(group.sbp_delivery_date == null ? "" : group.sbp_delivery_date.toString());
      chargedDateButton.setText(group.sbp_charged_date == null ? "" : group.sbp_charged_date.toString());
      model.recalcTotals();
      goodsGrid.setRowCount(model.getCount());
      goodsGrid.redraw();
      totalLabel.setText("合計：" + model.getBuyingGroup().sbp_total_price + " 円");
      priceButton.setEnabled(false);
      quantityButton.setEnabled(false);
      removeButton.setEnabled(false);
    }

    @MethodAnnotation
    public void rowSelection(GridEvents.GridSelectionEvent e) {
      // In view-only mode the buttons are hidden, so enabling them is skipped.
      if (readOnly) return;
      // A row of -1 means no selection and disables all three buttons.
      priceButton.setEnabled(e.row >= 0);
      quantityButton.setEnabled(e.row >= 0);
      removeButton.setEnabled(e.row >= 0);
    }

    @MethodAnnotation
    public void pickDeliveryDate(SelectionEvent e) {
      // The picker is limited to past dates; a cancelled picker returns null and the old date is
      // kept, but reset still runs.
      EDate date = DatePicker.pick(getShell(), DatePicker.Mode.PAST, model.getBuyingGroup().sbp_delivery_date, "納品日");
      if (date != null) model.getBuyingGroup().sbp_delivery_date = date;
      reset();
    }

    @MethodAnnotation
    public void pickChargedDate(SelectionEvent e) {
      // Unlike the delivery date, the charged date may be in the past or the future.
      EDate date = DatePicker.pick(getShell(), DatePicker.Mode.DONTCARE, model.getBuyingGroup().sbp_charged_date, "計上日");
      if (date != null) model.getBuyingGroup().sbp_charged_date = date;
      reset();
    }

    /** 商品が入力された。発注から外した行の商品なら発注に戻し、そうでなければ数量を聞いて加える */
    @MethodAnnotation
    public void goodsEntry(GoodsEntryPanel.GoodsEntryEvent e) {
      // When the entered goods matches order slots, only the first slot is restored into the slip
      // and no quantity is asked.
      OrderSlot[] slots = model.getSlotsByGoods(e.goods.f_id);
      if (slots.length > 0) {
        model.addOrderSlot(slots[0]);
      } else {
        // Only a SupplierUnbuyingGroup model can report ordered but not yet bought quantities; if
        // there are any, the user must confirm buying without an order or the entry is dropped.
        if (model instanceof SupplierUnbuyingGroup) {
          UnbuyingQuantities unbuying = ((SupplierUnbuyingGroup) model).getUnbuying(e.goods.f_id);
          if (unbuying != null && !SwtUtils.askRetry(getShell(), "発注済で未仕入の商品です\n" + unbuying.describe() + "発注無しで仕入れますか？")) return;
        }
        String extraName = null;
        // Goods flagged with an extra name need that text; cancelling the prompt aborts the entry.
        if (e.goods.gds_has_extra_name) {
          extraName = InputDialog.promptTextWithDefaultIme(getShell(), "追加商品名", "追加商品名を入力してください", null);
          if (extraName == null) return;
        }
        // The quantity dialog starts from the goods' gds_frac_quantity; a cancelled or empty value
        // adds nothing. A new row gets GsPrice.DEFAULT_PRICE until changePrice is used.
        GsQuantity value = new QuantityInputDialog(getShell(), "数量").setInitialValue(e.goods.gds_frac_quantity).open();
        if (value == null || value.isEmpty()) return;
        model.addGoods(e.goods, value, GsPrice.DEFAULT_PRICE, extraName);
      }
      reset();
      // After reset has set the new row count, the last row, column 0, is selected.
      goodsGrid.setSelection(model.getCount() - 1, 0);
    }

    @MethodAnnotation
    public void changePrice(SelectionEvent e) {
      int row = goodsGrid.getSelectedRow();
      if (row < 0) return;
      // The model decides whether the row's price may be edited; a non-null message is shown and
      // nothing changes.
      String error = model.editRowError(row);
      if (error != null) {
        SwtUtils.showNotice(getShell(), error);
        return;
      }
      GsPrice price = new PriceInputDialog(getShell(), "単価").open();
      // A cancelled dialog or a negative price leaves the row unchanged.
      if (price == null || price.isNegative()) return;
      model.setRowUnitPrice(row, price);
      reset();
    }

    @MethodAnnotation
    public void changeQuantity(SelectionEvent e) {
      int row = goodsGrid.getSelectedRow();
      if (row < 0) return;
      // The quantity check uses updateRowError, which is separate from the editRowError check used
      // for the price.
      String error = model.updateRowError(row);
      if (error != null) {
        SwtUtils.showNotice(getShell(), error);
        return;
      }
      GsQuantity value = new QuantityInputDialog(getShell(), "数量")
        .setInitialValue(goods(row).getGoods().gds_frac_quantity).open();
      if (value == null || value.isEmpty()) return;
      // A non-null return is only a warning: the quantity has already been set, and the message is
      // shown before the refresh.
      String warning = model.setRowQuantity(row, value);
      if (warning != null) SwtUtils.showNotice(getShell(), warning);
      reset();
    }

    @MethodAnnotation
    public void removeRow(SelectionEvent e) {
      int row = goodsGrid.getSelectedRow();
      if (row < 0) return;
      // The model may refuse deletion of the row; its message is shown and the row stays.
      String error = model.deleteRowError(row);
      if (error != null) {
        SwtUtils.showNotice(getShell(), error);
        return;
      }
      // Deletion needs a second confirmation from the user.
      if (!SwtUtils.askRetry(getShell(), "この行を削除します")) return;
      model.deleteRow(row);
      reset();
    }

    /**
     * 確定。表示専用ならtrue。そうでなければ仕入を書き込み、書けなければnull。
     */
    public Boolean save() {
      // View-only mode reports success without writing anything.
      if (readOnly) return Boolean.TRUE;
      String number = numberEdit.getText().trim();
      // A blank or whitespace-only number is stored as null; for example "  " trims to "" and
      // becomes null.
      model.getBuyingGroup().sbp_delivery_number = number.length() == 0 ? null : number;
      // A staff member is chosen on every save, before the write.
      Staff staff = StaffManager.chooseStaff(getShell(), session);
      // write returns an error message or null; on an error the message is shown and null is
      // returned instead of TRUE.
      String error = model.write(Terminal.getCurrent(), staff, this);
      if (error != null) {
        SwtUtils.showNotice(getShell(), error);
        return null;
      }
      return Boolean.TRUE;
    }
  }
}
