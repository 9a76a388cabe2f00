/*
 * Keeps customer payment methods as rows with flags for points, transfer fees, counter use and
 * change, plus a display order. Built-in methods come from PayMethodSystem. The store's
 * ensureDefaults inserts a row for each non-NONE constant whose ordinal has no cpm_system match,
 * and findAllSorted and findBySystem call it first, so reads seed the table lazily. AmountMap sums
 * money per method id and prints the sums in the store's sorted order.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 顧客の支払方法。
 *
 */
@TableMapping(tableName = "gs_cust_pay_method",
        description = "顧客支払方法",
        keyClass = CustomerPayMethod.CustomerPayMethodStore.class,
        sequenceName = "cpm")
public class CustomerPayMethod extends Record {

    /**
     * システム用。NULLは非システム用。
     */
    @Column(description = "システム番号", nullable = true, indexed = true)
    public Integer cpm_system;

    /**
     * 表示用名称。
     */
    @Column(size = 30, description = "名称")
    public String cpm_name;
    
    /**
     * カナ表示／カスタマディスプレイへの表示用。
     */
    @Column(size = 30, description = "よみ。カナ表示カスタマディスプレイへの表示用")
    public String cpm_yomi;

    
    /**
     * 支払によってポイントが増加するか？
     */
    @Column(description = "ポイントを付加するか？")
    public boolean cpm_add_points;

    /**
     * 振込手数料が引かれる可能性があるか？
     */
    @Column(description = "振込み手数料が引かれる可能性あり")
    public boolean cpm_transfer_fee;
    
    /**
     * 対面販売において利用可能か？
     */
    @Column(description = "対面販売にて使用可能")
    public boolean cpm_avail_on_counter;
    
    /**
     * お釣りを出せるか？
     */
    @Column(description = "お釣りが可能")
    public boolean cpm_change_able;
    
    /**
     * 表示順序
     */
    @Column(description = "表示順序")
    public int cpm_display_order;
        
    /**
     * システム区分enum
     */
    public enum PayMethodSystem {
        
        /**
         * cpm_system stores these ordinals, so reordering or inserting constants changes which
         * rows they match. NONE holds ordinal 0, which ensureDefaults skips, so no row is seeded
         * for it.
         */
        NONE("", "", false, false, false, false, false),
        CASH("現金", "げんきん", true, false, false, true, true),
        POINTS("ポイント", "ぽいんと", false, false, false, true, true),
        BANK("銀行振込", "ぎんこうふりこみ", true, true, false, false, false);
        
        String name;
        String reading;
        boolean addPoints;
        boolean transferFee;
        boolean chargedWhenCredit;
        boolean availOnCounter;
        boolean changeAble;
        
        /**
         * Arguments are positional. CASH, for example, sets addPoints, availOnCounter and
         * changeAble, but not transferFee.
         */
        PayMethodSystem(String name, String yomi, boolean addPoints, boolean transferFee, boolean chargedWhenCredit, boolean availOnCounter, boolean changeAble) {
            this.name = name;
            this.reading = yomi;
            this.addPoints = addPoints;
            this.transferFee = transferFee;
            this.chargedWhenCredit = chargedWhenCredit;
            this.availOnCounter = availOnCounter;
            this.changeAble = changeAble;
        }
    }
    
    @Override
    public String toString() { return cpm_name; }
    
    /**
     * Null means the row is not a built-in method. A number outside the enum's range throws
     * ArrayIndexOutOfBoundsException.
     */
    public PayMethodSystem getSystem() {
        if (cpm_system == null) return null;
        return PayMethodSystem.values()[cpm_system];
    }
    
    /**
     * Compares with the constant's ordinal. Rows with a null cpm_system never match, so a
     * user-added method never counts as CASH in findForCounter.
     */
    public boolean matchesSystem(PayMethodSystem system) {
        if (cpm_system == null) return false;
        if (cpm_system == system.ordinal()) return true;
        return false;
    }
        
    /**
     * 金額マップ。
     */
    @Bean
    public static class AmountMap implements Serializable {
        private static final long serialVersionUID = 1L;
        
        /** 顧客PayMethodId->GsMoneyのマップ。 */
        protected Map<Long, GsMoney> map = new HashMap<Long, GsMoney>();
        
        /** 登録されている支払方法IDの集合 */
        public Set<Long> keySet() {
            return map.keySet();
        }
        
        /** 特定の顧客PayMethodに対応する金額 */
        public GsMoney getAmount(Long methodId) {
            assert methodId != null;
            // Keys are CustomerPayMethod f_id values. A key with no entry reads as GsMoney.ZERO
            // rather than null.
            GsMoney value = map.get(methodId);
            if (value == null) return GsMoney.ZERO;
            return value;
        }
        
        /** 指定の支払方法に金額を加算する */
        public void add(Long methodId, GsMoney value) {
            assert methodId != null;
            // Adds to what is already there: adding 100 and then 50 under one id leaves 150. The
            // first add starts from ZERO.
            GsMoney old = map.get(methodId);
            if (old == null) old = GsMoney.ZERO;
            map.put(methodId, old.plus(value));
        }
        
        /**
         * マージする。
         */
        public void addAll(AmountMap that) {
            // Each entry goes through add, so amounts for ids found in both maps are summed, not
            // replaced.
            for (Iterator<Map.Entry<Long, GsMoney>> it = that.map.entrySet().iterator(); it.hasNext();) {
                Map.Entry<Long, GsMoney> e = it.next();
                add(e.getKey(), e.getValue());
            }
        }
        
        /** 合計 */
        public GsMoney getTotal() {
            GsMoney total = GsMoney.ZERO;
            for (GsMoney value : map.values()) {
                total = total.plus(value);
            }
            return total;
        }
        
        /** 合計を表示 */
        public String toDisplayString(Session session, String totalLabel) {
            // Returns an empty string when the total is zero, even if non-zero entries cancel out.
            // Otherwise it lists each stored method that has an entry, in display order, as name,
            // full-width colon, amount and a full-width space. The label (合計 by default) and the
            // total follow. Ids with no stored method are left out of the list but still count in
            // the total.
            if (getTotal().isZero()) return "";
            StringBuilder buf = new StringBuilder();
            CustomerPayMethodStore methodStore = session.getStore(CustomerPayMethod.class);
            for (CustomerPayMethod method: methodStore.findAllSorted()) {
                GsMoney value = map.get(method.f_id);
                if (value != null) buf.append(method.cpm_name + "："+value.toString()+"　");
            }
            if (totalLabel!=null) buf.append(totalLabel+"：");
            else buf.append("合計：");
            buf.append(getTotal().toString());
            return buf.toString();
        }
    }
    
    public static class CustomerPayMethodStore extends RecordStore<CustomerPayMethod> {

        public CustomerPayMethodStore(Session session, EntityMapping mapping) {
            super(session, mapping);
        }
        
        /** すべての支払方法を表示順に並べて取り出す。 */
        public CustomerPayMethod[] findAllSorted() {
            ensureDefaults();
            CustomerPayMethod[] result = getAllRecords(null);
            // Sorts ascending by cpm_display_order. Arrays.sort on objects is stable, so rows with
            // equal orders keep the order getAllRecords gave them.
            Arrays.sort(result,  new Comparator<CustomerPayMethod>() {
                public int compare(CustomerPayMethod o1, CustomerPayMethod o2) {
                    return o1.cpm_display_order - o2.cpm_display_order;
                }
            });
            return result;
        }
        
        /** レジに登録可能な支払方法一覧を取り出す。 */
        public CustomerPayMethod[] findForCounter(boolean exceptCash) {
            ArrayList<CustomerPayMethod> list = new ArrayList<CustomerPayMethod>(Arrays.asList(findAllSorted()));
            // Going from the end means remove(i) only shifts elements already visited, so no
            // element is skipped. Rows not available on the counter are dropped, and with
            // exceptCash the CASH system row is dropped too.
            for (int i = list.size() - 1; i >= 0; i--) {
                CustomerPayMethod method = list.get(i);
                if (!method.cpm_avail_on_counter) {
                    list.remove(i); // カウンターに利用しない
                } else if (exceptCash && method.matchesSystem(PayMethodSystem.CASH)) { // 現金のみ排除
                    list.remove(i);
                }
            }
            return list.toArray(new CustomerPayMethod[0]);
        }
        
        /**
         * CPMをシステムidから探す。無ければ生成する。
         */
        public CustomerPayMethod findBySystem(PayMethodSystem system) {
            // Seeding first gives each non-NONE constant a row to find by its ordinal. NONE is
            // never seeded.
            ensureDefaults();
            return getRecordWhere("cpm_system="+system.ordinal());
        }
        
        /**
         * システムデフォルトのCPMが確実に存在することを保証。
         */
        protected void ensureDefaults() {
            // Runs one query per constant on every call. A seeded row copies the name, reading and
            // four flags from the constant and is inserted at once.
            for (PayMethodSystem pre: PayMethodSystem.values()) {
                if (pre.ordinal() == 0) continue;
                CustomerPayMethod rec = getRecordWhere("cpm_system="+pre.ordinal());
                if (rec == null) {
                    rec = newRecord();
                    rec.cpm_system = pre.ordinal();
                    rec.cpm_name = pre.name;
                    rec.cpm_yomi = pre.reading;
                    rec.cpm_add_points = pre.addPoints;
                    rec.cpm_transfer_fee = pre.transferFee;
                    rec.cpm_avail_on_counter = pre.availOnCounter;
                    rec.cpm_change_able = pre.changeAble;
                    rec.insert(null);
                }
            }            
        }
    }

    /**
     * すべての事前定義されたシステムを確実に持つことを保証。
     */
    public static void ensureAllSystems(Session session) {
        // Only the seeding matters here; the rows returned are ignored.
        CustomerPayMethodStore store = session.getStore(CustomerPayMethod.class);
        for (PayMethodSystem sys: PayMethodSystem.values()) {
            if (sys==PayMethodSystem.NONE) continue;
            store.findBySystem(sys);
        }
    }
}
