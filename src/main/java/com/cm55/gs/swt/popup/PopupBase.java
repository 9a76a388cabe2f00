/*
 * Holds only a nested alias of PopupSelector.IndexCallback; the protected constructor limits
 * creation to subclasses and the package.
 */
package com.cm55.gs.swt.popup;

/**
 * ポップアップで選ばれた項目を受け取るコールバックの名前（{@link PopupSelector.IndexCallback}と同じもの）。
 */
public class PopupBase {

  public static abstract class IndexCallback<T> extends PopupSelector.IndexCallback<T> {}

  protected PopupBase() {}
}
