package com.cm55.ui2;

/**
 * メニューバーを表す。
 *
 */
public interface Menubar extends Spaced {}
