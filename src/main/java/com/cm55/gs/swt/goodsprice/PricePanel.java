/*
 * Displays today's prices for a goods item from a PriceEditModel: one label per PriceKind, a cost
 * made of the standard purchase price plus carfare, and the gross profit rate. setup must run
 * before setModel or redraw, because it builds the ordinal-indexed label array. Purchase, carfare
 * and cost are masked with ◆◆◆ without the COST permission, and the profit rate without
 * GROSS_PROFIT.
 */
package com.cm55.gs.swt.goodsprice;

import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.TextItem;
import com.cm55.gs.bl.pricing.PriceEditModel;
import com.cm55.gs.db.goods.PriceSlot.PriceKind;
import com.cm55.gs.db.permission.Permission;
import com.cm55.gs.db.value.PriceValue;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;

import java.util.Formatter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;

/**
 * 商品価格に関する情報を表示するパネル。
 * 原価などの情報は権限をチェックして取得。
 */
public class PricePanel extends BasePanel {

  protected PriceEditModel priceModel;

  @FieldMarker public Label makerLabel;
  @FieldMarker public Label displayLabel;

  @FieldMarker public Label sellingLabel;
  @FieldMarker public Label discountLabel;

  protected Label[] valueLabels;

  @FieldMarker public Label purchaseLabel;
  @FieldMarker public Label carfareLabel;
  @FieldMarker public Label costLabel;
  @FieldMarker public Label profitLabel;

  public PricePanel() {
    Item2 salesItem = new TextItem("本日販売価格",
      new PairedGroup(new Item2[] {
        new LabelItem(null, "ﾒｰｶｰ価格"), new LabelItem("makerLabel", ""),
        new LabelItem(null, "表示価格"), new LabelItem("displayLabel", ""),
        new LabelItem(null, "売上価格"), new LabelItem("sellingLabel", ""),
        new LabelItem(null, "値引価格"), new LabelItem("discountLabel", "")
      })
    );
    
    Item2 purchaseItem = new TextItem("本日仕入価格",  new PairedGroup(new Item2[] {
      new LabelItem(null, "標準仕入価格"), new LabelItem("purchaseLabel", ""),
      new LabelItem(null, "標準仕入運賃"), new LabelItem("carfareLabel", ""),
      new LabelItem(null, "仕入 + 運賃"), new LabelItem("costLabel", ""),
    }));
    
    Item2 profitItem = new TextItem(null, "本日売上価格粗利率", new LabelItem("profitLabel", ""));
  
    panelItem = new ControllerItem(this, new ItemGroup(new Item2[] {
      salesItem,
      new ItemList(new Item2[] {
        purchaseItem,
        profitItem
      })
    }));
  }
  
  @Override 
  protected void setup() {
    // The array order must follow PriceKind's declaration order, since redraw indexes it by
    // ordinal; the assert only checks that the counts agree.
    valueLabels = new Label[] { 
      makerLabel, displayLabel, sellingLabel, discountLabel, purchaseLabel, carfareLabel
    };
    
    assert valueLabels.length == PriceKind.values().length;
    
    for (Label label: valueLabels) label.setAlignment(SWT.RIGHT);
    costLabel.setAlignment(SWT.RIGHT);
    profitLabel.setAlignment(SWT.RIGHT);
  }
  
  public void setModel(PriceEditModel model) {
    this.priceModel = model;
    redraw();
  }
    
  public void redraw() {
    
    // Clearing first leaves every label blank when no model is set.
    for (Label label: valueLabels) label.setText("");
    purchaseLabel.setText("");
    carfareLabel.setText("");
    costLabel.setText("");
    profitLabel.setText("");
    
    if (priceModel == null) return;
    EDate today = new EDate();
    
    PriceValue cost = new PriceValue();
    for (PriceKind kind: PriceKind.values()) {
      PriceValue price = priceModel.priceOn(today, kind);
      String labelText = null;
      switch (kind) {
      case StdPurchase:
      case Carfare:
        // Cost adds StdPurchase and Carfare even without permission; only the displayed text is
        // masked.
        cost = cost.add(price);
        if (!Permission.hasPermission(Permission.COST)) {
          labelText = "◆◆◆";
        } else {
          labelText = formatPrice(price);
        }
        break;

      default:
        labelText = formatPrice(price);
      }
      valueLabels[kind.ordinal()].setText(labelText);
    }
    
    if (!Permission.hasPermission(Permission.COST)) {
      costLabel.setText("◆◆◆");
    } else {
      costLabel.setText(formatPrice(cost));
    }
    
    if (!Permission.hasPermission(Permission.GROSS_PROFIT)) {
      profitLabel.setText("◆◆◆");
    } else {
      Formatter f = new Formatter();
      // One decimal followed by a literal percent sign, so a rate of 12.34 is shown as 12.3%.
      f.format("%.1f%%", priceModel.grossProfitRateOn(today));
      profitLabel.setText(f.toString());
    }    
  }

  private String formatPrice(PriceValue price) {
    // A zero amount is shown as unset; otherwise the amount is shown first, with getPrice in
    // parentheses.
    if (price.getAmount().isZero()) return "未設定";
    return price.getAmount().toString() + "  ( " + price.getPrice().toString() +  " )";
  }

  private final void noop() {
  }
  
}
