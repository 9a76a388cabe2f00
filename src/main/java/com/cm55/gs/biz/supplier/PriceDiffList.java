/*
 * Lists supplier price-difference records with one processing status, optionally for one supplier,
 * wrapped as rows and sorted by supplier id. Rows load lazily in ensureLoaded. setType,
 * setSupplier, reset and removeRow drop the rows, so the next size or getRow queries again.
 * findDiffs asks the store to create new differences up to a date and drops the cached rows when
 * any were created.
 */
package com.cm55.gs.biz.supplier;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierPriceDiff;
import com.cm55.gs.orm.Session;
import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.Arrays;
import java.util.Comparator;

/**
 * 仕入れ価格差リスト
 *
 */
public class PriceDiffList {

    private static final Logger log = LogFactory2.getLogger(PriceDiffList.class);

    public class DiffRow {
        public final SupplierPriceDiff diff;
        private DiffRow(SupplierPriceDiff rec) {
            this.diff = rec;
        }
    }

    protected Session session;
    protected Supplier supplier;
    protected SupplierPriceDiff.ProcStatus type = SupplierPriceDiff.ProcStatus.NONE;
    protected DiffRow rows[];

    public PriceDiffList(Session sql) {
        this.session = sql;
    }

    public void setType(SupplierPriceDiff.ProcStatus type){
        assert type != null;
        this.type = type;
        rows = null;
    }
    public SupplierPriceDiff.ProcStatus getType() {return type;}

    public void setSupplier(Supplier supplier) {
        this.supplier = supplier;
        rows = null;
    }
    public Supplier getSupplier() {return supplier;}

    public void reset() {
        this.rows = null;
    }

    public int size() {
        ensureLoaded();
        return rows.length;
    }
    public DiffRow getRow(int row) {
        ensureLoaded();
        return rows[row];
    }

    /**
     * Unlinks the record's groups, then clears rows so the next access queries again and reflects
     * that change.
     */
    public void removeRow(int row) {
        ensureLoaded();
        DiffRow rec = getRow(row);
        rec.diff.unlinkGroups(/*progressTracker*/null);
        rows = null;
    }

    protected void ensureLoaded() {
        if (rows != null) return;
        Session.WhereClause w = new Session.WhereClause();
        // The status is matched by its enum ordinal, so reordering the ProcStatus constants
        // changes which rows match.
        w.add("spd_proc_type=" + type.ordinal());
        if (supplier != null) {
            w.add("spd_supplier_id="+supplier.f_id);
        }
        SupplierPriceDiff.SupplierPriceDiffStore sps =
                session.getStore(SupplierPriceDiff.class);
        SupplierPriceDiff [] primes = sps.findBySql((ProgressTracker)null,
                "select f_id from gs_supp_price_diff" + w);
        // Sorts by supplier id alone; Arrays.sort on objects is stable, so rows of one supplier
        // keep their query order.
        Arrays.sort(primes, new Comparator<SupplierPriceDiff>(){
            @Override
            public int compare(SupplierPriceDiff o1, SupplierPriceDiff o2) {
                return (int)Math.signum(o1.spd_supplier_id - o2.spd_supplier_id);
            }});
        ArrayConverter<SupplierPriceDiff, DiffRow> ac = new ArrayConverter<SupplierPriceDiff, PriceDiffList.DiffRow>(DiffRow.class) {

            @Override
            public DiffRow convert(SupplierPriceDiff src) {
                return new DiffRow(src);
            }

        };
        rows = ac.convertToArray(primes);
    }

    /**
     * Passes the current supplier filter, which may be null, along with trc and checkGain to
     * createDiffs, and returns the records it created.
     */
    public SupplierPriceDiff[] findDiffs(ProgressTracker progressTracker, EDate end, Trace trc, boolean checkGain) {

        SupplierPriceDiff.SupplierPriceDiffStore sps =
                session.getStore(SupplierPriceDiff.class);
        SupplierPriceDiff[] rc = sps.createDiffs(progressTracker, end, supplier, trc, checkGain);
        if (rc.length > 0) {rows = null;}
        return rc;
    }

}
