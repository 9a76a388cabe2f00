/*
 * Reads every br_phone id and number into memory and closes the query. It then writes back each
 * number with its last four digits randomized and commits. Finally it rebuilds the phone index as
 * a second progress step and commits again.
 */
package com.cm55.gs.dummy;

import com.cm55.gs.db.br.PhoneIndex;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * 電話番号の末尾４桁を無作為な数字に変更し、電話番号インデックスを作り直す。
 */
public class PhoneNumberUpdater {

  private static final Logger log = LogFactory2.getLogger(PhoneNumberUpdater.class);

  private Session session;

  public PhoneNumberUpdater(Session session) {
    this.session = session;
  }

  public void execute(ProgressTracker progRoot) {
    if (progRoot == null) progRoot = new ProgressTracker();
    ProgressTracker progArray = progRoot.createChild(null, 2);

    ProgressTracker prog = progArray.createChild("スクランブル", 1);
    List<Long> ids = new ArrayList<>();
    List<String> numbers = new ArrayList<>();
    QueryResult qr = session.executeQuery("select f_id, phn_number from br_phone");
    try {
      while (qr.next()) {
        ids.add((Long)qr.getObject(0));
        numbers.add(qr.getString(1));
      }
    } finally {
      qr.close();
    }
    // The updates run after the result set is closed, not while it is being read.
    for (int i = 0; i < ids.size(); i++) {
      prog.reportActivity();
      String number = scramble(numbers.get(i));
      // Numbers that are null or contain no digit are left as stored.
      if (number == null) continue;
      session.executeUpdate("update br_phone set phn_number=? where f_id=?", number, ids.get(i));
    }
    session.commit();
    prog.done();

    PhoneIndex.PhoneIndexStore indexStore = session.getStore(PhoneIndex.class);
    indexStore.rebuildAll(progArray.createChild("インデックス作成", 1));
    session.commit();
    progRoot.done();
  }

  /** 末尾から４つの数字を置き換える。数字が無ければnull */
  static String scramble(String number) {
    if (number == null) return null;
    char[] chars = number.toCharArray();
    int replaced = 0;
    // Scans from the end, skipping non-digits such as hyphens, until four digits are replaced. For
    // example, in "012-34" the digits 4, 3, 2 and 1 change and the leading 0 stays.
    for (int i = chars.length - 1; i >= 0 && replaced < 4; i--) {
      if (chars[i] < '0' || chars[i] > '9') continue;
      // Each new digit is uniform over 0–9, so a digit may be replaced by itself.
      chars[i] = (char)('0' + (int)(Math.random() * 10));
      replaced++;
    }
    if (replaced == 0) return null;
    return new String(chars);
  }
}
