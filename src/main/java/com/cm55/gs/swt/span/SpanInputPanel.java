/*
 * Panel with two integer fields for a lower and an upper bound. The listeners are attached in
 * initialize, and from then on every text change in either field posts a SpanInput.ChangeEvent.
 * getSpan parses both fields on demand, each one independently.
 */
package com.cm55.gs.swt.span;

import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.LabelItem;
import com.cm55.ui.TextInput;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

/**
 * 整数の範囲（下限〜上限、どちらも空なら制限無し）を入力するパネル。入力が変わると{@link SpanInput.ChangeEvent}を送る。
 */
public class SpanInputPanel extends BasePanel {

  /** 数字と負号だけを受け付ける入力欄 */
  public static class IntField extends TextInput {
    {
      fieldFlags = 0;
    }

    @Override
    protected void verifyText(org.eclipse.swt.events.VerifyEvent e) {
      // Every inserted character is checked, and the whole insertion is cancelled if any character
      // is not a digit or '-'. Pasting "12a" inserts nothing, and deletions carry empty text and
      // pass. Text such as "1-2" can still be typed; parse turns it into null.
      for (char c : e.text.toCharArray()) {
        if (!Character.isDigit(c) && c != '-') {
          e.doit = false;
          return;
        }
      }
    }
  }

  @FieldMarker public IntField fromEdit;
  @FieldMarker public IntField toEdit;

  public SpanInputPanel(String title, String unit) {
    Item2 item = new ItemGroup(new Item2[] {
      new Bind("fromEdit", IntField.class),
      new LabelItem(null, unit + " 〜"),
      new Bind("toEdit", IntField.class),
      new LabelItem(null, unit)
    });
    // Without a title the field group is used as is; with a title it is wrapped in a labelled
    // item.
    panelItem = new ControllerItem(this, title == null? item:new TextItem(null, title, item));
  }

  @Override
  protected void initialize() {
    fromEdit.addListener(TextInput.TextChangedEvent.class, this, "changed");
    toEdit.addListener(TextInput.TextChangedEvent.class, this, "changed");
  }

  @MethodAnnotation
  public void changed(TextInput.TextChangedEvent e) {
    post(new SpanInput.ChangeEvent(this));
  }

  /** 入力された範囲。数でない欄はnull（制限無し） */
  public IntSpan getSpan() {
    // Each bound is parsed on its own, so "5" and "" give a span from 5 with no upper limit.
    return new IntSpan(parse(fromEdit.getText()), parse(toEdit.getText()));
  }

  /** 範囲を表示する。知らせない */
  public void setSpan(IntSpan span) {
    // A null span or a null bound empties the field.
    fromEdit.setText(span == null || span.getStart() == null? "":span.getStart().toString());
    toEdit.setText(span == null || span.getEnd() == null? "":span.getEnd().toString());
  }

  private static Integer parse(String s) {
    try {
      // Surrounding spaces are trimmed. Empty text, "-" and values outside the int range throw
      // NumberFormatException, which becomes null.
      return Integer.valueOf(s.trim());
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  @Override
  protected void updateEnabled() {
    fromEdit.setEnabled(enabled);
    toEdit.setEnabled(enabled);
  }
}
