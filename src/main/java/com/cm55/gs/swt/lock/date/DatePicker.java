/*
 * Opens a modal SWT shell with a calendar and OK/Cancel buttons, runs its own event loop until the
 * shell is disposed, and returns the chosen date or null. Every static overload funnels into the
 * four-argument pick, which builds an instance whose constructor fills defaults for a null mode,
 * initial date and title. decide converts the calendar's month, checks the date against the mode
 * relative to today, and only then stores the result and closes.
 */
package com.cm55.gs.swt.lock.date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.cm55.ui.DialogBase;
import com.cm55.ui.SwtUtils;
import com.cm55.util.EDate;

/**
 * カレンダーから日付を一つ選ぶダイアログ。選べる日付の範囲をモードで決める。
 * 選んだ日付を返し、キャンセルや閉じた時はnullを返す。
 */
public class DatePicker {

  /** 選べる日付の範囲 */
  public enum DatePickerMode {
    /** どの日付でもよい */
    DONTCARE,
    /** 今日以降 */
    FUTURE,
    /** 今日以前 */
    PAST;

    /** この日付を選べるか */
    public boolean accepts(EDate date, EDate today) {
      switch (this) {
      // The comparisons are inclusive, so today is accepted by both FUTURE and PAST.
      case FUTURE: return date.compareTo(today) >= 0;
      case PAST: return date.compareTo(today) <= 0;
      default: return true;
      }
    }
  }

  /** {@link DatePickerMode}の別名 */
  public static final class Mode {
    /**
     * Same enum instances, so comparisons with == against DatePickerMode values hold.
     */
    public static final DatePickerMode DONTCARE = DatePickerMode.DONTCARE;
    public static final DatePickerMode FUTURE = DatePickerMode.FUTURE;
    public static final DatePickerMode PAST = DatePickerMode.PAST;
    private Mode() {}
  }

  /** 今日を初期値として選ぶ */
  public static EDate pick(Control owner, DatePickerMode mode) {
    return pick(owner, mode, null, null);
  }

  /** 指定日（nullなら今日）を初期値として選ぶ */
  public static EDate pick(Control owner, DatePickerMode mode, EDate initial) {
    return pick(owner, mode, initial, null);
  }

  /** 表題（nullなら「日付選択」）を付けて選ぶ */
  public static EDate pick(Control owner, DatePickerMode mode, EDate initial, String title) {
    return new DatePicker(owner, mode, initial, title).open();
  }

  public static EDate pickDate(Control owner, DatePickerMode mode) {
    return pick(owner, mode, null, null);
  }

  public static EDate pickDate(Control owner, DatePickerMode mode, EDate initial) {
    return pick(owner, mode, initial, null);
  }

  public static EDate select(Control owner, DatePickerMode mode) {
    return pick(owner, mode, null, null);
  }

  public static EDate select(Control owner, DatePickerMode mode, EDate initial) {
    return pick(owner, mode, initial, null);
  }

  public static EDate selectDate(Control owner, DatePickerMode mode) {
    return pick(owner, mode, null, null);
  }

  public static EDate selectDate(Control owner, DatePickerMode mode, EDate initial) {
    return pick(owner, mode, initial, null);
  }

  private final Control owner;
  private final DatePickerMode mode;
  private final EDate initial;
  private final String title;
  private EDate result;

  protected DatePicker(Control owner, DatePickerMode mode, EDate initial, String title) {
    this.owner = owner;
    // A null mode becomes DONTCARE, so accepts never runs on a null mode.
    this.mode = mode == null? DatePickerMode.DONTCARE:mode;
    // A null initial date becomes new EDate(), the date the class comment calls today.
    this.initial = initial == null? new EDate():initial;
    this.title = title == null? "日付選択":title;
  }

  /** ダイアログを開いて閉じるまで待ち、選ばれた日付を返す */
  protected EDate open() {
    Shell parent = owner.getShell();
    final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    shell.setText(title);
    shell.setLayout(new GridLayout(1, false));

    final DateTime calendar = new DateTime(shell, SWT.CALENDAR | SWT.BORDER);
    // DateTimeの月は0から
    calendar.setDate(initial.getYear(), initial.getMonth() - 1, initial.getDay());

    Composite buttons = new Composite(shell, SWT.NONE);
    buttons.setLayout(new GridLayout(2, true));
    buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
    Button ok = new Button(buttons, SWT.PUSH);
    ok.setText("ＯＫ");
    ok.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    Button cancel = new Button(buttons, SWT.PUSH);
    cancel.setText("キャンセル");
    cancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    ok.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        decide(shell, calendar);
      }
    });
    // カレンダーのダブルクリックでも決定
    calendar.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
        decide(shell, calendar);
      }
    });
    cancel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // An explicit null here means Cancel returns null even if an earlier decide stored a date.
        result = null;
        shell.close();
      }
    });
    // Enter activates OK, which goes through decide like a double-click.
    shell.setDefaultButton(ok);
    shell.pack();
    DialogBase.center(shell);

    shell.open();
    Display display = shell.getDisplay();
    // This local loop blocks open until the shell is disposed. Closing from the title bar also
    // ends it, and result stays null.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) display.sleep();
    }
    return result;
  }

  private void decide(Shell shell, DateTime calendar) {
    // For example, a calendar month of 11 becomes 12, which is December.
    EDate date = new EDate(calendar.getYear(), calendar.getMonth() + 1, calendar.getDay());
    // Checked against the date at the moment of OK, not at opening.
    if (!mode.accepts(date, new EDate())) {
      // DONTCARE accepts every date, so only FUTURE or PAST reaches here, and the message is
      // chosen between those two.
      SwtUtils.showNotice(shell, mode == DatePickerMode.FUTURE?
        "今日以降の日付を指定してください":"今日以前の日付を指定してください");
      // The dialog stays open so the user can pick again.
      return;
    }
    result = date;
    shell.close();
  }
}
