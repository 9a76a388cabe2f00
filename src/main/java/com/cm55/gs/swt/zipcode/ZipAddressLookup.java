/*
 * Turns a user-entered postal code into an address for a form. Non-digit characters are dropped,
 * the rest is passed through HankakuConverter and must then be seven characters long. ZipCodeList
 * is then queried for candidate addresses under a wait cursor, and a list dialog lets the user
 * choose when there is more than one. The chosen string is split at '|' into the address with '/'
 * removed and the text after it, which ZipCodeListWindow's office import fills with the office
 * name.
 */
package com.cm55.gs.swt.zipcode;

import com.cm55.gs.db.zip.ZipCodeList;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.ListSelectDialog;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.WaitCursor;
import com.cm55.util.japanese.HankakuConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.TextUtil;

import org.eclipse.swt.widgets.Control;

public class ZipAddressLookup {

  /** アドレス参照に失敗 */
  public static class LookupException extends Exception {
    private LookupException(String message) {
      super(message);
    }
  }

  private static final Logger log = LogFactory2.getLogger(ZipAddressLookup.class);

  /**
   * 指定された郵便番号から住所を得る。候補が複数あれば選択させる。
   * 
   * @param control
   * @param session
   * @param zipCode
   * 
   *        戻り値は
   *        index[0]=住所（'/'を除いたもの）
   *        index[1]='|'以降の部分（無ければ空文字）
   *        桁数が違う場合や選択が取り消された場合はnull
   */
  public static String[] resolveAddress(Control control, Session session, String zipCode)
      throws LookupException {

    StringBuilder buf = new StringBuilder();
    // Character.isDigit also accepts non-ASCII Unicode digits, such as full-width ones, so they
    // survive this filter and reach the converter.
    for (char c : zipCode.toCharArray()) {
      if (Character.isDigit(c))
        buf.append(c);
    }
    zipCode = HankakuConverter.convert(buf.toString());
    // A wrong length shows a notice and returns null instead of throwing, so callers handle it the
    // same way as a cancelled selection.
    if (zipCode.length() != 7) {
      SwtUtils.showNotice(control, "郵便番号の桁数が違います");
      return null;
    }

    // 住所の候補を得る。複数になることもある。
    String[] addresses = null;
    WaitCursor cursor = new WaitCursor(control.getShell());
    try {
      // Both a null result and any exception, including a parse failure, are rethrown as
      // LookupException carrying a message.
      addresses = ZipCodeList.findAddresses(session, Integer.parseInt(zipCode));
      if (addresses == null) {
        throw new LookupException("見つかりません");
      }
    } catch (Exception ex) {
      throw new LookupException(ex.getMessage());
    } finally {
      cursor.dispose();
    }

    /*
     * 候補が複数あれば選択させる
     */
    String theAddress = addresses[0];
    if (addresses.length > 1) {
      // A negative index means the dialog was cancelled.
      int index = new ListSelectDialog(control, "住所選択", addresses).open();
      if (index < 0)
        return null;
      theAddress = addresses[index];
    }

    // この時点で住所文字列が一つ決まった。

    if (log.isTraceEnabled())
      log.trace("theAddress:" + theAddress);

    /*
     * 住所文字列を'|'で区切られた部分に分割する
     */
    String[] result = theAddress.split("\\|");

    if (log.isTraceEnabled()) {
      for (String r : result) {
        log.trace(" " + r);
      }
    }

    /*
     * [0]は住所、[1]は'|'以降の部分
     * [0]の住所文字列において、 '/'は削除する。
     */

    result[0] = TextUtil.removeChar(result[0], '/');
    // A string without '|', or with nothing after it, splits into one element. It is widened to
    // two so index 1 can always be read; for example "A/B/C" gives ["ABC", ""].
    if (result.length == 1) {
      String[] nResult = new String[2];
      System.arraycopy(result, 0, nResult, 0, 1);
      nResult[1] = "";
      result = nResult;
    }

    return result;
  }
}
