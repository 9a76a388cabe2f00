package com.cm55.ui2;

/**
 * ツールバーを表す。
 *
 */
public interface Toolbar extends Spaced {}
