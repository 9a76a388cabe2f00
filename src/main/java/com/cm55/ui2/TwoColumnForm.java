package com.cm55.ui2;

/**
 * 2カラムのフォームを表す。
 *
 */
public interface TwoColumnForm extends Spaced {}
