/*
 * Builds a 40-character string for a two-row, 20-column display and writes it to the OutputDevice
 * in one output call. The first 20 characters are the upper row and the last 20 the lower. Each
 * show method puts its own text in the upper row and, through formatPayment, the amount due or the
 * change in the lower row. Rows are padded with spaces taken from BLANK_LINE, and text that cannot
 * fit is cut or replaced by ERROR_TEXT, which is itself 20 characters. setCursor, showDigits and
 * showNumber write nothing.
 */
package com.cm55.gs.dev.cd.dmd;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.dev.cd.CustomerDisplay;
import com.cm55.util.japanese.HankakuConverter;
import com.cm55.util.japanese.ZenkakuConverter;

/**
 * ＤＭ－Ｄ ２０文字×２行 表示器へ
 * のテキストをフォーマットするためのクラス
 */
public class ReceiptFormatter implements CustomerDisplay {

  /**
   * 用いるデバイス
   */
  protected OutputDevice device;

  /**
   * デバイスを指定して構築する
   */
  public ReceiptFormatter(OutputDevice intf) {
    assert intf != null;
    device = intf;
  }

  @Override
  public void close() {
    device.close();
  }

  /**
   * 合計金額を表示する。
   * 上段は空白、下段はお支払い額。
   */
  @Override
  public void showTotal(GsMoney payPrice) {
    // The upper row is left all spaces.
    device.output(BLANK_LINE + formatPayment(payPrice));
  }

  /**
   * 商品を表示する。
   * 上段は商品の読みと（数量が１以外なら数量と）価格、下段はお支払い額。
   *
   * @param payPrice 支払価格
   * @param goods 商品
   * @param quantity 数量
   * @param price 価格
   */
  @Override
  public void showItem(GsMoney payPrice, Goods goods, GsQuantity quantity, GsPrice price) {

    String line2part2 = " " + price.toString();
    // The quantity is shown only when its absolute value is not one, so a quantity of -1 also
    // shows just the price.
    if (!quantity.abs().isEqual(GsQuantity.ONE)) {
      line2part2 = " " + quantity.toString() + "ｹ" + line2part2;
    }

    // The reading is converted before padding, so its length after conversion is what is counted
    // against 20 columns.
    device.output( 
        formatLeftRight(toHankaku(goods.gds_yomi), line2part2)
        + formatPayment(payPrice) 
        );
  }

  /**
   * 削除を表示する。
   * 上段は削除金額、下段はお支払い額。
   *
   * @param payPrice 支払価格
   * @param change 削除金額
   */
  @Override
  public void showChange(GsMoney payPrice, GsPrice change) {
    // The deleted amount is negated before display.
    device.output( formatTitlePrice("ｻｸｼﾞｮ", change.negate()) + formatPayment(payPrice) );
  }

  /**
   * 支払の表示。
   * 上段は名称の読みと金額、下段はお支払い額。
   *
   * @param payPrice 支払価格
   * @param shiharaiMei 名称
   * @param shiharaiMei2 名称の読み
   * @param shiharai_yen 金額
   */
  @Override
  public void showPayment(GsMoney payPrice, String shiharaiMei, String shiharaiMei2, GsPrice shiharai_yen) {
    device.output(
        formatTitlePrice(toHankaku(shiharaiMei2), shiharai_yen)
        + formatPayment(payPrice) 
        );
  }

  @Override
  public void showQuantity(GsMoney payPrice, int quantityDiscount, GsPrice quantityDiscount_yen) {
    // A zero percentage shows "ﾅｼ" and ignores the amount. Otherwise the percentage is added to
    // the title and the amount is negated.
    String line1_shiharaiMei = quantityDiscount == 0
        ? formatLeftRight("ﾜﾘﾋﾞｷ", "ﾅｼ")
        : formatTitlePrice("ﾜﾘﾋﾞｷ " + quantityDiscount + "%", quantityDiscount_yen.negate());
    device.output(line1_shiharaiMei + formatPayment(payPrice));    
  }

  @Override
  public void showSubtotal(GsMoney payPrice, GsPrice subtotal_yen) {
    String line1_shiharaiMei = subtotal_yen.isZero()
        ? formatLeftRight("ﾈﾋﾞｷ", "ﾅｼ")
        : formatTitlePrice("ﾈﾋﾞｷ", subtotal_yen.negate());

    device.output(line1_shiharaiMei + formatPayment(payPrice));     
  }

  @Override
  public void setCursor(int payPrice, int shouhinkenPrice) {
  }

  @Override
  public void showDigits(int payPrice, int azukari, int oturi) {
  }

  @Override
  public void showNumber(int payPrice, int genkin, int zankin) {
  }

  /**
   * 表示クリア
   */
  @Override
  public void clear() {
    device.output(BLANK_LINE + BLANK_LINE);
  }

  /**
   * 指定桁から右詰めで名称、値段を表示する文字列を生成する
   * 名称が領域をあぶれた場合は省略
   * 値段が領域をあぶれた場合は、下位桁を出力
   *
   * @param left 左に表示する名称
   * @param value 右に表示する値段
   */
  private String formatTitlePrice(String left, GsPrice value) {

    int left_len = left.length();

    // 値段部分に表示する文字列をつくる
    String valuestr = value.toString();
    int value_len = valuestr.length();

    // 名前と値段を足して20文を超えたら、値段を優先で桁抜け
    if (left_len + value_len > LINE_WIDTH) {
      try {
        return fitToWidth(valuestr);
      } catch (StringIndexOutOfBoundsException ex) {
        return ERROR_TEXT;
      }
    }

    // 値段左の余白部分を作成
    String margin = BLANK_LINE.substring(0, LINE_WIDTH - left_len - value_len);
    try {
      return left + margin + valuestr;
    } catch (StringIndexOutOfBoundsException ex) {
      return ERROR_TEXT;
    }
  }

  private String formatPayment(GsMoney value) {
    // A negative balance is shown as change, with the sign removed. A zero balance shows "ﾅｼ"
    // instead of an amount.
    if (value.isNegative()) {
      return formatLeftRight("ｵﾂﾘ", " \\" + value.negate().toString());
    } else if (value.isZero()) {
      return formatLeftRight("ｵｼﾊﾗｲ", " ﾅｼ");
    } else {
      return formatLeftRight("ｵｼﾊﾗｲ", " \\" + value.toString());
    }
  }
  /**
   * 指定桁から右詰めで名称、値段を表示する文字列を生成する
   * 名称が領域をあぶれた場合は左端を出力
   * 値段が領域をあぶれた場合はエラー
   *
   * @param left 左に表示する名称
   * @param right 右に表示する値段
   */
  private String formatLeftRight(String left, String right) {

    int left_len = left.length();
    int right_len = right.length();

    // 名前と値段を足して20文を超えたら、値段を優先で桁抜け
    if (left_len + right_len > LINE_WIDTH) {
      try {
        return left.substring(0, LINE_WIDTH - right_len) + right;
      } catch (StringIndexOutOfBoundsException ex) {
        return ERROR_TEXT;
      }
    }

    // 右左の空白部分を作成
    String margin = BLANK_LINE.substring(0, LINE_WIDTH - left_len - right_len);
    try {
      return left + margin + right;
    } catch (StringIndexOutOfBoundsException ex) {
      return ERROR_TEXT;
    }
  }

  /**
   * 横幅に厳密にあわせる
   */
  private String fitToWidth(String s) {
    int len = s.length();
    // Short text is padded on the left, long text keeps only its last 20 characters, and exactly
    // 20 is returned unchanged.
    if (len < LINE_WIDTH) {
      s = BLANK_LINE.substring(0, LINE_WIDTH - len) + s;
    } else if (len > LINE_WIDTH) {
      int t = len - LINE_WIDTH;
      s = s.substring(t, t + LINE_WIDTH);
    }
    return s;
  }

  private final static int LINE_WIDTH = 20;

  private final static String ERROR_TEXT = "***** ｵｰﾊﾞｰﾌﾛｰ *****";      

  private final static String BLANK_LINE = "                    ";


  public String toHankaku(String zenkaku) {
    // ZenkakuConverter runs first and HankakuConverter second, and the formatters count columns on
    // the result.
    return HankakuConverter.convert(ZenkakuConverter.convert(zenkaku));
  }
}
