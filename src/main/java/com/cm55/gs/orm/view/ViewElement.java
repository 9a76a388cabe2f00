package com.cm55.gs.orm.view;

/**
 * ビューに並べられる要素(表)。
 */
public interface ViewElement {
}
