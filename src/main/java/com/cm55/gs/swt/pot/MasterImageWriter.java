/*
 * Writes the handheld terminal's goods master. It loads the requested goods, formats each one that
 * has a JAN into a fixed-width line, sorts the lines and writes them with CRLF endings while
 * advancing a child progress tracker.
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;
import com.cm55.third.phl.Defs;
import com.cm55.third.phl.program.Program;
import com.cm55.util.ProgressTracker;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ハンディ端末用の商品マスタ（master.dat）を書く。
 * 一商品一行、JAN13桁と商品名{@value #NAME_WIDTH}桁（全角は2桁）の固定長、JAN順、Windows-31J。JANの無い商品は書かない。
 */
public class MasterImageWriter {

  public static final int JAN_WIDTH = 13;
  public static final int NAME_WIDTH = 20;

  protected final Session session;

  public MasterImageWriter(Session session) {
    this.session = session;
  }

  public void write(ProgressTracker tracker, Set<Long> goodsIds, OutputStream out) throws IOException {
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    Map<Long, Goods> map = goodsStore.getRecordMapByIds(goodsIds);
    ProgressTracker child = tracker.createChild("マスタ作成", map.size() + 1);
    List<String> lines = new ArrayList<>();
    for (Goods goods : map.values()) {
      child.inc();
      String jan = goods.getJanString();
      // pad would cut a JAN longer than 13, so such goods are skipped just like those without one.
      if (jan.isEmpty() || jan.length() > JAN_WIDTH) continue;
      lines.add(pad(jan, JAN_WIDTH) + pad(goods.getFullName(), NAME_WIDTH));
    }
    // Each line starts with the JAN padded to 13, so sorting the lines orders them by JAN text.
    Collections.sort(lines);
    for (String line : lines) out.write((line + "\r\n").getBytes(Program.ENCODING));
    child.done();
  }

  /** 画面の桁数でwidthに詰めるか切る */
  static String pad(String s, int width) {
    StringBuilder b = new StringBuilder();
    int w = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Stops before a character that would pass width; e.g. width 3 and Aあい, with あ of width 2,
      // gives Aあ and no padding.
      if (w + Defs.width(c) > width) break;
      b.append(c);
      w += Defs.width(c);
    }
    for (; w < width; w++) b.append(' ');
    return b.toString();
  }
}
