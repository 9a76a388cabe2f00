package com.cm55.ui2;

/** NBlankクラスは、レイアウト作成のためのダミーコントロールのためのクラスである。
 */
public class Blank {

}
