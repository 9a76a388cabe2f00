/*
 * Shows one customer trade in one of two sub-panels, picking a notebook page by whether the trade
 * carries a returned-trade ID. The panel must be connected to a session first, because
 * setupColumns fetches the trade store that setRecordById reads from. setRecordById then loads the
 * record, and setRecord picks the page and hands the record to the matching sub-panel.
 * TradeDetailDialog and TradeDetailWindow wrap the panel with a close button, and BasicInfoPanel
 * embeds a read-only instance in a record select dialog.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.ui.Notebook;
import com.cm55.ui2.DialogShell.ModalType;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Attachments;
import com.cm55.ui.Binder;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.ListGroup;
import com.cm55.ui.MarginItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class TradeDetailPanel extends RecordPanel<CustomerTrade> {

  private static final Logger logger = LogFactory2.getLogger(TradeDetailPanel.class);

  private CustomerTradeViewPanel normalPanel;
  private ReturnTradePanel returnPanel;

  private CustomerTrade currentTrade;
  private CustomerTrade.TradeStore tradeDao;

  public TradeDetailPanel() {
    super(CustomerTrade.class, false);

    // Page order in the ListGroup below (normal, return, blank label) fixes the indices 0, 1 and 2
    // that setRecord selects.
    addSubPanel(normalPanel = new CustomerTradeViewPanel());
    addSubPanel(returnPanel = new ReturnTradePanel());

    panelItem = new ControllerItem(this, new ListGroup("tradeNote", new Item2[] {
      normalPanel.getItem(),
      returnPanel.getItem(),
      new LabelItem(null, "" )
      }));
  }

  /**
   * Forwards the flag to both sub-panels, whichever page is showing, and returns this;
   * BasicInfoPanel uses it to force read-only.
   */
  public TradeDetailPanel setEditable(boolean value) {
    if (logger.isTraceEnabled()) logger.trace("setEditable " + value);
    normalPanel.setEditable(value);
    returnPanel.setEditable(value);
    return this;
  }

  @Override
  protected void setupColumns() {
    // The store is looked up only once a session is connected; setRecordById before setupColumns
    // would hit a null tradeDao.
    tradeDao = (CustomerTrade.TradeStore) session.getStore(CustomerTrade.class);
    refreshView();
  }

  @Override
  protected void refreshView() {
  }

  /** 表示する取引をIDで設定する */
  @Override
  public boolean setRecordById(Long id) {
    // A null id clears the view without touching tradeDao, so this branch works even before the
    // panel is connected.
    if (id == null) return setRecord(null);
    // If findById yields null, setRecord shows the blank page 2.
    return setRecord((CustomerTrade) tradeDao.findById(id));
  }

  /**
   * Named like the ListGroup "tradeNote" built in the constructor; setRecord switches its pages by
   * index.
   */
  @FieldMarker
  public Notebook tradeNote;

  @Override
  public boolean setRecord(CustomerTrade custTrade) {
    currentTrade = custTrade;
    // ページ 0:通常取引 1:返品取引 2:空
    if (custTrade == null) {
      tradeNote.select(2);
      return true;
    }
    // Any non-null ctd_return_trade_id routes the trade to the return panel on page 1. Only the
    // sub-panel on the shown page receives the record, so the other one keeps whatever it showed
    // before.
    if (custTrade.ctd_return_trade_id == null) {
      tradeNote.select(0);
      normalPanel.setRecord(custTrade);
    }
    else {
      tradeNote.select(1);
      returnPanel.setRecord(custTrade);
    }
    // Returns true in every case, including a null record.
    return true;
  }

  /**
   * Primary-modal dialog; showTrade does the connect and the load in one call.
   */
  public static class TradeDetailDialog extends SizedDialog {
    protected TradeDetailPanel detailPanel = new TradeDetailPanel();

    public TradeDetailDialog(Control parentControl) {
      super(parentControl, "顧客取引表示", ModalType.PRIMARY_MODAL, true);
      new Binder().bind(content, this,
        new MarginItem(new Attachments.VerticalAttachments(null,
          detailPanel.getItem(),
          new AlignedItem.RightAligned(new UDButton(null, "閉じる", "close"))
        )));
    }

    public void showTrade(Session session, Long trade_id) {
      // Connecting first lets setupColumns obtain the store before setRecordById needs it.
      detailPanel.connect(session, getShell());
      detailPanel.setRecordById(trade_id);
      applyValue(session);
    }

    @MethodAnnotation
    public void close(SelectionEvent e) {
      close();
    }
  }

  /**
   * 顧客取引の基本情報
   */
  public static class BasicInfoPanel extends RecordPanel.RecordSelectDialog<CustomerTrade> implements SizedDialog.ValueEditor {
    public BasicInfoPanel(Control parentControl) {
      // The select dialog keeps this new panel as recordPanel, so the cast below is needed to
      // reach setEditable.
      super(parentControl, "基本情報", CustomerTrade.class, new TradeDetailPanel());
      ((TradeDetailPanel) recordPanel).setEditable(false);
    }

    /**
     * Returns the detail panel itself, not a trade record.
     */
    public Object getValue() {
      return recordPanel;
    }

  }

  /**
   * Same layout as TradeDetailDialog but with no modal type and a fixed 300x400 shell. Loading is
   * split: open connects the panel, and showTradeById loads a record afterwards.
   */
  public static class TradeDetailWindow extends SizedDialog {
    protected TradeDetailPanel detailPanel = new TradeDetailPanel();

    private static final Log log = LogFactory.getLog(TradeDetailWindow.class);
    public TradeDetailWindow(Control parentControl) {
      super(parentControl, "顧客取引表示", null, true);
      new Binder().bind(content, this,
        new MarginItem(new Attachments.VerticalAttachments(null,
          detailPanel.getItem(),
          new AlignedItem.RightAligned(new UDButton(null, "閉じる", "close"))
        )));
      getShell().setSize(300,400);
    }

    /**
     * オープン
     */
    public void open(Session conn) {
      // The session is stored as the dialog value before the panel is connected.
      this.value = conn;
      detailPanel.connect(conn, getShell());
      applyValue(conn);
    }

    /**
     * For a non-null id this depends on open having run, since tradeDao is set only during
     * connection.
     */
    public void showTradeById(Long id) {
      detailPanel.setRecordById(id);
    }

    public void close(SelectionEvent e) {
      close();
    }
    
    @Override
    protected void onDisposed() {
      super.onDisposed();
    }
  }
}
