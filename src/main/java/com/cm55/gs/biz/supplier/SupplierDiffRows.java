/*
 * Collects order-builder rows for one fixed supplier. Each added row is a manual row with an
 * absolute cost for the given goods, buying name, quantity and price.
 */
package com.cm55.gs.biz.supplier;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

public class SupplierDiffRows extends OrderBuilder {

    private static final Logger log = LogFactory2.getLogger(SupplierDiffRows.class);

    private final Supplier supplier;

    public SupplierDiffRows(Session session, Supplier supplier) {
        super(session);
        assert supplier != null;
        this.supplier = supplier;
    }

    public ManualRow addRow(
            Goods goods, String nameBuying, GsQuantity qty, GsPrice price) {
        ManualRow row = new ManualRow(
                supplier, goods, nameBuying, qty, price, /*isAbsoluteCost*/true);
        addRow(row);
        return row;
    }

    @Override
    public ManualRow getRow(int row) {
        // Rows added through the addRow above are ManualRow instances, and this cast relies on
        // that.
        return (ManualRow)super.getRow(row);
    }
}
