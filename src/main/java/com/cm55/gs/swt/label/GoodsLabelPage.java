/*
 * Prints goods labels. Each record ID becomes a GoodsLabelInfo that loads the goods record and
 * precomputes the name, a code-and-selling-price line, the display price, the discount text and
 * the barcode. drawLabel lays these out top to bottom on a label 33 wide. The inner class reads
 * session and janCodeGenerator from the enclosing printer, so infos are built through loadInfo on
 * a constructed page.
 */
package com.cm55.gs.swt.label;

import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.label.LabelOutput;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.label.labeleditor.GoodsLabelSource;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 品番ラベル印刷ページ
 */
public class GoodsLabelPage extends LabelPrinter<GoodsLabelPage.GoodsLabelInfo> {

  private static final Logger logger = LogFactory2.getLogger(GoodsLabelPage.class);

  /** コンストラクタ */
  public GoodsLabelPage(Session session) {
    super(session, LabelOutput.Goods.class);
    this.labelSource = new GoodsLabelSource(session);
  }

  @Override protected String getJobName() { return "商品"; }
  
  /**
   * 品番のIDを指定して、ラベル情報を読み込み
   */
  @Override
  public GoodsLabelInfo loadInfo(Long id) {
    return new GoodsLabelInfo(id);
  }

  /**
   * ラベル情報
   */
  public class GoodsLabelInfo extends LabelItem {

    private Goods goods;
    
    private String goodsName;
    private String codeAndSelling;
    private String barcode;
    private String displayPriceText;
    private String discountPriceText;

    /**
     * 指定された品番IDから新しいインスタンスを生成
     */
    private GoodsLabelInfo(Long goodsRecordId) {
      super(goodsRecordId);
      Goods.GoodsStore goodsStore = session.getStore(Goods.class);
      goods = goodsStore.getById(goodsRecordId);
      goodsName = goods.getFullName();
      
      // JANが無い場合はインストアコードを生成する
      barcode = goods.getJanString();
      // Goods without a JAN get an in-store code made from gds_code with the goods setting of
      // janCodeGenerator, so the label always has something to encode.
      if (barcode.equals("")) {
        InstoreJan.Setting setting = GoodsLabelPage.this.janCodeGenerator.getGoodsSetting();
        barcode = setting.makeJan(goods.gds_code); 
      }
      
      // The line starts as the goods code plus a hyphen, and the selling price is appended only
      // when it is set. For example, code 1234 with a price whose string form is 980 gives
      // "1234-980", and with no price it gives "1234-".
      codeAndSelling = goods.gds_code + "-";
      
      PriceSlot.PriceSlotDao priceSlotStore = session.getStore(PriceSlot.class);
      GsPrice salesPrice = priceSlotStore.priceOfKind(goods, PriceSlot.PriceKind.Selling, new EDate()).getPrice();
      if (salesPrice.isSet())
        codeAndSelling = codeAndSelling + salesPrice;

      GsPrice displayPrice = priceSlotStore.priceOfKind(goods, PriceSlot.PriceKind.Display, new EDate()).getPrice();
      // Unset prices become empty strings, so getExtraLines and drawLabel never see null in these
      // fields.
      if (displayPrice.isSet()) displayPriceText = "\\" + displayPrice.toString(); else displayPriceText = "";
      
      GsPrice discountValue = priceSlotStore.priceOfKind(goods, PriceSlot.PriceKind.Discount, new EDate()).getPrice();
      if (discountValue.isSet()) discountPriceText = janCodeGenerator.getDiscountFormat().format(discountValue);
      else discountPriceText = "";
    }

    /**
     * ラベル表示用追加文字列を得る
     */
    @Override
    public String[] getExtraLines() {
      // The grid order is name, code-and-price, display price and barcode; the discount text is
      // printed on the label but not listed here.
      return new String[] {goodsName, codeAndSelling, displayPriceText, barcode};
    }
  }

  @Override
  protected void drawLabel(GoodsLabelInfo goodsLabelInfo) {

    String barcode = goodsLabelInfo.barcode;
    String goodsName = goodsLabelInfo.goodsName;
    String codeAndSelling = goodsLabelInfo.codeAndSelling;
    // The prefix is added even when the display price text is empty.
    String displayPrice = "税込 " + goodsLabelInfo.displayPriceText;
    String discountPrice = goodsLabelInfo.discountPriceText;
    
    // ラベルの幅は33固定とする
    float width = 33;
    
    // 商品名（2行）
    setFont("ＭＳ 明朝", 2.0f);
    drawWrappedText(goodsName, 0, 0, width, 4.4f);
    
    setFont("ＭＳ ゴシック", 2.5f);
    drawWrappedText(codeAndSelling, 0, 4.5f, width, 2.7f);
    
    setFont("ＭＳ ゴシック", 3.3f);
    drawWrappedText(displayPrice, 0, 7.5f, width, 3.5f);
    
    // The barcode occupies vertical positions 11 to 19.5. A null result, meaning the bars did not
    // fit or were not drawn, is replaced by an error text, which then goes on the line at 20
    // together with the discount text.
    String barcodeText = drawBarcode(barcode, 0, 11, width, 8.5f);
    if (barcodeText == null) barcodeText = "JANコード不正";
    setFont("ＭＳ ゴシック", 2.4f);
    drawWrappedText(barcodeText + " " + discountPrice, 0, 20, width, 2.5f);
    
    
  }
}
