/*
 * A mutable holder for three price parts (body, tax and carfare), built from GsPrice values, from
 * plain doubles, or defaulting to zero.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.value.GsPrice;

public class PriceSet {

	public GsPrice bodyPrice;
	public GsPrice taxPrice;
	public GsPrice carfare;
	
	/**
	 * コンストラクタ。
	 */
	public PriceSet() {
		// All three parts start at GsPrice.ZERO rather than null, so toString and callers see zero
		// amounts.
		bodyPrice = GsPrice.ZERO;
		taxPrice = GsPrice.ZERO;
		carfare = GsPrice.ZERO;
	}
	public PriceSet(GsPrice bodyPrice, GsPrice taxPrice, GsPrice carfare) {
		this.bodyPrice = bodyPrice;
		this.taxPrice = taxPrice;
		this.carfare = carfare;
	}

	/**
	 * コンストラクタ。
	 */
	public PriceSet(double bodyPrice, double taxPrice, double carfare) {

		// Each double is boxed and wrapped in its own GsPrice.
		this.bodyPrice = new GsPrice(Double.valueOf(bodyPrice));
		this.taxPrice = new GsPrice(Double.valueOf(taxPrice));
		this.carfare = new GsPrice(Double.valueOf(carfare));
	}
	
	/**
	 * 文字列表現。
	 */
	@Override
	public String toString() {
		return "bodyPrice:"+bodyPrice+", taxPrice:"+taxPrice+", carfare:"+carfare;
	}
}
