/*
 * Modal dialog that asks for a start and end date and, on OK, returns the IDs of customer trades
 * in that range, ordered by trace date and time. searchIds resets both dates to today, clears the
 * result and blocks in showAndWait. The ok and cancel handlers set result and close, so searchIds
 * returns whatever they left. The static search holds the query and can be called without opening
 * the dialog.
 */
package com.cm55.gs.swt.customer.trade.search;

import com.cm55.gs.db.customer.CustomerTrade;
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

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 顧客取引を条件で抽出するダイアログ。取引日の期間（開始日・終了日）を指定させ、
 * ＯＫでその期間の取引のIDを日付・時刻順に返す。キャンセルや閉じた時はnullを返す。
 * openOnlyなら確定・完了状態の取引だけを対象にする。
 */
public class TradeSearchDialog extends DialogBase {

  @FieldMarker public Label2 startLabel;
  @FieldMarker public Label2 endLabel;

  /** 確定・完了状態の取引だけを対象にするか */
  protected final boolean openOnly;

  protected EDate start, end;
  protected Long[] result;
  /**
   * Kept from searchIds so that ok can run the query with it.
   */
  protected Session session;

  public TradeSearchDialog(Control owner, boolean openOnly) {
    super(owner, "取引条件抽出", ModalType.APPLICATION_MODAL, false);
    this.openOnly = openOnly;
    new Binder().bind(getShell(), this, new MarginItem(new BorderAttachments.VerticalAttachments(null,
      new PairedGroup(new Item2[] {
        new NamedLabel(null, "開始日"), new ItemGroup(new Item2[] {
          new NamedLabel("startLabel", "0000/00/00"), new UDButton(null, "日付選択", "pickStart") }),
        new NamedLabel(null, "終了日"), new ItemGroup(new Item2[] {
          new NamedLabel("endLabel", "0000/00/00"), new UDButton(null, "日付選択", "pickEnd") })
      }),
      new AlignedItem(null, new ItemGroup(new Item2[] {
        new UDButton(null, "ＯＫ", "ok"), new UDButton(null, "キャンセル", "cancel")
      })))));
    packAtLeast(300);
  }

  /** 期間を今日から今日として開き、抽出された取引のIDを返す。キャンセルならnull */
  public Long[] searchIds(Session session) {
    this.session = session;
    start = new EDate();
    end = new EDate();
    refresh();
    // Cleared before showing, so closing the window without OK or cancel returns null.
    result = null;
    showAndWait();
    return result;
  }

  private void refresh() {
    startLabel.setText(start.toString());
    endLabel.setText(end.toString());
  }

  @MethodAnnotation
  public void pickStart(SelectionEvent e) {
    // A null pick keeps the previous start date.
    EDate date = DatePicker.pickDate(getShell(), DatePicker.DatePickerMode.DONTCARE, start);
    if (date == null) return;
    start = date;
    refresh();
  }

  @MethodAnnotation
  public void pickEnd(SelectionEvent e) {
    EDate date = DatePicker.pickDate(getShell(), DatePicker.DatePickerMode.DONTCARE, end);
    if (date == null) return;
    end = date;
    refresh();
  }

  @MethodAnnotation
  public void ok(SelectionEvent e) {
    // Only a start after the end is refused. Equal dates select a single day, and after the notice
    // the dialog stays open so the dates can be corrected.
    if (start.compareTo(end) > 0) {
      SwtUtils.showNotice(getShell(), "開始日が終了日より後です");
      return;
    }
    result = search(session, start, end, openOnly);
    close();
  }

  @MethodAnnotation
  public void cancel(SelectionEvent e) {
    result = null;
    close();
  }

  /** 期間内の取引のID。日付・時刻順 */
  public static Long[] search(Session session, EDate start, EDate end, boolean openOnly) {
    String sql = "select CT.f_id from gs_cust_trade CT left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id "
      + "where TR.trc_date between ? and ?";
    if (!openOnly) {
      // Without openOnly, trades in every state are included.
      return session.selectArray(Long.class, sql + " order by TR.trc_date, TR.trc_time", start, end);
    }
    // With openOnly, the open states are passed as the last argument to restrict the state column.
    return session.selectArray(Long.class, sql + " and CT.ctd_trade_state in ([) order by TR.trc_date, TR.trc_time",
      start, end, CustomerTrade.TradeState.getOpenStates());
  }
}
