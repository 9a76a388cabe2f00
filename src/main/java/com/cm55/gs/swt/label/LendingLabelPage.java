/*
 * Prints labels for lent items. Each lending record ID becomes a LendingLabelInfo holding the
 * LendIndiv record and its goods. drawLabel puts on a label 33 wide the goods name, a fixed
 * lending marker, the company name, a barcode built from the record's ldi_code, and that code as
 * text. The lending in-store JAN setting and the company data are read once per page and shared by
 * all its infos.
 */
package com.cm55.gs.swt.label;

import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.label.LabelOutput;
import com.cm55.gs.db.lend.LendIndiv;
import com.cm55.gs.db.misc.CompanyData;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.label.labeleditor.LabelDataProvider;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.List;

/**
 * 貸出品ラベルページ
 * 
 */
public class LendingLabelPage extends LabelPrinter<LendingLabelPage.LendingLabelInfo> {

  private static final Logger logger = LogFactory2.getLogger(LendingLabelPage.class);

  /**
   * This initializer runs after the LabelPrinter constructor returns, so it reads janCodeGenerator
   * as that constructor left it.
   */
  private InstoreJan.Setting janCodes = janCodeGenerator.getLendingSetting();

  /** 会社情報 */
  private CompanyData companyData;

  /**
   * コンストラクタ
   */
  public LendingLabelPage(Session session) {
    super(session, LabelOutput.Lending.class);
    this.companyData = CompanyData.load(session);
    this.labelSource = new LabelDataProvider(session);
  }

  @Override protected String getJobName() { return "貸出品"; }
  
  @Override
  public String printInfos(List<LendingLabelInfo> infos) {
    // Printing is refused with a message, before any label is drawn, when the lending JAN setting
    // is not valid.
    if (!janCodes.isValid())
      return "貸出品用インストアＪＡＮ設定がありません";
    return super.printInfos(infos);
  }

  /**
   * 貸出記録のIDを指定して、ラベル情報を読み込み
   */
  @Override
  public LendingLabelInfo loadInfo(Long id) {
    return new LendingLabelInfo(id);
  }

  /**
   * ラベル情報
   */
  public class LendingLabelInfo extends LabelItem {

    /** 貸出記録 */
    private LendIndiv lendingRecord;

    /** 関連する品番 */
    private Goods goods;

    /**
     * 指定された貸出記録IDから新しいインスタンスを生成
     */
    private LendingLabelInfo(Long lendingRecordId) {
      super(lendingRecordId);
      // The ID is loaded as a generic record and cast, so an ID of another record type fails here
      // with ClassCastException.
      lendingRecord = (LendIndiv) session.loadRecord(lendingRecordId);
      goods = lendingRecord.getGoods();
    }

    /**
     * 品番名を得る
     */
    public String getGoodsName() {
      return goods.getFullName();
    }

    /**
     * 内部コードを得る
     */
    public int getCode() {
      return lendingRecord.ldi_code;
    }

    /**
     * ＪＡＮコードを得る
     */
    public String getJanCode() {
      // The JAN is derived on each call from ldi_code through the lending setting; it is not
      // stored.
      return janCodes.makeJan(getCode());
    }

    /**
     * オーナー名を得る
     */
    public String getOwnerName() {
      return companyData.name;
    }

    /**
     * ラベル表示用追加文字列を得る
     */
    @Override
    public String[] getExtraLines() {
      // Grid order: goods name, internal code as text, JAN and owner name.
      return new String[] {
          goods.getFullName(), getCode() + "", getJanCode(),
          getOwnerName()};
    }
  }

  @Override
  protected void drawLabel(LendingLabelInfo item) {
    
    String name = item.getGoodsName();
    int code = item.getCode();
    String barcode = item.getJanCode();
    String ownerName = item.getOwnerName();
    
    // ラベルの幅は33固定とする
    float width = 33;
    
    // 商品名（2行）
    setFont("ＭＳ 明朝", 2.0f);
    drawWrappedText(name, 0, 0, width, 4.4f);
    
    setFont("ＭＳ ゴシック", 2.5f);
    drawWrappedText("[[貸出品]]", 0, 4.5f, width, 2.7f);
    
    setFont("ＭＳ ゴシック", 3.3f);
    // This line starts at 7.0, while the price line on the goods label starts at 7.5.
    drawWrappedText(ownerName, 0, 7.0f, width, 3.5f);
    
    String barcodeText = drawBarcode(barcode, 0, 11, width, 8.5f);
    if (barcodeText == null) barcodeText = "JANコード不正";
    setFont("ＭＳ ゴシック", 2.4f);
    // Below the bars, the barcode text or the error text is followed by the numeric internal code.
    drawWrappedText(barcodeText + " " + code, 0, 20, width, 2.5f);
  }

}
