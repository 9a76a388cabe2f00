package com.cm55.gs.swt.imp;

/**
 * 妥当性確認可能であることを表す。
 */
public interface Validatable {

	/**
	 * データが妥当であるかどうかを判定する。
	 * 
	 * @return 妥当であればtrue
	 */
	boolean isValid();

}
