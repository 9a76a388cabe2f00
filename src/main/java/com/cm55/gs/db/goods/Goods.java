/*
 * Holds one product row of the gs_goods table and the store that queries, numbers, indexes and
 * copies those rows. JAN codes are kept as a long with a leading 1 added, so any leading zeros
 * survive; every setter and lookup adds that 1, and getJanString strips it again. Product codes
 * come from a shared counter keyed by the table name, through generateCode, registerUsedCode and
 * reserveCode. System goods, marked by a non-null gds_system, are created on demand and kept out
 * of the search index, change events, target sets and per-maker, per-supplier and per-group maps.
 * deleteWithRelations removes dependent rows in one transaction before the product itself.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.db.Counter;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.Labeled;
import com.cm55.gs.db.br.SearchIndexHolder;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.inventory.DepotFill;
import com.cm55.gs.db.inventory.DepotInventory;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.inventory.GoodsLocation;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.misc.JanType;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.usercol.UserColString;
import com.cm55.gs.db.util.YomiConverter;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.JanValue;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 商品基本情報。
 * 
 */
@TableMapping(tableName = "gs_goods", keyClass = Goods.GoodsStore.class,
                indexColumns = {"1:gds_jan_code"},
                sequenceName="gds"
)
public class Goods extends Record implements Labeled {

        private static final long serialVersionUID = -5172430774945058295L;

        static private final Log log = LogFactory.getLog(Goods.class);
        
        /** 消費・賞味期限種別*/
        public enum LimitType {
                NONE("無し"),
                DAYS("日単位"),
                MONTHS("月単位"),
                ;
                public final String desc;
                LimitType(String desc) {
                        this.desc = desc;
                }
                /**
                 * Built from values(), so the array follows ordinal order and DESCRIPTIONS[i] is
                 * the label for a stored gds_limit_type of i.
                 */
                public static final String[] DESCRIPTIONS = new ArrayConverter<LimitType,String>(String.class) {
                        @Override
                        public String convert(LimitType i) {
                                return i.desc;
                        }
                }.convertToArray(values());
        } 

        /**
         * 非課税フラグ
         */
        @Column(description="0:課税、1:非課税")
        public boolean gds_nontaxable;
        
	@Column(description="単位文字列", size=5, showInList=true)
	public String gds_unit;
	
	public String getUnit() {
	        // A null unit is never returned; callers always get this fixed default unit string.
	        if (gds_unit == null) return "ｹ";
	        return gds_unit;
	}
	
	public String getLabel() {
	        // The label is the reading, not the display name, so records without a reading have an
	        // empty label.
	        return gds_yomi;
	}
	
        /** 商品追加名をもつ。あらかじめ決められた商品名だけでは不十分 */
        @Column(description="商品追加名を持つ。あらかじめ決められた商品名だけでは不十分")
        public boolean gds_has_extra_name;

        /** 商品名拡張の開示文字列 */
        public static final String EXTRA_NAME_OPEN = "≪";
        /** 商品名拡張の閉止文字列 */
        public static final String EXTRA_NAME_CLOSE = "≫";

        /** ベース商品名にそれをつなげる。無いならベース商品名そのまま */
        public static String composeName(Goods goods, String extraName) {
                // Uses getFullName, so the maker is not part of the result; a null extraName
                // leaves the plain name and spec.
                return composeNameWithExtra(goods.getFullName(), extraName);
        }
        
        /** 商品名・仕様・拡張仕様それぞれの単一文字列に結合する */
        public static String composeNameWithExtra(String nameSpec, String extra) {
                if (extra == null) return nameSpec;
                // For example, nameSpec "Tea 500ml" with extra "Lemon" gives "Tea 500ml≪Lemon≫";
                // an empty, non-null extra still adds an empty pair of brackets.
                return nameSpec + EXTRA_NAME_OPEN + extra + EXTRA_NAME_CLOSE;
        }
        
        /** 可変税込売価 */
        @Column(description="可変税込売価")
        public boolean gds_var_sales_price;
        /** 可変税別仕入額 */
        @Column(description="可変税別仕入額")
        public boolean gds_var_purchase_price;

	@Column(description="販売価格に小数点可能")
	public boolean gds_frac_selling;
	
	@Column(description="数量に小数点可能")
        public boolean gds_frac_quantity;
	
	/** システム商品。nullなら通常商品 */
	@Column(description="システム使用", showInList=true, sortable=true)
	public Integer gds_system;

	@Column(description="旧特殊商品。現在は使用されていないが、旧特殊商品であることを示すために残してある", showInList=true)
        public Integer gds_special;

        @Column(description="簡易登録フラグ")
        public boolean gds_interim;
        
	// The stored integer is the DiscountType ordinal, so reordering or removing enum constants
	// changes which system goods existing rows point to.
	public DiscountType getSystem() {
	        if (gds_system == null) return null;
	        // A stored value outside the range of DiscountType ordinals makes this index throw
	        // ArrayIndexOutOfBoundsException.
	        return DiscountType.values()[gds_system];
	}
	
	public static enum DiscountType {
	        SET_DISCOUNT("（セット販売商品値引き）"), 
	        MIXMATCH_DISCOUNT("（ミックス＆マッチ値引）"),
	        ;
	        public final String desc;
	        private DiscountType(String desc) {
	                this.desc = desc;
	        }
	}

	@Column(size=80)
	public String gds_name = "";
	
	@Column(size=40)
	public String gds_yomi = "";
	// Every reading set through here is passed through YomiConverter first; writing gds_yomi
	// directly skips that conversion.
	public void setYomi(String yomi) {this.gds_yomi = YomiConverter.convert(yomi);}

	@Column(size=20)
	public String gds_spec = "";
					
	@Column
	private int gds_measure = 0;
	
	@Column(refClass=Maker.class, showInList=true)
	public Long gds_maker_id;

	@Column(refClass=Supplier.class, showInList=true)
	public Long gds_main_supplier_id;
	
	@Column(description="ケース入数")
	public int gds_qty_per_case;

	@Column(description="ボール入数")
	public int gds_qty_per_board;
	
        @Column(description="消費・賞味期限タイプ")
        public int gds_limit_type;
        
	@Column
	public int gds_window_time;

	@Column(description="コード", sortable=true)
	public int gds_code;

	@Column(description="無税商品")
	public boolean gds_no_taxed;

	@Column(description="インストアバーコード作成")
	public boolean gds_instore_barcode;
	
	public LimitType getLimitType() {
	        // The stored value must be 0 to 2; any other value throws
	        // ArrayIndexOutOfBoundsException here, and so also in describeLimit.
	        return LimitType.values()[gds_limit_type];
	}
	
	public void setLimitType(LimitType t) {
	        // Stores the ordinal, so the enum order must stay fixed for existing rows to keep
	        // their meaning; a null argument throws NullPointerException.
	        gds_limit_type = t.ordinal();
	}

	public String describeLimit() {
	        StringBuilder buf = new StringBuilder();
	        LimitType lt = getLimitType(); 
	        // Always starts with the type label and a trailing space; the grace value follows only
	        // for DAYS or MONTHS, so NONE yields just the label and a space.
	        buf.append(lt.desc + " ");
	        if (lt != LimitType.NONE) {
	                buf.append("猶予：" + gds_window_time);
	        }
	        return buf.toString();
	}
	
	@Column(description="商品登録日", showInList=true)
	public EDate gds_registered_date = new EDate();

	@Column(description="JANコード")
	public long gds_jan_code;
	
	@Column(description="商品グループID", refClass=GoodsGroup.class, showInList=true)
	public Long gds_goods_group_id;
	
        @Column(description="経費")
        public boolean gds_biz_expense;
     
	@Column(refClass=StapleKind.class, description="定番区分", showInList=true)
	public Long gds_staple_id;
	
        @Column(description="サービス：実態がなく、在庫もなし")
	public boolean gds_is_service;
	
	
        @Column(description="商品の高さ(mm)")
        public int gds_height;

	@Column(description="商品の幅(mm)")
        public int gds_width;
        
	@Column(description="商品の奥行き(mm)")
        public int gds_depth;

	@Column(description="代替商品", refClass=Goods.class, showInList=true)
	public Long gds_alt_goods_id;
	
        public GoodsGroup getGoodsGroup() {
                // A null group id is passed on unchanged to the session lookup.
                return (GoodsGroup)getSession().getRecordById(gds_goods_group_id);
        }

        public OrderPolicy getPolicy() {
                OrderPolicy.OrderPolicyStore policyStore = getSession().getStore(OrderPolicy.class);
                // The policy is looked up by this record's f_id, so a goods row that has not been
                // stored yet has no policy to find.
                return policyStore.findByGoods(f_id);
        }
        
	public JanValue getJanValue() {
	        return new JanValue(getJanString());
	}
	
	public String getJanString() {
	        // Zero means "no JAN" and gives an empty string, which getBarcodeCode uses to fall
	        // back to the in-store code.
	        if (gds_jan_code == 0) return "";
	        String s = gds_jan_code + "";
	        // Drops the leading 1 added by setJanCode; for example a stored 1012345 becomes
	        // "012345", keeping its leading zero.
	        return s.substring(1);
	}
	
	/** jan文字列をセットする。１を補わなければいけない */
	public void setJanCode(String jan) {
	        try {
	                // Null or empty input clears the code to 0, the value that means "no JAN".
	                if (jan == null || jan.equals("")) {
	                        gds_jan_code = 0;
	                        return;
	                }
	                // For example "012345" is stored as 1012345; without the prefix digit the
	                // leading zero would be lost. If parsing fails, the exception is swallowed and
	                // gds_jan_code keeps its previous value.
	                gds_jan_code = Long.parseLong("1" + jan);
	        } catch (Exception ex) {
	                ;
	        }
	}
	
	/** 適切なバーコードかを取得する。JANかなければインストアとする */
	public String getBarcodeCode(boolean asterisk) {
                // A real JAN always takes precedence, and the asterisk flag has no effect when one
                // exists.
                String code = getJanString();
                if (code.length() > 0) return code;
                GoodsStore gs = (GoodsStore)getStore();
                String r = "";
                if (asterisk) r += "*";
                // With no JAN and asterisk true, the result is "*" followed by the in-store
                // barcode built from gds_code by the cached InstoreJan settings.
                return r + gs.getInstoreJan().getCache().toJanString(gds_code);
	}

        public String getInstoreCode() {
                GoodsStore gs = (GoodsStore)getStore();
                // Always builds the in-store code from gds_code, even when a JAN is set.
                return gs.getInstoreJan().getCache().toJanString(gds_code);
	}
	
	public StapleKind getStaple() {
		return (StapleKind)getSession().getRecordById(gds_staple_id);
	}
	
	public void setStaple(StapleKind staple) {
		// Stores only the id; passing null clears the staple class.
		if (staple == null) gds_staple_id = null;
		else gds_staple_id = staple.f_id;
	}

	public String getName() {
		return gds_name;
	}

	public void setName(String name) {
		this.gds_name = name;
	}
	
	public String getYomiValue() {
		return gds_yomi;
	}


	public Long getMakerId() {
		return gds_maker_id;
	}

	public void setMakerId(Long makerId) {
		this.gds_maker_id = makerId;
	}
	
	public String getSpec() {
		return gds_spec;
	}
	
	public void setSpec(String spec) {
		this.gds_spec = spec;
	}

	public int getQtyPerCase() {
		return gds_qty_per_case;
	}
	
	public void setQtyPerCase(int qtyPerCase) {
		this.gds_qty_per_case = qtyPerCase;
	}
	
	public Maker getMaker() {
		if (gds_maker_id == null) return null;
		Maker.MakerStore makerStore = getSession().getStore(Maker.class);
		// Returns null without touching the store when no maker is set.
		return makerStore.findRecord(gds_maker_id);
	}
	
	public String getMakerName() {
		if (gds_maker_id == null) return "";
		Maker.MakerStore store = getSession().getStore(Maker.class);
		// When a maker id is set, the maker is assumed to exist, because getName is called on the
		// lookup result directly.
		return store.findRecord(gds_maker_id).getName();
	}
	
	public Supplier getMainSupplier() {
		if (gds_main_supplier_id == null) return null;
		Supplier.SupplierStore store = getSession().getStore(Supplier.class);
		return store.findRecord(gds_main_supplier_id);
	}
	
	public String getMainSupplierName() {
		// Delegates to getMainSupplier, so a missing supplier id gives an empty string instead of
		// null.
		Supplier supplier = getMainSupplier();
		if (supplier == null) return "";
		return supplier.getName();
	}
	
	@Override
	public String toString() {
		StringBuffer prefix = new StringBuffer();
		String result = gds_name;
		if (prefix.length() > 0) result = "[" + prefix.toString() + "] " + gds_name;
		return result + " " + gds_spec;
	}
	
	/** 商品名と(あれば)仕様を空白でつなげる */
	public String getFullName() {
		String result = gds_name;
		// The space is added only for a non-empty spec; for example name "Tea" with spec "" gives
		// "Tea", and with spec "500ml" gives "Tea 500ml".
		if (gds_spec.length() > 0) result = result + " " + gds_spec;
		return result;
	}
	
	/** 商品名・仕様にメーカー名を付加する */
	public String getFullNameWithMaker() {
		StringBuilder buf = new StringBuilder();
		buf.append(getFullName());
		// A set maker id is assumed to resolve to a stored maker; with no id, a fixed "maker not
		// set" suffix is appended instead.
		if (gds_maker_id != null) {
			Maker.MakerStore makerStore = getSession().getStore(Maker.class);
			Maker maker = makerStore.findRecord(gds_maker_id);
			buf.append("（メーカー：" + maker.getName() + "）");
		} else {
			buf.append("（メーカー未設定）");
		}
		return buf.toString();
	}
	
	
	public static final class GoodsStore extends RecordStore<Goods>
	    implements SearchIndexHolder.Searchable 
	{
	        /**
	         * Loaded on first use and then reused for the life of this store instance; being
	         * transient, it is rebuilt after deserialization.
	         */
	        private transient InstoreJan instoreJanCache;
	        
                public GoodsStore(Session session, EntityMapping m) {
                        super(session, m);
                }

                public Goods findByMakerAndGroup(Long makerId, Long groupId) {
                        // Both ids are concatenated into the SQL text; a null id becomes the
                        // literal text null in the condition.
                        return getRecordWhere("gds_maker_id=" + makerId + " and gds_goods_group_id=" + groupId);
                }
                
                private InstoreJan getInstoreJan() {
                        if (instoreJanCache == null) {
                                // InstoreJan.load runs once per store; later changes to the
                                // in-store barcode settings are not picked up by this instance.
                                instoreJanCache = InstoreJan.load(session);
                        } 
                        return instoreJanCache;
                }
                
                /** システム商品を取り出す。無ければ作成する */
                public Goods ensureSystemGoods(final Goods.DiscountType systemGoods) {
                        // The condition matches on the enum ordinal, the same value getSystem
                        // reads back.
                        Goods goods = getRecordWhere("gds_system="+systemGoods.ordinal());
                        if (goods == null) {
                                // The new record takes its code from the counter and its name from
                                // the enum label, then is inserted at once; a second call finds it
                                // through the query above and creates nothing.
                                goods = newRecord();
                                goods.gds_code=generateCode();
                                goods.gds_name = systemGoods.desc;
                                goods.gds_system = systemGoods.ordinal();
                                goods.insert(null);
                        } 
                        return goods;                                
                }
                
                /** システム商品を除いたIDのセットを取り出す */
                public Set<Long> getNonSystemIds() {
                        // Only goods whose gds_system is null are included, which is the set
                        // GoodsTargetHandler hands out as targets.
                        return findIdSetFiltered("gds_system is null");
                }
                
                
                public Goods[] findByJan(String janCode) {
                        // Empty or null input and any code that fails to parse give an empty
                        // array, never null.
                        if (janCode == null || janCode.length() == 0) return new Goods[0];
                        long code;
                        try {
                                // Adds the same leading 1 as setJanCode, so "012345" is matched
                                // against the stored 1012345.
                                code = Long.parseLong("1" + janCode);
                        } catch (Exception ex) {
                                return new Goods[0];
                        }
                        return getRecordsWhere(null, "gds_jan_code=" + code);
                }

	        public Long[] findIdsByJan(String janCode) {
	                if (janCode == null || janCode.length() == 0) return new Long[0];
	                long code;
	                try {
	                        code = Long.parseLong("1" + janCode);
	                } catch (Exception ex) {
	                        return new Long[0];
	                }
	                // Follows the same encoding and empty rules as findByJan but returns only ids.
	                return findIdArray("gds_jan_code=" + code);
	        }
	        
                /**
                 * JANコードそれぞれについて、該当する商品のIDを高速に取り出す。
                 */
                public Long[][] findIdsByJanCodes(String[] janCodeStrings) {
                        if (log.isTraceEnabled()) log.trace("getByJanCode " + janCodeStrings.length);
                        
                        // stringをlongに変換
                        Long[] janCodes = new ArrayConverter<String, Long>(Long.class) {
                                @Override
                                public Long convert(String source) {
                                        try {
                                                return Long.parseLong("1" + source);        
                                        } catch (Exception ex) {
                                                return null;
                                        }
                                }
                        }.convertToArray(janCodeStrings);
                        
                        // JANコード->商品IDセットのマップを作成する
                        final Map<Long, Set<Long>> map = new HashMap<Long,Set<Long>>(janCodes.length);
                        for (Long janCode: janCodes) {
                                if (janCode == null) continue;
                                // Duplicate input codes trip this assert when assertions are on;
                                // with them off, the later put replaces the set, and every
                                // duplicate position then shares that one set in the result.
                                assert !map.containsKey(janCode);
                                map.put(janCode, new HashSet<Long>());
                        }
                        
                        if (log.isTraceEnabled()) log.trace("map.size " + map.size());
                        
                        // マップに存在する全JANを商品テーブルから抽出
                        if (map.size() > 0) {
                                // Runs one query for all codes at once; the single array argument
                                // supplies the values for the in ([) list, and each row adds its
                                // goods id to the set of its JAN.
                                session.forEachRow(null, "select gds_jan_code,f_id from gs_goods where gds_jan_code in ([)",
                                        new Object [] {map.keySet().toArray(new Long[0])} , new QueryResult.ResultHandler() {
                                        public void handle(QueryResult res) {
                                                Long janCode = res.getLong(0);
                                                Long goodsId = (Long)res.getObject(1);
                                                if (log.isTraceEnabled()) log.trace(janCode + ","+goodsId);
                                                // Each returned JAN was one of the map's keys, so
                                                // this lookup finds a set rather than null.
                                                map.get(janCode).add(goodsId);        
                                        }
                                });
                        }
                        
                        // 結果
                        Long[][] result = new Long[janCodes.length][];
                        // The result is parallel to the input: result[i] holds the ids for
                        // janCodeStrings[i], empty when the code was unparsable or unmatched.
                        for (int i = 0; i < janCodes.length; i++) {
                                Set<Long> set = map.get(janCodes[i]);
                                if (set == null) result[i] = new Long[0];
                                else result[i] = set.toArray(new Long[0]);
                        }
                        return result;            
                }
                
                public String getNameColumn() { return "gds_name"; }
                public String getYomiColumn() { return "gds_yomi"; }
                protected SearchIndexHolder.SearchIndex<Goods> getSearchIndex() {
                        // The index is created lazily and cached in the searchIndex field, so
                        // every caller below shares one instance.
                        if (searchIndex != null) return searchIndex;
                        return searchIndex = new SearchIndexHolder.SearchIndex<Goods>(this) {
                                // Both the name and the reading are indexed, so a query can match
                                // either.
                                protected String[] getTexts(Goods rec) {
                                        return new String[]{rec.gds_name, rec.gds_yomi};
                                }
        
                                @Override
                                protected boolean isTarget(Goods rec) {
                                        // System goods are never indexed, keeping them out of
                                        // countSearchMatches and findSearchIds.
                                        if (rec.gds_system != null) return false;
                                        return true;
                                }
                        };
                }
                protected SearchIndexHolder.SearchIndex<Goods> searchIndex;
                /**
                 * Creates the index if needed, then switches it on or off.
                 */
                public void setSearchable(boolean m) { getSearchIndex().setActive(m); }
                @Override
                protected void insertRecord(Object sender, Goods rec){
                        // A goods made without a code (a blank editor) takes the next one from the counter.
                        if (rec.gds_code == 0) rec.gds_code = generateCode();
                        super.insertRecord(sender, rec);
                        // Indexed after the superclass insert has run.
                        getSearchIndex().addRecord(rec);        
                }
                @Override
                protected int deleteRecord(Object sender, Goods rec){
                        // Checks whether the index entry differs from rec before the superclass
                        // delete runs, and refreshes that entry afterwards only when it did.
                        boolean i = getSearchIndex().checkModified(rec);
                        int result = super.deleteRecord(sender, rec);
                        if (i) getSearchIndex().updateRecord(rec);
                        return result;
                }
                @Override
                protected int onDelete(Object sender, Goods rec){
                        int result = super.onDelete(sender, rec);
                        // Removal from the index follows the superclass onDelete, so rows that
                        // reach onDelete stop matching searches.
                        getSearchIndex().removeRecord(rec);
                        return result;
                }
                public int countSearchMatches(String query) {
                        return getSearchIndex().countMatches(query);
                }
                public Set<Long> findSearchIds(String query) {
                        return getSearchIndex().findIds(query);
                }
                public void rebuildSearchIndex() {
                        getSearchIndex().rebuild();
                }

                public Goods findByCode(final Integer code) {
                        Goods[] result = getRecordsWhere(null, "gds_code=" + code);
                        if (result.length == 0) return null;
                        // gds_code is expected to be unique; with assertions off and duplicates
                        // present, the first returned row wins.
                        assert result.length == 1;
                        return result[0];
                }
                
                /**
                 * 商品ソート用配列順序を作成する。
                 */
                public Record.IdRankBase createYomiComparator(Collection<Goods> goodsList) {
                        // Only records in goodsList can be compared: compareIds looks both ids up
                        // in this map, so an id outside the collection gives null.
                        final Map<Long, Goods> map = new HashMap<Long, Goods>(goodsList.size());
                        for (Goods goods: goodsList) map.put(goods.f_id, goods);
                        return new Record.IdRankBase() {
                                @Override
                                public int compareIds(Long id1, Long id2) {
                                        Goods g1 = map.get(id1);
                                        Goods g2 = map.get(id2);
                                        
                                        // 読み仮名が存在していれば読み仮名でソート
                                        // 両方とも読み仮名が存在していなければ商品名でソート
                                        // 片方に読み仮名があれば読み仮名のある方を前に
                                        
                                        int y1 = g1.gds_yomi.length();
                                        int y2 = g2.gds_yomi.length();
                                        // Readings are compared only when both are non-empty; if
                                        // exactly one has a reading, that one sorts first, for
                                        // example a reading "a" against an empty reading returns
                                        // -1.
                                        if (y1 > 0 && y2 > 0) {
                                                int r = g1.gds_yomi.compareTo(g2.gds_yomi);
                                                if (r != 0) return r;
                                        } else { 
                                                if (y1 > 0) return -1;
                                                if (y2 > 0) return +1;
                                        }
                                         
                                        // 商品名比較        
                                        int r = g1.gds_name.compareTo(g2.gds_name);
                                        // Name ties fall through to the spec, so two records
                                        // differing only in spec still get a stable order.
                                        if (r != 0) return r;
                                        
                                        // 仕様比較
                                        return g1.gds_spec.compareTo(g2.gds_spec);
                                }
                        };
                }

                /**
                 * システム商品を除き、メーカーIDごとの商品IDマップを作成する。
                 */
                public Map<Long, ArrayList<Long>> mapIdsByMaker() {
                        Map<Long, ArrayList<Long>> maker2Goods = new HashMap<Long,ArrayList<Long>>();
                        // System goods are excluded; each maker id maps to the goods ids that
                        // carry it, appended in query order.
                        QueryResult qr = session.executeQuery("select gds_maker_id,f_id from gs_goods where gds_system is null");
                        try {
                                while (qr.next()) {
                                        Long maker_id = (Long)qr.getObject(0);
                                        ArrayList<Long> goodsList = maker2Goods.get(maker_id);
                                        if (goodsList == null) {
                                                goodsList = new ArrayList<Long>();
                                                maker2Goods.put(maker_id, goodsList);
                                        }
                                        goodsList.add((Long)qr.getObject(1));
                                }
                                return maker2Goods;
                        } finally {
                                // The result is closed in finally, so it is released even if
                                // reading a row throws.
                                qr.close();
                        }
                }

                /**
                 * システム商品を除き、主仕入先IDごとの商品IDマップを作成する。
                 */
                public Map<Long, ArrayList<Long>> mapIdsBySupplier() {
                        Map<Long, ArrayList<Long>> sup2Goods = new HashMap<Long,ArrayList<Long>>();
                        // Same grouping as mapIdsByMaker, keyed by main supplier; the loop
                        // variable name is reused from that method but holds a supplier id.
                        QueryResult qr = session.executeQuery("select gds_main_supplier_id,f_id from gs_goods where gds_system is null");
                        try {
                                while (qr.next()) {
                                        Long maker_id = (Long)qr.getObject(0);
                                        ArrayList<Long> goodsList = sup2Goods.get(maker_id);
                                        if (goodsList == null) {
                                                goodsList = new ArrayList<Long>();
                                                sup2Goods.put(maker_id, goodsList);
                                        }
                                        goodsList.add((Long)qr.getObject(1));
                                }
                                return sup2Goods;
                        } finally {
                                qr.close();
                        }
                }


                /**
                 * システム商品を除き、商品グループIDごとの商品IDマップを作成する。
                 */
                public Map<Long, ArrayList<Long>> mapIdsByGroup() {
                        Map<Long, ArrayList<Long>> group2Goods = new HashMap<Long,ArrayList<Long>>();
                        // Same grouping again, keyed by goods group id, with system goods
                        // excluded.
                        QueryResult qr = session.executeQuery("select gds_goods_group_id,f_id from gs_goods where gds_system is null");
                        try {
                                while (qr.next()) {
                                        Long groupId = (Long)qr.getObject(0);
                                        ArrayList<Long> goodsList = group2Goods.get(groupId);
                                        if (goodsList == null) {
                                                goodsList = new ArrayList<Long>();
                                                group2Goods.put(groupId, goodsList);
                                        }
                                        goodsList.add((Long)qr.getObject(1));
                                }
                                return group2Goods;
                        } finally {
                                qr.close();
                        }
                }
                
                
                public Set<Long> findSupplierIds(final Set<Long> goodsSet) {
                        final Set<Long> supplierSet = new HashSet<Long>();
                        // The group by clause returns each supplier once, and the HashSet also
                        // removes duplicates.
                        session.forEachRow(null, "select gds_main_supplier_id from gs_goods where f_id in ([) group by gds_main_supplier_id",
                                new Object[] {goodsSet.toArray(new Long[0])}, new QueryResult.ResultHandler() {
                                public void handle(QueryResult qr) {
                                        Long id = (Long)qr.getObject(0);
                                        supplierSet.add(id);
                                }
                        });
                        return supplierSet;
                }

                /** 商品コード生成 */
                public int generateCode() {
                        // The counter is keyed by the table name, so all goods codes come from one
                        // sequence.
                        return Counter.nextCounterValue(session, getTableName());
                }

                /** 商品コードを登録 */
                public int registerUsedCode(int value) {
                        // Moves the same table-name counter forward to the given value, so a code
                        // entered by hand is not handed out again by generateCode.
                        return Counter.advanceCounterTo(session, getTableName(), value);        
                }

                
                /**
                 * 使用すべきコードを探して予約する。
                 * 
                 * この予約は、別のセッションで独自にトランザクションを形成して行う。
                 * オプティミスティックロックに失敗した場合はリトライを行う。
                 * 
                 * @param request
                 *                最低としてこの値以上のものを予約すべき
                 * @return 実際に予約されたコード
                 */
                public int reserveCode(int request) {
                        // Codes start at 1; zero or a negative request is rejected at once.
                        if (request < 1) throw new IllegalArgumentException();
                        String tableName = getTableName();

                        // オプティミスティックロックが外れるので、それをリトライする
                        outer: while (true) {
                                try {

                                        // レコードにトランザクション処理を行うため、別のセッションを使用する        
                                        Session newSession = session.getDatabase().openSession();
                                        try {

                                                // gs_goods表の、最大の商品コード値+1を取得して、これと要求値の大きい方を選ぶ
                                                Integer value = (Integer)session.queryValue("select max(gds_code) from gs_goods");
                                                if (value != null) request = Math.max(value + 1, request);

                                                // カウンタレコードを取得する。無ければ作成する
                                                Counter.CounterStore store = newSession.getStore(Counter.class);
                                                // An existing counter row is read by name; a missing
                                                // one is created in memory and written below.
                                                Counter counter = store.getSingleRecord("cnt_name=?", new Object[] {tableName});
                                                if (counter == null) {
                                                        counter = store.newRecord();
                                                        counter.cnt_name = tableName;
                                                } 
                                                
                                                // 同値である場合、単に値を返す
                                                if (request == counter.cnt_value) {
                                                        return request;
                                                }

                                                // カウンタ最大値を超えたら1に戻す
                                                counter.cnt_value = request;
                                                // A maximum of 0 or less means no limit; for example
                                                // with maximum 100 and a request of 121, the counter
                                                // is reset to 1 and 1 is returned.
                                                if (counter.cnt_maximum > 0 && counter.cnt_value > counter.cnt_maximum) {
                                                        counter.cnt_value = 1;
                                                }
                                                counter.write(null);

                                                // コミットする
                                                newSession.commit();

                                                // 結果
                                                return counter.cnt_value;
                                        } finally {
                                                // Runs on every exit, including the early return and
                                                // an exception, so each retry closes its session.
                                                newSession.close();
                                        }
                                } catch (DbException ex) {
                                        continue outer;
                                }
                        }
                }

                /** 保存された商品の、変更するためのコピー。無ければnull */
                public Goods copyGoods(Long goodsId) {
                        Goods goods = findRecord(goodsId);
                        // Returns a clone, so the caller can edit it without touching the cached
                        // stored record.
                        return goods == null ? null : (Goods)goods.clone();
                }

                public Goods copyGoods(final Goods src) {

                        // 商品のコピーを作成する
                        Goods dst = newRecord();
                        dst.gds_name = src.gds_name;
                        dst.gds_yomi = src.gds_yomi;
                        dst.gds_maker_id = src.gds_maker_id;
                        dst.gds_main_supplier_id = src.gds_main_supplier_id;
                        dst.gds_spec = src.gds_spec;                        
                        dst.gds_measure = src.gds_measure;
                        dst.gds_qty_per_case = src.gds_qty_per_case;
                        dst.gds_qty_per_board = src.gds_qty_per_board;
                        dst.gds_staple_id = src.gds_staple_id;
                        dst.gds_frac_quantity = src.gds_frac_quantity;
                        dst.gds_frac_selling = src.gds_frac_selling;
                        dst.gds_goods_group_id = src.gds_goods_group_id;
                        dst.gds_has_extra_name = src.gds_has_extra_name;
                        dst.gds_var_purchase_price = src.gds_var_purchase_price;
                        dst.gds_var_sales_price = src.gds_var_sales_price;
                        dst.gds_limit_type = src.gds_limit_type;
                        dst.gds_window_time = src.gds_window_time;
                        dst.gds_unit = src.gds_unit;
                        dst.gds_code = generateCode();
                        dst.gds_no_taxed = src.gds_no_taxed;
                        dst.gds_instore_barcode = src.gds_instore_barcode;
                        dst.gds_registered_date = new EDate();
                        dst.gds_height = src.gds_height;
                        dst.gds_width = src.gds_width;
                        dst.gds_depth = src.gds_depth;
                        
                        // Written first so that the dependent copies below can be keyed by
                        // dst.f_id.
                        dst.write(null);

                        // {@link PriceSlot}のコピー。
                        PriceSlot.PriceSlotDao slotStore = session.getStore(PriceSlot.class);
                        // Price slots, order policy, fill settings and locations are each copied
                        // from the source id to the new id.
                        slotStore.copySlots(src.f_id, dst.f_id);
                        
                        // {@link OrderPolicy}のコピー
                        OrderPolicy.OrderPolicyStore policyStore = session.getStore(OrderPolicy.class);
                        policyStore.copyPolicy(src.f_id, dst.f_id);

                        // {@link DepotFill}のコピー
                        DepotFill.DepotFillStore fillUpStore = session.getStore(DepotFill.class);
                        fillUpStore.copyGoods(src.f_id, dst.f_id);
                        
                        // GoodsLocationのコピー
                        GoodsLocation.GoodsLocationStore goodsLocStore = session.getStore(GoodsLocation.class);
                        goodsLocStore.copyGoods(src.f_id, dst.f_id);
                        
                        return dst;
                }
                
                @Override
                public void fireChangedRecord(Object sender, Goods r) {
                        // A null record is ignored instead of being passed on.
                        if (r == null) return;
                        
                        // システム商品の変更は通知しない
                        if (r.getSystem() != null) return; 
                        super.fireChangedRecord(sender, r);
                }

                @Override
                public void fireChangedSet(Object sender, Set<Long> idSet) {
                        // Copied first so the removeAll below does not change the caller's set.
                        idSet = new HashSet<Long>(idSet);
                        // システム商品は除外する
                        idSet.removeAll(findIdSet("gds_system is not null"));
                        super.fireChangedSet(sender, idSet);
                }

                /**
                 * JANコードの先頭文字列から、対象となる一群のレコードIDを取得する。
                 */
                public Set<Long> findIdsByJanHead(JanType type, String head) {
                        
                        // ヘッドの文字数が0であれば、全IDを返す
                        if (head.length() == 0) return listAllIdSet();
                        
                        // ヘッドの文字数が長すぎれば、何も存在しない
                        if (head.length() > type.size) return Collections.emptySet();
                        
                        // 0を調整する文字数を計算
                        int filling = type.size - head.length();
                        // For example a type size of 5 with head "123" leaves 2 digits to fill.
                        assert filling >= 0;
                        
                        // 最小の数値と、最大の数値を算出。たとえば、headが123で補充が1桁の場合、minは11230, maxは11240となる
                        long min, max;
                        try {
                                // The leading 1 matches the stored JAN encoding; a head that does
                                // not parse as digits gives an empty set.
                                min = Long.parseLong("1" + head);
                                // max is one step above the head, so the range covers every code
                                // that starts with exactly this head.
                                max = min + 1;
                        } catch (Exception ex) {
                                return Collections.emptySet();
                        }
                        
                        // 0補充を正しく行う
                        while (filling-- > 0) {
                                // Each filled digit multiplies both bounds by 10; with head "123"
                                // and one digit to fill, 1123 and 1124 become 11230 and 11240.
                                min *= 10;
                                max *= 10;
                        }
                        
                        // The lower bound is inclusive and the upper bound exclusive, so for the
                        // example above the codes 11230 to 11239 match.
                        String sql = min + " <= gds_jan_code and gds_jan_code < " + max;
                        if (log.isTraceEnabled()) log.trace("getIdsByJanHead " + sql);
                        return findIdSetFiltered(sql);
                }
                
        }
        
        
        public Goods[] getAltGoodsList() {
                GoodsStore goodsStore = (GoodsStore)getStore();
                // Finds the goods that name this record as their alternative, the reverse of
                // getAltGoods.
                return goodsStore.getRecordsWhere(null, "gds_alt_goods_id=" + f_id);
        }
        
        public Goods getAltGoods() {
                // Follows this record's own gds_alt_goods_id to a single goods.
                return (Goods)findById(gds_alt_goods_id);
        }

        public com.cm55.gs.db.value.GsPrice getPurchasePrice(EDate date, PriceSlot.PriceKind kind) {
                assert kind.sales;
                PriceSlot.PriceSlotDao priceSlotStore = getSession().getStore(PriceSlot.class);
                return priceSlotStore.priceOfKind(this, kind, date).getSalesPrice(); 
        }

        public com.cm55.gs.db.value.GsPrice getSellingPrice(EDate date, PriceSlot.PriceKind kind) {
                assert !kind.sales;
                PriceSlot.PriceSlotDao priceSlotStore = getSession().getStore(PriceSlot.class);
                return priceSlotStore.priceOfKind(this, kind, date).getCostPrice(); 
        }
        
        /**
         * この商品を参照しているレコードの説明を返す。
         * deleteWithRelationsで一緒に削除されるクラスは除く。
         */
        public String findDependentIds() {
                // The ten classes excluded here are the same ten that deleteWithRelations clears,
                // so any referrer reported would still hold a reference after that deletion.
                Set<Class<? extends Record>> except = new HashSet<Class<? extends Record>>();
                except.add(PriceSlot.class);
                except.add(PriceState.class);
                except.add(OrderPolicy.class);
                except.add(DepotFill.class); 
                except.add(PurchasePrice.class);
                except.add(DepotInventory.class);
                except.add(GoodsInventory.class);
                except.add(GoodsImage.class);
                except.add(GoodsLocation.class);
                except.add(UserColString.class);
                return describeReferrers(except);
        }
        
        public void deleteWithRelations(final Object sender) {
                Session ses = getSession();
                // Every removal below runs inside this one transaction; an exception before commit
                // skips it, and the rollback in finally then undoes the work already done.
                Transaction tran = ses.beginTransaction();
                try {                        

                        // 価格スロットリスト
                        PriceSlot.PriceSlotDao priceSlotStore = ses.getStore(PriceSlot.class);
                        // Price slots are handled through refreshForGoods rather than a delete
                        // call like the other stores.
                        priceSlotStore.refreshForGoods(sender, f_id);
                        
                        // 在庫価格状態リスト
                        PriceState.PriceStateStore stateStore = ses.getStore(PriceState.class);
                        stateStore.deleteForGoods(sender, f_id);

                        // 注文方針
                        OrderPolicy.OrderPolicyStore policyStore = ses.getStore(OrderPolicy.class);
                        policyStore.deleteByGoods(sender, f_id);

                        // 補充設定
                        DepotFill.DepotFillStore fillUpStore = ses.getStore(DepotFill.class);
                        fillUpStore.deleteForGoods(sender, f_id);

                        // 仕入れ先
                        PurchasePrice.PurchasePriceStore suppStore = ses.getStore(PurchasePrice.class);
                        suppStore.deleteByGoodsId(sender, f_id);

                        
                        // 倉庫在庫
                        DepotInventory.DepotInventoryStore depotInvStore = ses.getStore(DepotInventory.class);
                        depotInvStore.deleteForGoods(sender, f_id);
                        
                        // 商品在庫
                        GoodsInventory.GoodsInventoryStore goodsInvStore = ses.getStore(GoodsInventory.class);
                        goodsInvStore.removeByGoods(sender, f_id);

                        // 商品イメージ
                        GoodsImage.GoodsImageStore gis = ses.getStore(GoodsImage.class);
                        gis.deleteByGoodsId(sender, f_id);
                        
                        // 商品ロケーション
                        GoodsLocation.GoodsLocationStore locStore = ses.getStore(GoodsLocation.class);
                        locStore.deleteForGoods(sender, f_id);
                        
                        // ユーザ文字列
                        UserColString.UserColStringStore strStore = 
                                ses.getStore(UserColString.class);
                        // User strings are removed by target id only, without the sender passed to
                        // the other stores.
                        strStore.deleteByTarget(f_id);
                        
                        // これは最後にしないといけない
                        delete(sender);
                        
                        tran.commit();
                } finally {
                        tran.rollback();
                }               
        }
                
        /** 読み仮名を(あれば)優先し、次に商品名、仕様でソートするcomparator */
        static public final Comparator<Goods> NAME_ORDER = new Comparator<Goods>() {
                public int compare(Goods g1, Goods g2) {
                        
                        // 読み仮名が存在していれば読み仮名でソート
                        // 両方とも読み仮名が存在していなければ商品名でソート
                        // 片方に読み仮名があれば読み仮名のある方を前に
                        
                        int y1 = g1.gds_yomi.length();
                        int y2 = g2.gds_yomi.length();
                        if (y1 > 0 && y2 > 0) {
                                int r = g1.gds_yomi.compareTo(g2.gds_yomi);
                                if (r != 0) return r;
                        } else { 
                                // Here exactly one reading is non-empty, so that record sorts
                                // first whatever the names; for example a reading "b" against an
                                // empty reading returns -1.
                                if (y1 > 0) return -1;
                                if (y2 > 0) return +1;
                        }
                         
                        // 商品名比較        
                        int r = g1.gds_name.compareTo(g2.gds_name);
                        if (r != 0) return r;
                        
                        // 仕様比較
                        return g1.gds_spec.compareTo(g2.gds_spec);
                }
        };

        /** セッションにあるシステム商品以外の全ての商品をターゲットとして渡す */
        static public class GoodsTargetHandler extends ClassTree.ClassTreeHandler {
                public GoodsTargetHandler(ClassTree classTree) {
                        super(classTree);
                }

                @Override
                protected Set<Long> getAllTargetIds() {
                        // The store is fetched through the handler's session, so the targets are
                        // those of that session.
                        GoodsStore goodsStore = session.getStore(Goods.class);
                        long s = 0;
                        if (log.isTraceEnabled()) {
                                // Timing is captured only when trace logging is on; otherwise s
                                // stays 0 and nothing below is logged.
                                s = System.currentTimeMillis();
                                log.trace("CTHandler.getAllTargetIds start:s"+s);
                        }

                        // システム商品を除いたもののみをターゲットとする
                        Set<Long> result = goodsStore.getNonSystemIds();
                        
                        if (log.isTraceEnabled()) {
                                long e = System.currentTimeMillis();
                                log.trace("end:" + e);
                                // Integer division reports whole seconds; for example 2500 ms is
                                // logged as 2.
                                log.trace("passed:"+(e-s)/1000);
                        }
                        return result;
                }
                
        }

        public static void ensureAllSystemGoods(Session session) {
                GoodsStore goodsStore = session.getStore(Goods.class);
                // Calls ensureSystemGoods for every DiscountType, so after this each discount kind
                // has exactly one system goods, created if it was missing.
                for (DiscountType system: DiscountType.values()) goodsStore.ensureSystemGoods(system);
        }

}
