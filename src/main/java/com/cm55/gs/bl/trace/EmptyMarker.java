package com.cm55.gs.bl.trace;

/**
 * マーカ用の空クラス。
 */
public class EmptyMarker {

}
