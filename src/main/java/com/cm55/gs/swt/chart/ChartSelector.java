/*
 * Wraps a combo of names and keeps the chosen position in index, which survives a new list of
 * names when it is still in range. setModel and subclasses pass the names to setNames. The combo's
 * selection calls comboSelected, which updates index and calls the onChanged hook that subclasses
 * override.
 */
package com.cm55.gs.swt.chart;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;

import com.cm55.gs.bl.chart.SampleChart;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ChoiceVar;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

/**
 * チャートの集計項目（値の定義）を一つ選ぶパネル。選択が変わると{@link #onChanged()}を呼ぶ。
 * 新しいモデルを与えても、その位置が有効なら選択を保つ。
 */
public class ChartSelector extends BasePanel {

  @FieldMarker
  public Combo combo;

  /** 選ばれている位置。無ければ-1 */
  protected int index = -1;

  public ChartSelector() {
    this("集計項目");
  }

  protected ChartSelector(String title) {
    panelItem = new ControllerItem(this, new TextItem(null, title, new ChoiceVar("combo", new String[0], "comboSelected")));
  }

  /** モデルの値の定義を並べる */
  @SuppressWarnings("rawtypes")
  public void setModel(SampleChart model) {
    setNames(model == null? new String[0]:model.getValueDefs().getNames());
  }

  /** 選べる名前を並べる */
  protected void setNames(String[] names) {
    // An out-of-range index resets to -1, and then -1 becomes 0 if there are names: old index 3
    // with two new names gives 0, old index 1 with two names stays 1, and no names gives -1.
    if (index >= names.length) index = -1;
    if (index < 0 && names.length > 0) index = 0;
    // index is updated even when the combo is not built, so getIndex reflects the names before the
    // view exists.
    if (combo == null || combo.isDisposed()) return;
    combo.setItems(names);
    if (index >= 0) combo.select(index);
  }

  public int getIndex() {
    return index;
  }

  @MethodAnnotation
  public void comboSelected(SelectionEvent e) {
    // getSelectionIndex returns -1 when the combo has no selection.
    index = combo.getSelectionIndex();
    onChanged();
  }

  /** 選択が変わった */
  protected void onChanged() {
  }
}
