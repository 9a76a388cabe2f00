/*
 * Ranks a set of candidate goods by total quantity sold within a time domain, for subclasses to
 * build on. The setters return the subclass type so calls can be chained. setTimeDomain also picks
 * the sum range: day for a date domain, month otherwise. rankGoods reads goods ordered by summed
 * quantity, keeps only candidates, then fills the ranking with candidates that had no sales,
 * holding at most count entries.
 */
package com.cm55.gs.bl.sales;

import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 商品のランキング
 */
public class GoodsRanking<T extends GoodsRanking> {
  private static final Logger logger = LogFactory2.getLogger(GoodsRanking.class);

  /** セッション */
  protected Session session;

  /** 対象とする商品IDの集合 */
  protected Set<Long> candidates;

  /** ランキングの数 */
  protected int count;

  /** 逆順の場合 */
  protected boolean lowFirst;

  /** 期間。日付か月かどちらか */
  protected Domain.SpanDomain<String> timeDomain;

  /** 集計の範囲 */
  protected SumRange sumRange;



  protected GoodsRanking(Session session) {
    this.session = session;
  }

  /**
   * 商品候補IDを設定する。空も可。
   * @param candidates
   */
  public T setCandidates(Set<Long> candidates) {
    this.candidates = candidates;
    return (T)this;
  }

  /**
   * 順位保持数を設定する。通常は0より大きいこと。
   * @param count
   */
  public T setCount(int count) {
    // A count of 0 gives an empty ranking in both modes, because in low-first mode each add is
    // followed at once by a removal.
    this.count = count;
    return (T)this;
  }

  /**
   * 対象とする期間を設定する。必須。
   * domainは日付あるいは月のいずれか。
   * @param timeDomain
   */
  public T setTimeDomain(Domain.SpanDomain timeDomain) {
    this.timeDomain = timeDomain;
    // Any domain that is not a DateDomain is summed by month.
    if (timeDomain instanceof Domain.DateDomain) sumRange = SumRange.DAY;
    else sumRange = SumRange.MONTH;
    return (T)this;
  }

  /**
   * 低い数量順にするかどうかを設定する
   * @param lowFirst
   */
  public T setLowFirst(boolean lowFirst) {
    this.lowFirst = lowFirst;
    return (T)this;
  }

  /**
   * 商品ランキングを求める。
   * @return ランキングに現れるgoodsId
   */
  protected List<Long> rankGoods() {

    // A time domain must have been set, since sumRange is null until then; an empty candidate set
    // is allowed and gives an empty ranking.
    if (candidates == null || sumRange == null) throw new IllegalStateException("No candidates or no SumRange");

    if (logger.isTraceEnabled()) logger.trace(candidates.size() + "," + count +"," + timeDomain + "," + lowFirst);

    List<Long> rankList = new ArrayList<>(candidates.size());

    // 対象ともなっているのにランキングになかったものはエントリを持たないため、毎回順位の計算をし、
    // 順位付結果から候補となっているものを取り出す。候補となったが、順位付けされなかったものは最後の
    // 候補の後ろに追加する。

    // 候補となる商品IDの集合から、集計されたものをremoveしていく。
    // 残ったものが集計の対象とならなかったものである。
    Set<Long> noSaledGoods = new HashSet<>(candidates);

    // sales_goods_sumでの候補選択
    QueryResult qr = session.query(
        "select sgs_goods_id from gs_sales_goods_sum" +
        " where sgs_range="+sumRange.ordinal()+
        " and sgs_date between ? and ?"+
        " group by sgs_goods_id"+
        " order by sum(sgs_quantity) desc",
        timeDomain.getStart(), timeDomain.getEnd()
    );

    try {

      // Rows arrive highest total quantity first.
      while (qr.next()) {
        Long goodsId = (Long)qr.getObject(0);

        // 候補でないなら飛ばす
        if (!candidates.contains(goodsId)) continue;

        // ランキングに現れた商品IDを未集計の集合から削除
        noSaledGoods.remove(goodsId);

        if (!lowFirst) {

          // 保持数に満たないなら追加
          if (rankList.size() < count) rankList.add(goodsId);

        } else {
          // Low-first mode keeps a sliding window of the last count candidates, dropping from the
          // front; with A, B, C, D and count 3 the list ends as B, C, D.
          rankList.add(goodsId);
          if (rankList.size() > count) rankList.remove(0);
        }
      }

    } finally { qr.close(); }

    // 集計されなかった商品を後ろに追加
    Iterator<Long> noSaledIt = noSaledGoods.iterator();

    if (!lowFirst) {
      // In high-first mode, unsold candidates, taken in hash set order, only fill the places the
      // sold ones left free.
      while (rankList.size() < count && noSaledIt.hasNext()) {
        rankList.add(noSaledIt.next());
        noSaledIt.remove();
      }
    } else {
      // In low-first mode, unsold candidates count as lowest and enter the window after the sold
      // ones; B, C, D plus unsold E becomes C, D, E.
      while (noSaledIt.hasNext()) {
        rankList.add(noSaledIt.next());
        noSaledIt.remove();
        if (rankList.size() > count) rankList.remove(0);
      }
    }

    // Reversing puts the lowest first, so C, D, E becomes E, D, C.
    if (lowFirst) Collections.reverse(rankList);

    if (logger.isTraceEnabled()) {
      logger.trace("result ...");
      for (Long goodsId:rankList) {
        Goods goods = session.find(goodsId);
        logger.trace(
               " "+goods.gds_code+
               "："+goods.getFullName()
            );
      }
      return rankList;
    }

    return rankList;

  }


}
