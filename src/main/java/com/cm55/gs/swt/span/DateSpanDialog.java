/*
 * Asks for a date span whose mode decides which ends can be changed. Picker builds the dialog and
 * calls open, which blocks in showAndWait until ok or cancel closes it. Only ok stores a span in
 * result; every other exit leaves it null. The start and end fields hold the working dates: each
 * date button replaces one of them through a calendar, and refresh then redraws the labels.
 */
package com.cm55.gs.swt.span;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.SpanMode;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.DialogBase;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.MarginItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui2.DialogShell.ModalType;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

/**
 * 日付の期間を指定させるモーダルダイアログ。モードが START なら開始日だけ、END なら終了日だけ、BOTH なら両方を
 * カレンダーで指定する。ＯＫで期間を、キャンセルや閉じた時はnullを返す。開始日は終了日より後にできない。
 */
public class DateSpanDialog extends DialogBase {

  /** 期間を選ぶ。{@link #pick(Session, DateSpan)}で開く */
  public static class Picker {
    protected final Control owner;
    protected final SpanMode mode;
    protected final HelpPage help;

    public Picker(Control owner, SpanMode mode) {
      this(owner, mode, null);
    }

    public Picker(Control owner, SpanMode mode, HelpPage help) {
      this.owner = owner;
      this.mode = mode;
      this.help = help;
    }

    /** 初期値（nullなら今日から今日）を与えて開き、指定された期間を返す */
    public DateSpan pick(Session session, DateSpan initial) {
      // The session is not passed on; initial seeds both working dates in the constructor.
      return new DateSpanDialog(owner, mode, help, initial).open(initial);
    }

    /**
     * Same as pick.
     */
    public DateSpan select(Session session, DateSpan initial) {
      return pick(session, initial);
    }
  }

  /** {@link Picker}の別名 */
  public static class Selector extends Picker {
    public Selector(Control owner, SpanMode mode) {
      super(owner, mode);
    }

    public Selector(Control owner, SpanMode mode, HelpPage help) {
      super(owner, mode, help);
    }
  }

  @FieldMarker public Label2 startLabel;
  @FieldMarker public Label2 endLabel;
  @FieldMarker public Button startButton;
  @FieldMarker public Button endButton;

  protected final SpanMode mode;
  protected final HelpPage help;
  protected EDate start, end;
  protected DateSpan result;

  protected DateSpanDialog(Control owner, SpanMode mode, HelpPage help, DateSpan initial) {
    super(owner, "期間指定", ModalType.APPLICATION_MODAL, false);
    // A null mode is treated as BOTH.
    this.mode = mode == null? SpanMode.BOTH:mode;
    this.help = help;
    EDate today = new EDate();
    // Each end falls back to today on its own, so an initial span that has only an end starts with
    // start set to today.
    start = initial != null && initial.getStart() != null? initial.getStart():today;
    end = initial != null && initial.getEnd() != null? initial.getEnd():today;
    // Binder fills the FieldMarker fields and links button names such as "changeStart" to the
    // methods below, so those fields can only be used after this call.
    new Binder().bind(getShell(), this, new MarginItem(new BorderAttachments.VerticalAttachments(null,
      new PairedGroup(new Item2[] {
        new UDButton("startButton", "開始日", "changeStart"), new NamedLabel("startLabel", "0000/00/00"),
        new UDButton("endButton", "終了日", "changeEnd"), new NamedLabel("endLabel", "0000/00/00")
      }),
      new BorderAttachments.HorizontalAttachments(
        help == null? null:new UDButton(null, "ヘルプ", "help"),
        null,
        new AlignedItem(null, new ItemGroup(new Item2[] {
          new UDButton(null, "ＯＫ", "ok"), new UDButton(null, "キャンセル", "cancel")
        }))))));
    // END disables the start button, START disables the end button, and BOTH enables both.
    startButton.setEnabled(this.mode != SpanMode.END);
    endButton.setEnabled(this.mode != SpanMode.START);
    refresh();
    packAtLeast(250);
  }

  protected DateSpan open(DateSpan initial) {
    // Reset so that only ok can leave a value behind.
    result = null;
    showAndWait();
    return result;
  }

  private void refresh() {
    // The end that cannot be set shows "指定無し" instead of its working date.
    startLabel.setText(mode == SpanMode.END? "指定無し":start.toString());
    endLabel.setText(mode == SpanMode.START? "指定無し":end.toString());
  }

  @MethodAnnotation
  public void changeStart(SelectionEvent e) {
    // A null from the picker means nothing was chosen, and the current date stays.
    EDate date = DatePicker.pick(startButton, DatePicker.DatePickerMode.DONTCARE, start);
    if (date == null) return;
    start = date;
    refresh();
  }

  @MethodAnnotation
  public void changeEnd(SelectionEvent e) {
    EDate date = DatePicker.pick(endButton, DatePicker.DatePickerMode.DONTCARE, end);
    if (date == null) return;
    end = date;
    refresh();
  }

  @MethodAnnotation
  public void help(SelectionEvent e) {
    if (help != null) help.show();
  }

  @MethodAnnotation
  public void ok(SelectionEvent e) {
    // The order is checked only in BOTH mode, because in the other modes one end becomes null. For
    // example, a start one day after the end shows a notice, and the dialog stays open.
    if (mode == SpanMode.BOTH && start.compareTo(end) > 0) {
      SwtUtils.showNotice(getShell(), "開始日が終了日より後です");
      return;
    }
    // The end that cannot be set becomes null: START mode gives (start, null) and END mode gives
    // (null, end).
    result = new DateSpan(mode == SpanMode.END? null:start, mode == SpanMode.START? null:end);
    close();
  }

  @MethodAnnotation
  public void cancel(SelectionEvent e) {
    result = null;
    close();
  }
}
