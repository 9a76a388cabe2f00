/*
 * Prints goods labels, either through a configured label design or by drawing each label directly
 * on the printer. The constructor sets up a label source whose beans wrap each GoodsItem, so a
 * design reads the non-PLU code, price and quantity strings from the item; the direct path passes
 * the same item to drawLabel. A GoodsItem finds its goods record through the shared session and
 * looks up today's selling price when it is built. The price must be set with setQuantity or
 * setPrice before the price string or the non-PLU code is read, because both use the stored price.
 */
package com.cm55.gs.swt.label;

import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.label.LabelBean;
import com.cm55.gs.db.label.LabelOutput;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.db.value.PriceValue;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.label.labeleditor.GoodsLabelSource;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

public class GoodsLabelPrinter extends LabelPrinter<GoodsLabelPrinter.GoodsItem> {

  private static final Logger logger = LogFactory2.getLogger(GoodsLabelPrinter.class);
  
  
  @Override
  protected String getJobName() {
    // The base class appends a fixed suffix to this to form the title of a device print job.
    return "商品";
  }
  
  /**
   * Built once per printer from the session's instore JAN settings; each GoodsItem uses it to turn
   * its goods code and price into a barcode string.
   */
  private InstoreJan.JanGenerator janGenerator;

  public GoodsLabelPrinter(Session session) {
    super(session, LabelOutput.Goods.class);
    
    // This anonymous source overrides only bean creation, so each bean on the design path carries
    // the GoodsItem that was passed as data.
    this.labelSource = new GoodsLabelSource(session) {
      
      @Override
      protected LabelBean createBean(Session session, Long id, Object data) {
        if (logger.isTraceEnabled())
          logger.trace("getGoodsLabelBean");
        return new GoodsLabelBean(session, id, data);
      }
    };
    this.janGenerator = InstoreJan.forSession(session).createGenerator();
  }

  private class GoodsLabelBean extends LabelBean {

    GoodsItem goodsItem;
    
    private GoodsLabelBean(Session session, Long id, Object data) {
      super(session, id, data);
      // The base class passes the print item itself as data, so the cast expects a GoodsItem.
      this.goodsItem = (GoodsItem) data;

    }

    @Override
    public String getNonpluCode() {
      if (logger.isTraceEnabled())
        logger.trace("getNonpluCode " + goodsItem);
      
      String v = goodsItem.getNonpluCode();
      // A null code becomes an empty string, so the design always receives a string.
      if (v == null) v= "";
      return v;
    }

    @Override
    public String getNonpluPriceStr() {
      if (logger.isTraceEnabled())
        logger.trace("getNonpluPriceStr " + goodsItem);

      return goodsItem.getPriceStr();
    }

    @Override
    public String getNonpluQuantityStr() {
      if (logger.isTraceEnabled())
        logger.trace("getNonpluQuantityStr " + goodsItem);

      return goodsItem.getQuantityStr();
    }

  }
  
  /**
   * IDからラベルを呼び出す
   *
   * @return ラベル内容, 無ければnull
   */
  @Override
  public GoodsItem loadInfo(Long id) {
    return null;
  }

  /**
   * ラベルを描画する
   */
  @Override
  protected void drawLabel(GoodsItem info) {
    // 最大幅
    float width = 33;

    // 商品名
    setFont(FONT_MINCHO, 2);
    // Layout in millimetres on a 33 mm wide label: the name band runs from 0 to 4.4, code and
    // quantity from 4.5 to 7.2, price from 7.5 to 11.0, the barcode from 11 to 19.5, and the
    // barcode text starts at 20.
    drawWrappedText(info.getGoodsName(), 0, 0, width, 4.4f);

    // 商品コード
    String text = info.getCodeQuantityText();
    setFont(FONT_GOTHIC, 2.5f);
    drawWrappedText(text, 0, 4.5f, width, 2.7f);

    // 金額
    setFont(FONT_GOTHIC, 3.3f);
    drawWrappedText("税込 " + info.getPriceStr(), 0, 7.5f, width, 3.5f);

    // バーコード
    String result = drawBarcode(info.getNonpluCode(), 0, 11f, width, 8.5f);
    // drawBarcode returns null when drawing fails, so the text line shows an error message instead
    // of the code.
    if (result == null)
      result = "JANコード不正";

    // バーコード内容
    setFont(FONT_GOTHIC, 2.4f);
    drawWrappedText(result, 0, 20, width, 2.5f);
  }


  /**
   * ラベルの印刷対象となる商品のアイテム。
   */
  public class GoodsItem extends LabelItem {

    private PriceValue sellingPrice;
    private GsQuantity quantity;
    private GsMoney price;
    
    public GoodsItem(Long recordId) {
      super(recordId);
      
      copies = 1;
      
    
      PriceSlot.PriceSlotDao priceStore = session.getStore(PriceSlot.class);     
      // Uses the selling price in effect today; a zero price is treated as no price at all,
      // leaving sellingPrice null.
      sellingPrice = priceStore.priceOfKind(getGoods(), PriceSlot.PriceKind.Selling, new EDate());
      if (sellingPrice != null && sellingPrice.getPrice().isZero())
        sellingPrice = null;
    }
    
    public Goods getGoods() {
      // Resolved from the session on every call rather than kept in a field.
      return (Goods) session.getRecord(recordId);
    }

    public void setCopies(int copies) {
      this.copies = copies;
    }

    public int getGoodsCode() {
      return getGoods().gds_code;
    }

    public String getGoodsName() {
      return getGoods().getFullName();
    }

    public String getCodeQuantityText() {
      if (quantity == null) {
        return getGoods().gds_code + "";
      } else {
        // For example, code 1234 with quantity 2 and unit price 150 gives "1234 2 @ 150", with the
        // exact format coming from each value's toString.
        return getGoods().gds_code + " " + quantity + " @ " + sellingPrice.getPrice();
      }
    }

    public String getNonpluCode() {
      // Encodes the stored total price, not the unit price.
      return janGenerator.generate(getGoods().gds_code, price.longValue());
    }

    public PriceValue getUnitPrice() {
      return sellingPrice;
    }

    public GsQuantity getQuantity() {
      return quantity;
    }
    
    public String getQuantityStr() {
      if (quantity == null) return "";
      return quantity.toString();
    }

    public String getPriceStr() {
      return price.toString();
    }

    @Override
    public String[] getExtraLines() {
      return new String[] { };
    }


    public void setQuantity(GsQuantity quantity) {
      this.quantity = quantity;      
      // Keeps the total price in step with the quantity; a later setPrice overrides it.
      this.price = calcPrice(quantity);
    }


    public GsMoney calcPrice(GsQuantity quantity) {
      // Multiplies the unit price by the quantity and converts the result to money, so 150 × 2
      // gives 300; sellingPrice must not be null here.
      return sellingPrice.getPrice().multiply(quantity).toMoney();
    }

    public void setPrice(GsMoney price) {
      this.price = price;
    }

    
  }
}
