package com.cm55.gs.report;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 帳票の各ページ上部に印字する文字列。
 * {@link #getHeaderLines()}は3つずつが一行の左・中央・右の文字列で、nullは空欄。
 * 文字列中の %d は日付、%t は時刻、%p はページ番号、%c は総ページ数、%T は表のタイトルに置き換える。
 */
public class ReportHeader {

  protected String[] getHeaderLines() {
    // Two lines: the title on the left and date with time on the right of the first line, and page
    // of page count on the right of the second.
    return new String[] { "%T", null, "%d %t", null, null, "%p / %c" };
  }

  /**
   * 置き換えを済ませた文字列を返す。要素数は3の倍数、nullは空文字列になる。
   */
  public String[] format(String title, int page, int pageCount, Date now) {
    String[] lines = getHeaderLines();
    // Rounds the template length up to a multiple of three: 4 entries give (4+2)/3*3 = 6 slots, 6
    // stay 6, and 0 give 0.
    String[] result = new String[(lines.length + 2) / 3 * 3];
    String date = new SimpleDateFormat("yyyy/MM/dd").format(now);
    String time = new SimpleDateFormat("HH:mm").format(now);
    for (int i = 0; i < result.length; i++) {
      // Slots past the end of the template count as null and become empty strings.
      String s = i < lines.length? lines[i]:null;
      if (s == null) {
        result[i] = "";
        continue;
      }
      StringBuilder b = new StringBuilder();
      for (int j = 0; j < s.length(); j++) {
        char c = s.charAt(j);
        // A '%' in last position has no code letter after it, so it is copied as is.
        if (c != '%' || j + 1 >= s.length()) {
          b.append(c);
          continue;
        }
        // Pre-incrementing j consumes the code letter, so the outer loop resumes after it.
        char k = s.charAt(++j);
        switch (k) {
        case 'd': b.append(date); break;
        case 't': b.append(time); break;
        case 'p': b.append(page); break;
        case 'c': b.append(pageCount); break;
        case 'T': b.append(title == null? "":title); break;
        // Unknown codes are kept literally, so "%x" stays "%x" and "%%" stays "%%"; "%p / %c" with
        // page 3 of 10 gives "3 / 10".
        default: b.append('%').append(k); break;
        }
      }
      result[i] = b.toString();
    }
    return result;
  }
}
