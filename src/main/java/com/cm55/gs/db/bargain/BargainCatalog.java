/*
 * Indexes the valid bargains whose dates overlap a given span, both as a list and per goods id.
 * The constructor walks each bargain's active slots and files every slot under its single goods
 * id, or under each member of an assembly. One assembly slot can therefore appear under several
 * goods. GoodsInfo then answers which slot applies at a timestamp and whether single-goods slots
 * for the same item clash.
 */
package com.cm55.gs.db.bargain;

import com.cm55.gs.db.bargain.BargainData.AbstractGoods;
import com.cm55.gs.db.bargain.BargainData.AssemblyGoods;
import com.cm55.gs.db.bargain.BargainData.RealGoods;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.orm.Session;
import com.cm55.util.ETimestamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 期間中に適用される可能性のある有効な特売の一覧と、商品ごとの特売。
 */
public class BargainCatalog {

  /** 商品の特売の状態 */
  public enum Status {
    /** 適用できる */
    OK,
    /** 同じ日時に複数の単品特売が重なるなど、適用できない */
    FATAL;
  }

  /** 期間に重なる有効な特売 */
  private final List<Bargain> bargains = new ArrayList<>();

  private final Map<Long, GoodsInfo> goodsInfos = new HashMap<>();

  public BargainCatalog(Session session, DateSpan span) {
    Bargain.BargainStore store = session.getStore(Bargain.class);
    for (Bargain bargain : store.findValid()) {
      BargainData data = bargain.getData();
      // Only the date selections are tested against the span; time spans are not consulted here.
      if (!data.dateTimeSelection.dateSelectionArray.overlaps(span)) continue;
      bargains.add(bargain);
      for (int i = 0; i < data.getSlotCount(); i++) {
        AbstractGoods goods = data.getGoodsAt(i);
        // Inactive slots are left out of the per-goods index, but the bargain itself stays in the
        // list.
        if (!data.isActive(goods)) continue;
        if (goods instanceof RealGoods) {
          infoOf(((RealGoods)goods).goodsId).slots.add(goods);
        } else {
          // The assembly is filed under each member, so a lookup for any member finds it.
          for (BargainData.AssemblyMember m : ((AssemblyGoods)goods).getMembers()) infoOf(m.goodsId).slots.add(goods);
        }
      }
    }
  }

  private GoodsInfo infoOf(Long goodsId) {
    // Entries are created on first use, so only goods with at least one active slot get an entry.
    return goodsInfos.computeIfAbsent(goodsId, id -> new GoodsInfo());
  }

  /** 指定日時に適用される特売 */
  public List<Bargain> getBargainsAt(ETimestamp timestamp) {
    List<Bargain> list = new ArrayList<>();
    // getData deserializes again here, so each test runs on a fresh copy of the stored data.
    for (Bargain b : bargains) if (b.getData().isApplicable(timestamp)) list.add(b);
    return list;
  }

  /** 商品の特売情報。特売の対象でなければnull */
  public GoodsInfo getGoodsInfo(Long goodsId) {
    return goodsInfos.get(goodsId);
  }

  /**
   * 一つの商品が対象となる特売のスロット。
   */
  public static class GoodsInfo {
    private final List<AbstractGoods> slots = new ArrayList<>();

    /** 同じ日時に二つ以上の単品特売が重なりうるならFATAL */
    public Status getStatus() {
      List<RealGoods> reals = new ArrayList<>();
      // Only single-goods slots take part; assembly slots never cause FATAL.
      for (AbstractGoods g : slots) if (g instanceof RealGoods) reals.add((RealGoods)g);
      for (int i = 0; i < reals.size(); i++) {
        for (int j = i + 1; j < reals.size(); j++) {
          BargainData a = reals.get(i).getBargainData(), b = reals.get(j).getBargainData();
          // Each pair is compared by date periods only. If any period of one slot's bargain
          // overlaps the dates of the other's, the result is FATAL whatever their time spans.
          for (com.cm55.gs.db.tspan.DateSelection s : a.dateTimeSelection.dateSelectionArray.toArray()) {
            if (b.dateTimeSelection.dateSelectionArray.overlaps(s.getSpan())) return Status.FATAL;
          }
        }
      }
      return Status.OK;
    }

    /** 指定日時に適用される単品特売。無ければnull */
    public RealGoods getRealGoods(ETimestamp timestamp) {
      for (AbstractGoods g : slots) {
        // Returns the first applicable slot in catalog order; when several apply, the later ones
        // are not returned.
        if (g instanceof RealGoods && g.getBargainData().isApplicable(timestamp)) return (RealGoods)g;
      }
      return null;
    }

    /** 指定日時に適用される組み合わせ特売。無ければnull */
    public AssemblyGoods getAssemblyGoods(ETimestamp timestamp) {
      for (AbstractGoods g : slots) {
        if (g instanceof AssemblyGoods && g.getBargainData().isApplicable(timestamp)) return (AssemblyGoods)g;
      }
      return null;
    }
  }
}
