/*
 * Maps an integer index to a color for the caller to use.
 */
package com.cm55.ui;

import org.eclipse.swt.graphics.Color;

/**
 * 状態に応じた色を返します。
 */
public interface ColorProvider {

  Color colorAt(int index);
}
