/*
 * Holds product identity constants and a serializable record of a database version number, which
 * defaults to the version this build expects.
 */
package com.cm55.gs;

import com.cm55.util.Bean;

import java.io.Serializable;

@Bean public final class Version implements Serializable {
	
	/** 商品スタッフIIの製品名。*/
	public final static String PRODUCT_NAME = "商品スタッフII";
	
	/** 商品スタッフIIのバージョン。 */
	public final static String VERSION_STRING = "1.26.9.1";
	
	/** 現在のデータベースバージョン数値 */
	public final static int CURRENT_DATABASE_VERSION = 516;

	/** 仕様バージョン */
	public final static String SPEC_VERSION = "1.5";
	
	/** 商品スタッフIIの製造者。*/
	public final static String VENDOR_NAME = "Sample Systems Inc.";

	private static final long serialVersionUID = 1L;
	
	/**
	 * このバージョンのデータベースバージョン数値。
	 * 初期値はVersion.CURRENT_DATABASE_VERSION。
	 */
	public int databaseVersion = CURRENT_DATABASE_VERSION;
	
	/**
	 * Reports only the instance's databaseVersion; the static constants are not included.
	 */
	@Override public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("databaseVersion:").append(databaseVersion);
		return sb.toString();
	}
}
