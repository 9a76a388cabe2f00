/*
 * Shows the lines of one customer trade in a grid. Each row is either a goods line of the
 * SaleModel or a subtotal group line, and each column's getCellText branches on that kind.
 * setTradeModel stores the model and fetches the delivery status of the goods lines in one store
 * query into goodsInfoMap. It then sets the grid's row count, which is what lets the columns start
 * reading the model. Selecting a goods row sends that goods out through the Goods store, cost and
 * gross profit values are masked without the matching permission, and CustTradeDialog wraps the
 * panel with a close button.
 */
package com.cm55.gs.swt.customer;

import com.cm55.ui2.DialogShell.ModalType;
import com.cm55.gs.bl.billing.SaleModel;
import com.cm55.gs.bl.billing.SaleModel.GoodsLine;
import com.cm55.gs.bl.billing.SaleModel.Line;
import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.CustomerTradeGoods.CustomerTradeGoodsStore;
import com.cm55.gs.db.customer.CustomerTradeGoods.DeliveryStatus;
import com.cm55.gs.db.customer.CustomerTradeGroup;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.permission.Permission;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Attachments.HorizontalAttachments;
import com.cm55.ui.Attachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.Binder;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.UDButton;
import com.cm55.ui.RightAligned;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.Pair;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 顧客取引情報を表示する。
 */
public class CustTradePanel extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(CustTradePanel.class);

  /** 取引一覧グリッド */
  @FieldMarker public GridControl2 tradeGrid;

  /** 商品情報ボタン */
  private GoodsInfoPanel infoButton;

  /** 取引モデル */
  private SaleModel tradeModel;

  /** 取引商品IDから現在状態へのマップ */
  private Map<Long, DeliveryStatus> goodsInfoMap;

  /**
   * コンストラクタ
   */
  public CustTradePanel() {

    // The info panel is created and added as a child first, since its panel item is placed in the
    // bottom bar built next.
    infoButton = new GoodsInfoPanel();
    addChild(infoButton);

    // The debug display button exists only when AppConfig.traceEnabled is set; otherwise its slot
    // is null, as is the middle slot of the bar.
    Item2 bottom = new HorizontalAttachments(//
        infoButton.getPanelItem(), null, //
        AppConfig.traceEnabled ? new UDButton(null, "#表示", "debugCustTrade") : null);

    // The grid fills the middle of the panel; the bind name matches the public tradeGrid field.
    Item2 inner = new VerticalAttachments(//
        null, //
        new Bind("tradeGrid", GridControl2.class), //
        bottom);

    panelItem = new ControllerItem(this, inner);
  }

  @Override
  protected void initialize() {
    setupTradeGrid();
  }

  /**
   * 取引一覧グリッドを設定する
   */
  private final void setupTradeGrid() {
    // The array order is the on-screen column order; every column reads tradeModel by row, so none
    // of them runs until setTradeModel has set a row count.
    tradeGrid.setColumns(new Column[] { //
        codeColumn, nameColumn, //
        taxColumn, priceColumn, discountColumn, changedPriceColumn, quantityColumn, //
        amountColumn, salesDateColumn, statusColumn, //
        costColumn, realPriceColumn, grossProfitColumn, grossProfitRateColumn, realPriceTotalColumn //
    });
    tradeGrid.setMultiSelect(true);
    // The handler is named by the string gridSelection, so renaming that method must be matched
    // here.
    tradeGrid.addListener(GridSelectionEvent.class, this, "gridSelection");
  }

  /**
   * 取引モデルをセットする
   */
  public void setTradeModel(SaleModel tradeModel) {
    this.tradeModel = tradeModel;
    // A null model clears goodsInfoMap and sets zero rows, so no column renderer is called, since
    // the renderers dereference tradeModel.
    if (tradeModel == null) {
      goodsInfoMap = null;
      tradeGrid.setRowCount(0);
      return;
    }
    if (logger.isTraceEnabled()) {
      logger.trace("setCustTradeModel " + tradeModel.getCustomerTrade().f_id);
    }

    /** 商品行のIDを抜き出す */
    Set<Long> goodsIdSet = new HashSet<>();
    // Only goods lines contribute ids and subtotal lines are skipped; the set drops any duplicate
    // id.
    for (int i = 0; i < tradeModel.getLineCount(); i++) {
      Line<?> item = tradeModel.getLine(i);
      if (!(item instanceof GoodsLine))
        continue;
      goodsIdSet.add(((Record) item.getValue()).f_id);
    }
    // 商品情報を取得する。
    CustomerTradeGoodsStore tgStore = session.getStore(CustomerTradeGoods.class);
    // One lookup for all ids fills the map that statusColumn reads per cell, instead of a query
    // for each cell.
    goodsInfoMap = tgStore.findByIds(goodsIdSet);
    // 行数をセットする
    tradeGrid.setRowCount(tradeModel.getLineCount());
    // Forces a repaint so visible cells show the new model's values.
    tradeGrid.redraw();
  }

  /**
   * 取引グリッドの選択。 商品行選択ならば、その商品を選択する。
   */
  @MethodAnnotation
  public void gridSelection(GridSelectionEvent e) {
    // A negative row means no row is selected; subtotal rows are ignored below.
    if (e.row < 0)
      return;
    Line<?> item = tradeModel.getLine(e.row);
    if (item instanceof GoodsLine) {
      // 取引明細を取得
      CustomerTradeGoods tradeGoods = (CustomerTradeGoods) item.getValue();
      // その商品を選択
      GoodsStore goodsStore = session.getStore(Goods.class);
      // Fires a changed-record notice on the Goods store for this line's goods, with null as the
      // first argument, so listeners on that store receive the selected goods.
      goodsStore.fireChangedRecord(null, tradeGoods.getGoods());
    }
  }

  /**
   * デバッグ表示ボタンが押された。取引内容を標準出力に出す。
   */
  @MethodAnnotation
  public void debugCustTrade(SelectionEvent se) {
    // Prints each field of the trade record as a name=value line on standard output; nothing
    // happens before a model is set.
    if (tradeModel == null)
      return;
    CustomerTrade custTrade = tradeModel.getCustomerTrade();
    for (Pair<String, String> s : custTrade.getFieldPairs()) {
      System.out.println(s.first + "=" + s.second);
    }
  }

  /** 商品行であるか */
  private boolean isGoodsRow(int row) {
    // Any row that is not a goods line is treated as a subtotal line by the columns below.
    return tradeModel.getLine(row) instanceof GoodsLine;
  }

  /** 対象行の商品オブジェクトを返す */
  private CustomerTradeGoods goodsAt(int row) {
    return (CustomerTradeGoods) tradeModel.getLine(row).getValue();
  }

  /** 対象行の小計オブジェクトを返す */
  private CustomerTradeGroup groupAt(int row) {
    // Casts without checking, so callers test isGoodsRow first and only call this for subtotal
    // rows.
    return (CustomerTradeGroup) tradeModel.getLine(row).getValue();
  }

  /////////////////////////////////////////////////////////////////////////////
  //
  // 以下は全てカラム定義
  //
  ///////////////////////////////////////////////////////////////////////////// 

  /** 商品情報-商品コードカラム */
  private Column codeColumn = new RightAlignedColumn("コード", "12345678") { // NO-NLS
        @Override
        protected String getCellText(int row) {
          if (isGoodsRow(row))
            return "" + goodsAt(row).getGoods().gds_code; // NO-NLS
          return "";
        }
      };

  /** 商品情報-商品名カラム */
  private Column nameColumn = new Column("商品名・規格", null) { // NO-NLS

    @Override
    public int getAlignment(int row) {
      // Goods rows return alignment 0 and subtotal rows 1, so the subtotal marker is aligned
      // differently from goods names.
      if (isGoodsRow(row))
        return 0;
      return 1;
    }

    @Override
    protected String getCellText(int row) {
      if (isGoodsRow(row))
        return goodsAt(row).getGoodsDisplayName();
      return "--------小計--------"; // NO-NLS
    }
  };

  /** 商品情報-非課税フラグカラム */
  private Column taxColumn = new TextColumn("税", "税 ") { // NO-NLS

    @Override
    protected String getCellText(int row) {
      // Goods rows show 非 only when the line is non-taxable; subtotal rows show --.
      if (isGoodsRow(row))
        return goodsAt(row).ctg_nontaxable ? "非" : ""; // NO-NLS
      return "--"; // NO-NLS
    }
  };

  /** 商品情報-商品価格カラム */
  private Column priceColumn = new RightAlignedColumn("価格", "1,000,000") { // NO-NLS

        @Override
        protected String getCellText(int row) {
          // getGoodsLine yields null for a subtotal row, which then shows blank.
          GoodsLine item = tradeModel.getGoodsLine(row);
          if (item == null)
            return ""; // NO-NLS
          CustomerTradeGoods tgGoods = item.getValue();
          return tgGoods.ctg_list_price.toString();
        }
      };

  /** 商品情報-値引カラム */
  private Column discountColumn = new RightAlignedColumn("引", "1,000,000円") { // NO-NLS

        @Override
        protected String getCellText(int row) {
          GsPrice gsPrice;
          int ratio;
          // Goods rows use the line's own discount; subtotal rows use the group discount,
          // converted with toPrice.
          if (isGoodsRow(row)) {
            CustomerTradeGoods tgGoods = goodsAt(row);
            gsPrice = tgGoods.ctg_discount_price;
            ratio = tgGoods.ctg_discount_rate;
          } else {
            CustomerTradeGroup tgGroup = groupAt(row);
            gsPrice = tgGroup.ctp_discount_price.toPrice();
            ratio = tgGroup.ctp_discount_rate;
          }

          // A non-zero amount wins over a rate. An amount of 500 shows 500円, a zero amount with
          // rate 10 shows 10％, and if neither is set the cell is blank; a rate of 0 or less is
          // never shown.
          if (gsPrice.isNonZero())
            return gsPrice.toString() + "円";
          if (ratio > 0)
            return ratio + "％";
          return "";
        }
      };

  /** 商品情報-変更価格カラム */
  private Column changedPriceColumn = new RightAlignedColumn("変更価", "1,000,000") { // NO-NLS

        @Override
        protected String getCellText(int row) {
          Line<?> item = tradeModel.getLine(row);
          if (item instanceof GoodsLine) {
            CustomerTradeGoods tgGoods = (CustomerTradeGoods) item.getValue();
            return tgGoods.ctg_sales_price.toString();
          }
          return ""; // NO-NLS
        }
      };

  /** 商品情報-商品数量カラム */
  private Column quantityColumn = new RightAlignedColumn("数量", "12345。23") { // NO-NLS

        @Override
        protected String getCellText(int row) {
          Line<?> item = tradeModel.getLine(row);
          if (item instanceof GoodsLine) {
            CustomerTradeGoods tgGoods = (CustomerTradeGoods) item.getValue();
            return "" + tgGoods.ctg_quantity; // NO-NLS
          }
          return ""; // NO-NLS
        }
      };

  /** 商品情報-商品金額カラム */
  private Column amountColumn = new RightAlignedColumn("金額", "1234567890") { // NO-NLS
        @Override
        protected String getCellText(int row) {
          // Goods rows show the line total from getSalesPriceTotal; subtotal rows show the group
          // total after its discount.
          if (isGoodsRow(row))
            return goodsAt(row).getSalesPriceTotal().toString();
          return groupAt(row).getAfterDiscount().toString();
        }
      };

  /** 商品情報-販売時カラム */
  private Column salesDateColumn = new Column("販売時", "販売時*") { // NO-NLS

    @Override
    protected String getCellText(int row) {
      if (!isGoodsRow(row))
        return ""; // NO-NLS
      CustomerTradeGoods tradeGoods = goodsAt(row);
      // Shows the description of the line's sale method.
      return tradeGoods.getMethod().desc;
    }
  };

  /** 商品-現在状態 */
  private Column statusColumn = new Column("現在状態", null) {

    @Override
    protected String getCellText(int row) {
      if (!isGoodsRow(row))
        return ""; // NO-NLS

      CustomerTradeGoods tradeGoods = goodsAt(row);

      // Looks up the status by the trade-goods record id, the same id collected in setTradeModel;
      // an id with no entry shows a blank status.
      DeliveryStatus goodsInfo = goodsInfoMap.get(tradeGoods.f_id);
      if (goodsInfo == null)
        return ""; // NO-NLS

      return goodsInfo.getStatusText();
    }
  };

  /**
   * The permission check comes before the row-kind check, so without COST permission every row,
   * subtotal rows included, shows ◆◆◆.
   */
  private Column costColumn = new RightAlignedColumn("原価(別)", "1,000,000。00") { // NO-NLS

        @Override
        protected String getCellText(int row) {
          // 閲覧権限がないならば何もわからないようにする
          if (!Permission.hasPermission(Permission.COST))
            return "◆◆◆";

          // 商品行でないならば何もない
          Line<?> item = tradeModel.getLine(row);
          if (item instanceof GoodsLine) {
            // 商品明細取得
            CustomerTradeGoods tgGoods = (CustomerTradeGoods) item.getValue();
            return tgGoods.ctg_cost_price.toString();
          }

          return ""; // NO-NLS
        }
      };

  /**
   * Per-unit real price, shown with no permission check, unlike cost.
   */
  private Column realPriceColumn = new RightAlignedColumn("実態(込)", "1,000,000。00") { // NO-NLS

        @Override
        protected String getCellText(int row) {

          // 商品行でないならば何もない
          Line<?> item = tradeModel.getLine(row);
          if (item instanceof GoodsLine) {
            // 商品明細取得
            CustomerTradeGoods tgGoods = (CustomerTradeGoods) item.getValue();
            return tgGoods.ctg_real_price.toString();
          }

          return ""; // NO-NLS
        }
      };

  /**
   * Here the row kind is checked before permission, so subtotal rows show ---- even without
   * GROSS_PROFIT permission, while goods rows are masked.
   */
  private Column grossProfitColumn = new RightAlignedColumn("粗利", "1,000,000。00") { // NO-NLS
        @Override
        protected String getCellText(int row) {
          // 商品明細でないならば何もなし
          if (!isGoodsRow(row))
            return "----"; // NO-NLS

          // 閲覧権限がないならば何もわからないようにする
          if (!Permission.hasPermission(Permission.GROSS_PROFIT))
            return "◆◆◆";

          // 商品明細取得
          CustomerTradeGoods tgGoods = goodsAt(row);

          // 粗利
          return tgGoods.ctg_gross_profit.toString();
        }
      };

  /**
   * The rate is rounded to a whole number, so 23.6 is shown as 24%.
   */
  private Column grossProfitRateColumn = new RightAlignedColumn("粗利率", "粗利率*") { // NO-NLS
        @Override
        protected String getCellText(int row) {

          // 商品明細でないならば何もなし
          if (!isGoodsRow(row))
            return "----"; // NO-NLS

          // 閲覧権限がないならば何もわからないようにする
          if (!Permission.hasPermission(Permission.GROSS_PROFIT))
            return "◆◆◆";

          // 商品明細取得
          CustomerTradeGoods tgGoods = goodsAt(row);

          // 粗利率
          return Math.round(tgGoods.ctg_gross_profit_rate) + "%";
        }
      };

  /**
   * Real price times quantity, so a price of 150 with quantity 4 shows 600; subtotal rows stay
   * blank.
   */
  private Column realPriceTotalColumn = new RightAlignedColumn("実態合計", "1234567890。00") { // NO-NLS

        @Override
        protected String getCellText(int row) {

          // 商品行でないならば何もない
          Line<?> item = tradeModel.getLine(row);
          if (item instanceof GoodsLine) {
            // 商品明細取得
            CustomerTradeGoods tgGoods = (CustomerTradeGoods) item.getValue();
            return tgGoods.ctg_real_price.multiply(tgGoods.ctg_quantity).toString();
          }

          return ""; // NO-NLS
        }
      };

  // 以下はダイアログ

  public static class CustTradeDialog extends SizedDialog {

    protected CustTradePanel panel;

    /**
     * Places the panel above a right-aligned close button whose handler is the close method named
     * in the button.
     */
    public CustTradeDialog(Control parentControl) {
      super(parentControl, "顧客取引表示", ModalType.PRIMARY_MODAL, true);
      panel = new CustTradePanel();
      new Binder().bind(content, this,
          new VerticalAttachments(null, panel.getPanelItem(), new RightAligned(new UDButton(null, "閉じる", "close"))));
    }

    /**
     * The panel is attached to the session and shell before setTradeModel, which reads stores from
     * the session; applyValue runs last.
     */
    public void show(Session session, SaleModel tradeModel) {
      panel.attach(session, getShell());
      panel.setTradeModel(tradeModel);
      applyValue(session);
    }

    /**
     * Handler for the 閉じる button; closes the dialog.
     */
    public void close(SelectionEvent se) {
      close();
    }
  }
}
