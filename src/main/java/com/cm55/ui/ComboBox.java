/*
 * Keeps a copy of the item objects beside the texts passed to ComboField, so the selected index
 * maps back to its object.
 */
package com.cm55.ui;

import java.util.List;

import org.eclipse.swt.widgets.Control;

/**
 * 値オブジェクトを持つコンボボックス。
 * Each item is shown by its toString(); getSelected returns the object of the selected item.
 */
public class ComboBox<T> extends ComboField {

  private Object[] values = new Object[0];

  /** 値オブジェクトを設定する。表示はtoString() */
  public void setItems(T[] items) {
    values = items.clone();
    String[] texts = new String[items.length];
    // String.valueOf shows a null item as "null" instead of throwing.
    for (int i = 0; i < items.length; i++) texts[i] = String.valueOf(items[i]);
    super.setItems(texts);
  }

  public void setItems(List<T> items) {
    setItems((T[]) items.toArray());
  }

  @Override
  public void setItems(String[] items) {
    values = items.clone();
    super.setItems(items);
  }

  /** 選択中の値。未選択ならnull */
  @SuppressWarnings("unchecked")
  public T getSelected() {
    int index = getSelectionIndex();
    // Returns null both for no selection (index -1) and for an index past the stored values.
    if (index < 0 || index >= values.length) return null;
    return (T) values[index];
  }

  /** 選択後にフォーカスを移すコントロールを指定する */
  public void bind(Control focusTarget) {
    setFocusTarget(focusTarget);
  }
}
