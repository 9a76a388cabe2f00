/*
 * Header with span radio buttons and a label showing the model's span, where radio index i maps to
 * SumSpan.values()[i]. Choosing a radio applies that span to the current model and fires a
 * HeaderEvent. setModel applies a span only when the model has none, and it fires nothing.
 */
package com.cm55.gs.swt.sum;

import com.cm55.gs.bl.sales.SumTable;
import com.cm55.gs.db.counting.SumSpan;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;

/**
 * 集計表の上部。集計期間を選択してモデルに適用し、現在の集計範囲を表示する。
 */
public class HeaderPanel extends BasePanel {

  /** 集計期間が変更された */
  public static class HeaderEvent {
    public final SumSpan span;
    private HeaderEvent(SumSpan span) {
      this.span = span;
    }
  }

  @FieldMarker public RowPanel spanRadios;
  @FieldMarker public Label2 spanLabel;

  private SumTable model;

  public HeaderPanel() {
    panelItem = new ControllerItem(this, new BorderAttachments.HorizontalAttachments(
        new RadioItem("spanRadios", SumSpan.LABELS, "spanSelection"),
        new NamedLabel("spanLabel", ""),
        null));
  }

  /** モデルを設定し、その集計範囲を表示する */
  public void setModel(SumTable model) {
    this.model = model;
    // 集計範囲の無いモデルには、選択中（無ければ最初）の範囲を適用する
    if (!model.hasSpan()) {
      // With no radio selected the index is -1, so the first span is used and its radio is
      // selected.
      int index = Math.max(0, spanRadios.getSelectionIndex());
      spanRadios.select(index);
      model.applySpan(SumSpan.values()[index]);
    }
    // The label is read from the model after any span has been applied.
    spanLabel.setText(model.getSpanLabel());
  }

  @MethodAnnotation
  public void spanSelection(SelectionEvent e) {
    int index = spanRadios.getSelectionIndex();
    // Ignored before a model is set or while no radio is selected.
    if (index < 0 || model == null) return;
    SumSpan span = SumSpan.values()[index];
    model.applySpan(span);
    fireEvent(new HeaderEvent(span));
  }
}
