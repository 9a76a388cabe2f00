/*
 * Fills a PopupSelector with the constants of an enum class, optionally preceded by an entry whose
 * item is null.
 */
package com.cm55.gs.swt.popup;

import java.lang.reflect.Array;

import org.eclipse.swt.widgets.Shell;

/**
 * 列挙の値から一つ選ばせるポップアップ。表示は{@link #getLabel(Enum)}で決める。
 * withNone なら先頭に「（なし）」を置き、それを選ぶとnullを渡す。
 */
public class EnumPopup<E extends Enum<E>> extends PopupSelector<E> {

  @SuppressWarnings("unchecked")
  public EnumPopup(Shell parentShell, Class<E> enumClass, boolean withNone) {
    super(parentShell);
    E[] values = enumClass.getEnumConstants();
    int offset = withNone? 1:0;
    // Array.newInstance yields an array of the enum's runtime type; e.g. three constants with
    // withNone give length 4, null at index 0 and the constants at 1 to 3.
    E[] items = (E[])Array.newInstance(enumClass, values.length + offset);
    String[] labels = new String[items.length];
    if (withNone) labels[0] = "（なし）";
    for (int i = 0; i < values.length; i++) {
      items[i + offset] = values[i];
      // getLabel runs inside the constructor, before a subclass's own fields are set.
      labels[i + offset] = getLabel(values[i]);
    }
    setItems(list, items, labels);
  }

  /** 表示する文字列 */
  protected String getLabel(E value) {
    return value.toString();
  }

  @Override
  protected void decide(int index) {
    // 「（なし）」のnullも渡す
    if (index < 0 || index >= objects.size()) return;
    super.decide(index);
  }
}
