/*
 * A chooser made of a button and a label for picking one counting span from the current terminal's
 * saved list. load reads the list and builds a popup menu of span titles in list order. select
 * shows that menu under the button and turns the chosen index back into a span. The caller can
 * preset a span with setSelectedSpan, and getSelectedSpan returns null until one is set or chosen.
 */
package com.cm55.gs.swt.sum;

import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.counting.CountingSpan;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.popup.ContextMenu;
import com.cm55.gs.swt.popup.PopupMenu;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.UDButton;
import com.cm55.util.ArrayConverter;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class SpanChooser extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(SpanChooser.class);

  private CountingSpan.AList spanList;
  /** ルックアップ */
  private ContextMenu spanPicker;

  @FieldMarker
  public Button selectButton;

  /** 選択ラベル */
  @FieldMarker
  public Label2 selectLabel;

  private CountingSpan selectedSpan;

  public SpanChooser() {
    panelItem = new ControllerItem(this,
      new BorderAttachments.HorizontalAttachments(
        new UDButton("selectButton", "選択", "select"),
        new NamedLabel("selectLabel", ""),
        null));

  }

  @Override
  protected void load() {
    // The list is stored per terminal; session must be available, so load has to run before
    // select.
    spanList = TerminalPreference.getForCurrentTerminal(session, CountingSpan.AList.class);
    // The labels keep the spans' order, so a menu index maps straight back through spanList.get.
    String[] labels = new ArrayConverter<CountingSpan, String>(String.class) {
      @Override
      public String convert(CountingSpan t) {
        return t.getTitle();
      }
    }.convertToArray(spanList.getSpans());

    spanPicker = new ContextMenu(getShell(), labels);

  }

  public void setSelectedSpan(CountingSpan countingSpan) {
    selectedSpan = countingSpan;
    // A null span shows a placeholder text instead of a title.
    if (countingSpan == null)
      selectLabel.setText("(選択無し)");
    else
      selectLabel.setText(selectedSpan.getTitle());
  }

  @MethodAnnotation
  public void select(SelectionEvent e) {
    spanPicker.show(selectButton, SWT.BOTTOM, new PopupMenu.IndexCallback() {
      @Override
      public void onSelect(Integer index) {
        // The callback index is a position in the same list the labels came from.
        selectedSpan = spanList.get(index);
        selectLabel.setText(selectedSpan.getTitle());
      }
    });
  }

  public CountingSpan getSelectedSpan() {
    return selectedSpan;
  }
}
