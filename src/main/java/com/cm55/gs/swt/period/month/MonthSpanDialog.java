/*
 * Modal dialog holding a start month and an end month that the four buttons step one month at a
 * time. open seeds both months from the initial span or the current month, clears the result,
 * shows the dialog and returns whatever ok or cancel stored. mode decides which side is in use:
 * the buttons for the unused side are disabled, its label shows the not-specified text, and that
 * side is null in the result. The checks in ok apply only in BOTH mode.
 */
package com.cm55.gs.swt.period.month;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

import com.cm55.gs.db.tspan.MonthSpan;
import com.cm55.gs.db.tspan.SpanMode;
import com.cm55.gs.orm.Session;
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
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.YearMonth;

/**
 * 年月の期間を前月・翌月のボタンで指定させるモーダルダイアログ。モードが START なら開始月だけ、END なら終了月だけ、
 * BOTH なら両方。ＯＫで期間を、キャンセルや閉じた時はnullを返す。開始月は終了月より後にできず、
 * {@link #setMaxMonths(int)}を与えるとその月数を超えられない。
 */
public class MonthSpanDialog extends DialogBase {

  @FieldMarker public Label2 startLabel;
  @FieldMarker public Label2 endLabel;
  @FieldMarker public Button startPrev, startNext, endPrev, endNext;

  protected final SpanMode mode;
  protected YearMonth start, end;
  protected int maxMonths;
  protected MonthSpan result;

  public MonthSpanDialog(Control owner, SpanMode mode) {
    super(owner, "月範囲指定", ModalType.APPLICATION_MODAL, false);
    // A null mode is treated as BOTH.
    this.mode = mode == null? SpanMode.BOTH:mode;
    new Binder().bind(getShell(), this, new MarginItem(new BorderAttachments.VerticalAttachments(null,
      new PairedGroup(new Item2[] {
        new NamedLabel(null, "開始月"), new ItemGroup(new Item2[] {
          new UDButton("startPrev", "前月", "prevStart"), new NamedLabel("startLabel", "0000/00"), new UDButton("startNext", "翌月", "nextStart") }),
        new NamedLabel(null, "終了月"), new ItemGroup(new Item2[] {
          new UDButton("endPrev", "前月", "prevEnd"), new NamedLabel("endLabel", "0000/00"), new UDButton("endNext", "翌月", "nextEnd") })
      }),
      new AlignedItem(null, new ItemGroup(new Item2[] {
        new UDButton(null, "ＯＫ", "ok"), new UDButton(null, "キャンセル", "cancel")
      })))));
    // END disables the start buttons and START disables the end buttons; BOTH enables all four.
    boolean startOn = this.mode != SpanMode.END, endOn = this.mode != SpanMode.START;
    startPrev.setEnabled(startOn);
    startNext.setEnabled(startOn);
    endPrev.setEnabled(endOn);
    endNext.setEnabled(endOn);
    packAtLeast(300);
  }

  /** 期間の最大月数。0は制限無し */
  public MonthSpanDialog setMaxMonths(int months) {
    // Returns this so the call can be chained before open.
    maxMonths = months;
    return this;
  }

  /** 初期値（nullなら今月から今月）を与えて開き、指定された期間を返す */
  public MonthSpan open(Session session, MonthSpan initial) {
    YearMonth now = new YearMonth();
    // Each side falls back to the current month on its own, so an initial span with only an end
    // still gets a start.
    start = initial != null && initial.getStart() != null? initial.getStart():now;
    end = initial != null && initial.getEnd() != null? initial.getEnd():now;
    refresh();
    // Reset before showing, so a dialog closed without ok or cancel returns null, on a second open
    // as well.
    result = null;
    showAndWait();
    return result;
  }

  private void refresh() {
    startLabel.setText(mode == SpanMode.END? "指定無し":format(start));
    endLabel.setText(mode == SpanMode.START? "指定無し":format(end));
  }

  private static String format(YearMonth ym) {
    // Zero-pads to four digits of year and two of month, so year 987 month 3 shows as 0987/03.
    return String.format("%04d/%02d", ym.getYear(), ym.getMonth());
  }

  /**
   * Each step replaces the month with a new value and redraws both labels.
   */
  @MethodAnnotation public void prevStart(SelectionEvent e) { start = start.addMonths(-1); refresh(); }
  @MethodAnnotation public void nextStart(SelectionEvent e) { start = start.addMonths(1); refresh(); }
  @MethodAnnotation public void prevEnd(SelectionEvent e) { end = end.addMonths(-1); refresh(); }
  @MethodAnnotation public void nextEnd(SelectionEvent e) { end = end.addMonths(1); refresh(); }

  @MethodAnnotation
  public void ok(SelectionEvent e) {
    if (mode == SpanMode.BOTH) {
      // Checked only in BOTH mode; in START or END mode the unused side is never compared.
      if (start.compareTo(end) > 0) {
        SwtUtils.showNotice(getShell(), "開始月が終了月より後です");
        return;
      }
      // One is added to monthsTo so that both end months count: if monthsTo gives 2 across three
      // consecutive months, the span is 3 and a limit of 2 rejects it.
      if (maxMonths > 0 && start.monthsTo(end) + 1 > maxMonths) {
        SwtUtils.showNotice(getShell(), maxMonths + "ヶ月以内で指定してください");
        return;
      }
    }
    // The unused side is stored as null, matching what the labels showed.
    result = new MonthSpan(mode == SpanMode.END? null:start, mode == SpanMode.START? null:end);
    close();
  }

  @MethodAnnotation
  public void cancel(SelectionEvent e) {
    result = null;
    close();
  }
}
