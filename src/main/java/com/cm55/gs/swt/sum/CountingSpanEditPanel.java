/*
 * Edits one CountingSpan in a dialog. The dialog's setInput hands the span to setCountingSpan,
 * which keeps a clone and fills the range radios, title, span text and interpretation label. Each
 * radio change or span-text change is written into the clone at once, and the interpretation is
 * re-read from it. The title is copied into the clone only when getCountingSpan is called, and the
 * dialog returns that as its output.
 */
package com.cm55.gs.swt.sum;

import com.cm55.gs.db.counting.CountingSpan;
import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.TextInput;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class CountingSpanEditPanel extends BasePanel {
  /**
   * Dialog shell around the panel: input goes in through setCountingSpan and the result comes back
   * through getCountingSpan.
   */
  public static class CountingSpanEditDialog extends BasePanel.DialogBase<CountingSpanEditPanel, CountingSpan> {
    public CountingSpanEditDialog(Control parentComposite) {
      super(parentComposite, "集計範囲", new CountingSpanEditPanel());
      this.resizable = true;
      setWidth(500);
    }
    
    @Override
    protected void setInput(CountingSpan input) {
      panel.setCountingSpan(input);
    }

    @Override
    protected CountingSpan getOutput() {
      return panel.getCountingSpan();
    }
  }

  private static final Logger log = LogFactory2.getLogger(CountingSpanEditPanel.class);

  @FieldMarker
  public RowPanel rangeRadios;

  @FieldMarker
  public NameTextField titleText;

  @FieldMarker
  public TextInput spanStringText;

  @FieldMarker
  public Label2 interpretLabel;

  private CountingSpan countingSpan;

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/system/CountingSpanList.html#SpanEdit");
  }
  
  public CountingSpanEditPanel() {
    this.panelItem = new ControllerItem(this, new TextItem(null, "",
      new PairedGroup(new Item2[] {
        new NamedLabel(null, "タイトル："), new Bind("titleText", NameTextField.class),
        new NamedLabel(null, "種類："), new RadioItem("rangeRadios", SumRange.LABELS, "rangeSelection"),
        new NamedLabel(null, "設定："), new Bind("spanStringText", TextInput.class),
        new NamedLabel(null, "解釈："), new NamedLabel("interpretLabel", ""),
      })
    ));
  }

  @Override
  protected void initialize() {
    spanStringText.addListener(TextInput.TextChangedEvent.class, this, "spanModified");
  }
  
  public void setCountingSpan(CountingSpan span) {
    // Later edits go to this clone, not to the span passed in. The widgets below read the passed
    // span, which matches the clone at this point.
    countingSpan = (CountingSpan) span.clone();
    // The radio index is the SumRange ordinal, and rangeSelection maps back with values()[index].
    // So SumRange.LABELS must list the ranges in enum order.
    rangeRadios.select(countingSpan.getSumRange().ordinal());
    titleText.setText(span.getTitle());
    spanStringText.setText(span.getSpanString());
    interpretLabel.setText(span.getInterpretation());
  }
  
  @MethodAnnotation
  public void rangeSelection(SelectionEvent e) {
    int index = rangeRadios.getSelectionIndex();
    // Relies on setCountingSpan having run first; until then countingSpan is null.
    countingSpan.setSumRange(SumRange.values()[index]);
    interpretLabel.setText(countingSpan.getInterpretation());
  }
  
  @MethodAnnotation
  public void spanModified(TextInput.TextChangedEvent e) {
    if (log.isTraceEnabled()) log.trace("spanModified");
    // Fires on every text change, so the interpretation follows the typing keystroke by keystroke.
    countingSpan.setSpanString(spanStringText.getText());
    interpretLabel.setText(countingSpan.getInterpretation());
  }
  
  public CountingSpan getCountingSpan() {
    // The title is only collected here, so edits to it are not seen by the interpretation logic.
    countingSpan.setTitle(titleText.getText());
    return countingSpan;
  }
}
