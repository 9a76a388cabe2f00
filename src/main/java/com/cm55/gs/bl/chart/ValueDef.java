/*
 * Names one kind of chart value together with its unit; ValueDefs sets its owner and the array
 * index that ValueSets use to store it.
 */
package com.cm55.gs.bl.chart;

/**
 * チャートに使用する値の定義。名称と単位
 */
public class ValueDef {

	/** 名称 */
	public final String name;

	/** 単位 */
	public final String unit;

	ValueDefs owner;

	int index;

	/**
	 * 名称と単位を指定して作成
	 */
	public ValueDef(String name, String unit) {
		this.name = name;
		this.unit = unit;
	}

	/** 指定した名称を持つ値の定義を作成 */
	public ValueDef(String name) {
		this.name = name;
		// With no separate unit given, the name doubles as the unit.
		this.unit = name;
	}

	public int getIndex() {
		return index;
	}

	public ValueDefs getOwner() {
		return owner;
	}

	/** 名称と単位の文字列表現を取得 */
	public String toString() {
		return new StringBuilder("(").append(name).append(",").append(unit).append(")").toString();
	}
}
