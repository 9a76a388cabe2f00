package com.cm55.ui2;

/**
 * NWidgetインターフェースは、コントロールの種類を明確化するのに用いるインターフェースである。
 *
 */
public interface Widget2 extends Control2 {

}
