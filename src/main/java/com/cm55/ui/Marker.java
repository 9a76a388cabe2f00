package com.cm55.ui;

/**
 * マークインターフェイス。
 * 実装すべきメソッドは特にない。
 */
public interface Marker {}
