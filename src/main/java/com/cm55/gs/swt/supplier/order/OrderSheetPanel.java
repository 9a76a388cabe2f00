/*
 * Combines the given orders into one order-sheet report and opens it in the viewer, showing a wait
 * cursor while it works. The outer class only holds the dialog class.
 */
package com.cm55.gs.swt.supplier.order;

import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.supplier.order.print.OrderSheet;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.WaitCursor;

import java.util.Arrays;

import org.eclipse.swt.widgets.Control;

/**
 * 作成した発注書を表示する。
 * <p>
 * 発注ごとの発注書（{@link OrderSheet}）を一つにまとめてレポートビューアで開き、そこから印刷できる。
 */
public class OrderSheetPanel {

  /** 発注書表示 */
  public static class OrderSheetDialog {
    protected final Control parent;
    protected final String title;

    public OrderSheetDialog(Control parent, String title) {
      this.parent = parent;
      this.title = title;
    }

    /** 発注を発注書にしてビューアで開く。発注が無ければ何もしない。作成に失敗すれば知らせる */
    public void open(Session session, SupplierOrder[] orders) {
      // Null or empty input returns before the wait cursor is created, so there is nothing to
      // dispose.
      if (orders == null || orders.length == 0) return;
      WaitCursor wait = new WaitCursor(parent);
      try {
        OrderSheet.buildMasterBinder(session, Arrays.asList(orders)).viewReport();
      } catch (Exception ex) {
        // A failure while building or viewing the report is shown to the user with the dialog
        // title and exception text instead of being thrown to the caller.
        SwtUtils.showAlert(parent, title + "を作成できません：" + ex);
      } finally {
        // Disposed in finally, so the cursor is restored whether the report opened or failed.
        wait.dispose();
      }
    }
  }
}
