/*
 * Holds the in-store JAN rules and turns codes into 13-digit JANs and back. Each rule keeps a
 * digit prefix. encode pads the code to fill 12 digits and appends a check digit, while decode
 * checks length, digits, prefix and check digit before reading the code. The NON-PLU rule splits
 * the body into a code part and a price part, and the generator classes pick a rule and turn a
 * null result into an empty string.
 */
package com.cm55.gs.db.config;

import com.cm55.gs.db.Preference;
import com.cm55.gs.orm.Session;
import com.cm55.util.Bean;
import com.cm55.util.JanCodeChecker;

import java.io.Serializable;

/**
 * インストアJANコードの設定。Preferenceに格納される。
 * <p>
 * 商品・顧客・領収証(取引)・貸出・レター用のコードは、先頭の数字(プリフィクス)に続けて
 * コードを0詰めし、最後にチェックディジットを付けた13桁。
 * NON-PLUのコードは、先頭の数字、商品コード(指定桁数)、価格(残りの桁数)、チェックディジットの13桁。
 */
@Bean
public class InstoreJan implements Serializable {

  private static final long serialVersionUID = 1L;

  /** JANコードのチェックディジットを除いた桁数 */
  public static final int BODY_DIGITS = 12;

  /**
   * Goods, customer, receipt and lending all use the plain prefix rule; letters and NON-PLU have
   * their own subclasses.
   */
  private PrefixRule goodsRule = new PrefixRule();
  private NonPluRule nonpluRule = new NonPluRule();
  private PrefixRule customerRule = new PrefixRule();
  private LetterRule letterRule = new LetterRule();
  private PrefixRule receiptRule = new PrefixRule();
  private PrefixRule lendingRule = new PrefixRule();

  /** 顧客ラベルに顧客情報を印字するか */
  public boolean showCustomerInfo;

  /** セッションの設定を得る */
  public static InstoreJan load(Session session) {
    return Preference.getPreference(session, InstoreJan.class, true);
  }
  public static InstoreJan get(Session session) { return load(session); }
  public static InstoreJan getInstance(Session session) { return load(session); }
  public static InstoreJan forSession(Session session) { return load(session); }

  public PrefixRule getGoodsRule() { return goodsRule; }
  public NonPluRule getNonPluRule() { return nonpluRule; }
  public PrefixRule getCustomerRule() { return customerRule; }
  public LetterRule getLetterRule() { return letterRule; }
  public PrefixRule getReceiptRule() { return receiptRule; }
  public PrefixRule getLendingRule() { return lendingRule; }

  /** 商品のインストアコード */
  public Setting getGoodsSetting() { return goodsRule; }
  public Format getGoodsFormat() { return goodsRule; }
  public Format getGoodsIndex() { return goodsRule; }

  /** 価格入りの商品コード(NON-PLU) */
  public Config getConfig() { return nonpluRule; }
  public Format getAltGoodsFormat() { return nonpluRule; }

  /** 顧客のインストアコード */
  public Setting getCustomerInstoreJan() { return customerRule; }
  public Setting getCustomerJan() { return customerRule; }
  public Format getCustomerIndex() { return customerRule; }

  /** 取引(領収証)のインストアコード */
  public Format getTradeFormat() { return receiptRule; }

  /** 貸出のインストアコード */
  public Setting getLendingSetting() { return lendingRule; }

  /** 商品コードからインストアJANを得る */
  public Cache getCache() { return new Cache(goodsRule); }

  /**
   * The returned generator makes customer JANs through the inherited generate(Integer) and goods
   * labels through generate(int, long).
   */
  public JanGenerator createGenerator() { return new JanGenerator(this); }

  /** 値引額の表示 */
  public DiscountFormat getDiscountFormat() { return new DiscountFormat(); }

  /** チェックディジットを付ける */
  static String withCheckDigit(String body) {
    return body + JanCodeChecker.computeCheckDigit(body);
  }

  /**
   * Pads on the left with zeros; e.g. pad(42, 5) gives "00042" and pad(123456, 5) gives null. A
   * negative value would keep its minus sign, so callers reject negatives first.
   */
  static String pad(long value, int digits) {
    String s = Long.toString(value);
    if (s.length() > digits) return null;
    StringBuilder b = new StringBuilder();
    for (int i = s.length(); i < digits; i++) b.append('0');
    return b.append(s).toString();
  }

  static boolean isDigits(String s) {
    if (s == null) return false;
    // The empty string passes, which is what lets set("") clear the prefix.
    for (int i = 0; i < s.length(); i++) if (s.charAt(i) < '0' || s.charAt(i) > '9') return false;
    return true;
  }

  /**
   * プリフィクスとコードによるJANコードの形式。
   */
  public static class Format implements Serializable {
    private static final long serialVersionUID = 1L;

    protected String prefix = "";

    public String get() { return prefix; }

    /** プリフィクスを設定する。数字1～4桁か空でなければfalse */
    public boolean set(String value) {
      // Null is read as empty, and spaces are trimmed. e.g. " 49 " stores "49", while "12345" or
      // "4a" returns false and leaves the prefix unchanged. "" clears the prefix, so isValid turns
      // false.
      value = value == null ? "" : value.trim();
      if (!isDigits(value) || value.length() > 4) return false;
      prefix = value;
      return true;
    }

    public boolean isValid() { return prefix.length() > 0; }

    /** コードの桁数 */
    protected int codeDigits() { return BODY_DIGITS - prefix.length(); }

    /** コードからJANを作る。設定が無いか、コードが桁数を超えればnull */
    public String encode(long code) {
      if (!isValid() || code < 0) return null;
      // e.g. prefix "2" and code 42 give the body "200000000042" plus its check digit. A code
      // longer than the space left makes pad return null.
      String body = pad(code, codeDigits());
      if (body == null) return null;
      return withCheckDigit(prefix + body);
    }

    /** JANからコードを得る。この形式でなければnull */
    public Integer decode(String jan) {
      if (!isValid() || jan == null || jan.length() != BODY_DIGITS + 1 || !isDigits(jan)) return null;
      if (!jan.startsWith(prefix) || !JanCodeChecker.isValid(jan)) return null;
      // The code is the digits after the prefix and before the check digit. With up to 11 code
      // digits the value can exceed int, which yields null.
      long code = Long.parseLong(jan.substring(prefix.length(), prefix.length() + codeDigits()));
      return code > Integer.MAX_VALUE ? null : Integer.valueOf((int) code);
    }

    public String makeJan(long code) { return encode(code); }
    public String generate(long code) { return encode(code); }
    public Integer parseCode(String jan) { return decode(jan); }
    public Integer find(String jan) { return decode(jan); }
  }

  /** プリフィクスによる設定 */
  public static class Setting extends Format {
    private static final long serialVersionUID = 1L;
  }

  public static class PrefixRule extends Setting {
    private static final long serialVersionUID = 1L;
  }

  /** レター用の設定。対応の説明を表示できる */
  public static class LetterRule extends Setting {
    private static final long serialVersionUID = 1L;

    /** 例：コード1のJAN */
    public String getMapping() {
      // Empty when no prefix is set; e.g. prefix "3" shows 1 padded to 11 code digits, followed by
      // its check digit.
      if (!isValid()) return "";
      return "1 → " + encode(1);
    }
  }

  /**
   * NON-PLU（価格入り）の形式。先頭の数字、商品コード(digits桁)、価格(残りの桁)。
   */
  public static class Config extends Format {
    private static final long serialVersionUID = 1L;

    /**
     * The number of code digits; the price takes what the prefix and code leave, e.g. prefix "2"
     * with 4 digits leaves 7.
     */
    protected int digits = 4;

    public int getCodeDigits() { return digits; }

    public int getPriceDigits() { return BODY_DIGITS - prefix.length() - digits; }

    @Override
    public boolean isValid() { return super.isValid() && digits > 0 && getPriceDigits() > 0; }

    /**
     * Overriding this makes the inherited decode read only the code part, so decode returns the
     * goods code and ignores the price.
     */
    @Override
    protected int codeDigits() { return digits; }

    /** 商品コードと価格からJANを作る。桁数を超えればnull */
    public String encode(long code, long price) {
      if (!isValid() || code < 0 || price < 0) return null;
      String c = pad(code, digits), p = pad(price, getPriceDigits());
      if (c == null || p == null) return null;
      // e.g. prefix "2", 4 code digits, code 123 and price 980 give the body "201230000980" plus
      // the check digit.
      return withCheckDigit(prefix + c + p);
    }

    @Override
    public String encode(long code) { return encode(code, 0); }

    /** JANの価格部分。この形式でなければnull */
    public Integer decodePrice(String jan) {
      if (decode(jan) == null) return null;
      // decode has already checked length, digits, prefix and check digit. The price is read from
      // just after the code up to the check digit, e.g. "0000980" gives 980.
      return Integer.valueOf(jan.substring(prefix.length() + digits, BODY_DIGITS));
    }
  }

  public static class NonPluRule extends Config {
    private static final long serialVersionUID = 1L;

    public String getHead() { return prefix; }
    public boolean setHead(String value) { return set(value); }
    public int getDigits() { return digits; }

    /** 商品コードの桁数を設定する。価格の桁が残らなければfalse */
    public boolean setDigits(int value) {
      // Checked against the current prefix only. A longer prefix set later can leave no price
      // digits, and isValid then returns false.
      if (value <= 0 || BODY_DIGITS - prefix.length() - value <= 0) return false;
      digits = value;
      return true;
    }
  }

  /** 商品コードからインストアJANを得る。設定が無ければ空 */
  public static class Cache {
    private final Format format;
    Cache(Format format) { this.format = format; }
    public String toJanString(long code) {
      // An invalid rule, a negative code or a code too long for the rule all give an empty string.
      String s = format.encode(code);
      return s == null ? "" : s;
    }
  }

  /** 顧客コードからJANを作る */
  public static class Generator {
    protected final InstoreJan instoreJan;
    Generator(InstoreJan instoreJan) { this.instoreJan = instoreJan; }
    public String generate(Integer customerCode) {
      if (customerCode == null) return "";
      String s = instoreJan.customerRule.encode(customerCode);
      return s == null ? "" : s;
    }
  }

  /** 商品コードと価格から商品ラベルのJANを作る。NON-PLUの設定があれば価格入り */
  public static class JanGenerator extends Generator {
    JanGenerator(InstoreJan instoreJan) { super(instoreJan); }
    public String generate(int goodsCode, long price) {
      // A valid NON-PLU rule wins and carries the price; otherwise the goods rule is used and the
      // price is dropped.
      String s = instoreJan.nonpluRule.isValid()
          ? instoreJan.nonpluRule.encode(goodsCode, price) : instoreJan.goodsRule.encode(goodsCode);
      return s == null ? "" : s;
    }
  }

  /** 値引額の表示 */
  public static class DiscountFormat {
    public String format(Object value) {
      // String concatenation uses the value's toString, e.g. 50 gives "50円引".
      return value + "円引";
    }
  }
}
