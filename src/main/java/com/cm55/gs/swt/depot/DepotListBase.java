/*
 * A combo panel for picking one element of a typed array, optionally preceded by a none entry that
 * stands for null. When a session is set, reload clears the data and lets a subclass fill objects
 * and one of four parallel label arrays through loadObjects or loadItems. It then rebuilds the
 * combo and re-selects the previous choice. Selecting through select and its aliases posts
 * nothing; only a user choice in the combo posts a DepotSelectedEvent. Whenever the none entry is
 * present, combo positions are one higher than object positions.
 */
package com.cm55.gs.swt.depot;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;

import com.cm55.gs.swt.depot.selection.DepotSelectedEvent;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ChoiceVar;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

/**
 * 記録等の並びから一つを選ぶコンボのパネル。セッションが与えられると{@link #loadObjects()}か
 * {@link #loadItems()}で objects と表示文字列（labels, items, itemNames, names のどれか）を読み込む。
 * none なら先頭に「指定無し」を置き、それはnullを表す。選択が変わると{@link DepotSelectedEvent}を送る。
 */
public abstract class DepotListBase<T> extends BasePanel {

  /**
   * Shown as combo entry 0 when none is set; choosing it yields a null selection.
   */
  public static final String NONE_LABEL = "指定無し";

  @FieldMarker
  public Combo combo;

  /** 「指定無し」を置くか */
  protected final boolean none;

  protected final String title;

  /** 選べるもの */
  protected T[] objects;

  /** 表示文字列。画面によって名前が違う */
  protected String[] labels, items, itemNames, names;

  /** 選ばれているもの */
  protected T selected;

  protected DepotListBase(String title) {
    this(false, title);
  }

  protected DepotListBase(boolean none, String title) {
    this.none = none;
    this.title = title;
    // The choice starts with no entries, and fill adds them once data is loaded; user selections
    // are routed by name to comboSelected.
    Item2 item = new ChoiceVar("combo", new String[0], "comboSelected");
    // A non-null title wraps the choice in a labelled item.
    if (title != null) item = new TextItem(null, title, item);
    panelItem = new ControllerItem(this, item);
  }

  /** objects と表示文字列を読み込む。画面はこれか{@link #loadItems()}を上書きする */
  protected void loadObjects() {
  }

  protected void loadItems() {
  }

  @Override
  protected void onSessionSet() {
    super.onSessionSet();
    reload();
  }

  /** 読み込み直す。選ばれていたものが残っていれば選び直す */
  public void reload() {
    // The old selection is kept so select can find an equal element in the new data; if it is
    // gone, the combo falls back to the none entry or to no selection.
    T old = selected;
    objects = null;
    labels = items = itemNames = names = null;
    loadObjects();
    // loadItems is consulted only when loadObjects left objects null.
    if (objects == null) loadItems();
    fill();
    select(old);
  }

  /** 選べるものを与える。表示は toString */
  public void setObjects(T[] values) {
    T old = selected;
    objects = values;
    labels = new String[values.length];
    for (int i = 0; i < values.length; i++) labels[i] = String.valueOf(values[i]);
    items = itemNames = names = null;
    fill();
    select(old);
  }

  public void setDepots(T[] values) {
    setObjects(values);
  }

  /**
   * labels wins over items, then itemNames, then names, so only the first non-null array is ever
   * shown.
   */
  private String[] texts() {
    if (labels != null) return labels;
    if (items != null) return items;
    if (itemNames != null) return itemNames;
    return names;
  }

  private void fill() {
    if (combo == null || combo.isDisposed()) return;
    combo.removeAll();
    if (none) combo.add(NONE_LABEL);
    String[] texts = texts();
    // The entry count follows objects, not the labels: three objects with a two-element label
    // array give the entries label0, label1 and "".
    int count = objects == null? 0:objects.length;
    for (int i = 0; i < count; i++) combo.add(texts != null && i < texts.length && texts[i] != null? texts[i]:"");
  }

  public T[] getObjects() {
    return objects;
  }

  // 取得

  public T getSelected() { return selected; }
  public T getSelectedItem() { return selected; }
  public T getValue() { return selected; }
  public T getDepot() { return selected; }
  public T getSelectedDepot() { return selected; }
  public T getTerminal() { return selected; }
  public T getStapleKind() { return selected; }
  public T getContactKind() { return selected; }
  public T getMethod() { return selected; }

  // 設定。知らせない

  /**
   * 選ぶ。並びに無いもの（nullを含む）は、none なら「指定無し」、そうでなければ選択無しにする。
   * 同じ記録の別インスタンスも equals で見つける。
   */
  public void select(T value) {
    selected = null;
    int index = -1;
    if (value != null && objects != null) {
      for (int i = 0; i < objects.length; i++) {
        if (objects[i] == value || objects[i] != null && objects[i].equals(value)) {
          selected = objects[i];
          // The combo index is shifted past the none entry, e.g. objects[2] with none becomes
          // index 3.
          index = i + (none? 1:0);
          break;
        }
      }
    }
    // A value not found, including null, picks the none entry at index 0 when present; otherwise
    // index stays -1 and the combo is cleared.
    if (selected == null && none) index = 0;
    // selected is already updated here, so the getters work even before the combo exists.
    if (combo == null || combo.isDisposed()) return;
    if (index < 0) combo.deselectAll();
    else combo.select(index);
  }

  public void setValue(T value) { select(value); }
  public void setDepot(T value) { select(value); }
  public void setTerminal(T value) { select(value); }
  public void setMethod(T value) { select(value); }
  public void setContactKind(T value) { select(value); }

  public Item2 getPanel() {
    return getItem();
  }

  @Override
  protected void updateEnabled() {
    if (combo != null && !combo.isDisposed()) combo.setEnabled(enabled);
  }

  @MethodAnnotation
  public void comboSelected(SelectionEvent e) {
    // Converts back to an object position: with none, the first entry gives -1 and a null
    // selection, and this adjusted index is what the event carries.
    int index = combo.getSelectionIndex() - (none? 1:0);
    selected = index >= 0 && objects != null && index < objects.length? objects[index]:null;
    post(new DepotSelectedEvent(index, selected));
  }
}
