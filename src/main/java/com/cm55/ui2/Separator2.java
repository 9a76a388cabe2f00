package com.cm55.ui2;

/**
 * セパレータを表す。
 *
 */
public interface Separator2 extends Spaced
{

}
