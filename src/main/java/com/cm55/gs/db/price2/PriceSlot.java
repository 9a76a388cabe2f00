/*
 * Holds one entry of a price schedule: the date it takes effect, a unit price, and a tax
 * treatment. The tax treatment is stored as its TaxTreatment ordinal and rebuilt through values()
 * on read. toString renders date:price followed by a one-character tax tag.
 */
package com.cm55.gs.db.price2;

import com.cm55.gs.db.tax.TaxTreatment;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.util.EDate;

import java.io.Serializable;

/**
 * 商品単価を保持するクラス。
 */
public class PriceSlot implements Serializable {

  private static final long serialVersionUID = 1L;

  private EDate date;
  private int taxTypeIndex;
  public GsPrice unitPrice;

  public PriceSlot(EDate date, GsPrice unitPrice, TaxTreatment taxType) {
    this.date = date;
    this.unitPrice = unitPrice;
    // The tax type is stored as its enum ordinal, so reordering or inserting TaxTreatment constants
    // changes the meaning of serialized slots.
    this.taxTypeIndex = taxType.ordinal();
  }
  public TaxTreatment getTaxType() {
    // An index beyond the current constants makes this array lookup throw
    // ArrayIndexOutOfBoundsException.
    return TaxTreatment.values()[taxTypeIndex];
  }
  public void setTaxType(TaxTreatment type) {
    taxTypeIndex = type.ordinal();
  }
  public EDate getDate() {
    return date;
  }
  public void setDate(EDate date) {
    this.date = date;
  }
  public GsPrice getUnitPrice() {
    return unitPrice;
  }
  public void setUnitPrice(GsPrice value) {
    this.unitPrice = value;
  }
  public String toString() {
    String type = "";
    switch(getTaxType()) {
    case EXCLUDED: type = "別"; break;
    case INCLUDED: type = "込"; break;
    // Any constant other than EXCLUDED and INCLUDED falls to this third tag.
    default: type = "無"; break;
    }
    return date + ":"+unitPrice + "("+type+")";
  }
}
