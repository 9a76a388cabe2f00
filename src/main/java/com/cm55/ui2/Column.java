package com.cm55.ui2;

/**
 * 縦一列に並べるコンテナを表す。
 *
 */
public interface Column extends Spaced {}
