/*
 * Lets the user pick which goods to order and hosts the grid where that order is edited and
 * placed. Choosing a condition through the 抽出 button builds an under-order-point list in a
 * progress dialog and hands it, with the condition's order kind, to the embedded OrderGoodsPanel.
 * When that panel finishes an order it calls onOrderCompleted, which here calls closing.
 * NormalOrderWindow overrides closing to mark the close as confirmed and then close, so canClose
 * skips its question.
 */
package com.cm55.gs.swt.supplier.order;

import com.cm55.ui.Task;
import com.cm55.gs.biz.supplier.UnderOrderPointList;
import com.cm55.gs.biz.supplier.UnderOrderPointPlan;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.Label2;
import com.cm55.ui.MarginItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui2.DialogShell;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 発注条件指定。
 *
 */
public class OrderCondPanel extends BasePanel {

  final static private Logger logger = LogFactory2.getLogger(OrderCondPanel.class);

  /**
   * Condition currently applied; null until the first extraction, which is how condSetting knows
   * whether to ask before replacing it.
   */
  private OrderCondition condition;

  /**
   * Overriding onOrderCompleted routes the goods panel's completion into this panel's closing
   * hook.
   */
  private OrderGoodsPanel goodsPanel = new OrderGoodsPanel() {
    @Override
    protected void onOrderCompleted() {
      closing();
    }
  };

  public OrderCondPanel() {
    addChild(goodsPanel);

    Item2 condItem = new TextItem(null, "発注対象",
      new HorizontalAttachments(
        new UDButton(null, "抽出", "condSetting"),
        new NamedLabel("condLabel", ""), null)
    );

    panelItem = new ControllerItem(this, new VerticalAttachments(
      condItem, goodsPanel.getItem(), null));
  }

  @FieldMarker
  public Label2 condLabel;

  @Override
  protected void initControls() {
  }

  /**
   * 発注対象を指定する
   */
  @MethodAnnotation
  public void condSetting(SelectionEvent e) {
    // A null result means the dialog gave no condition, and the current list stays as it is.
    OrderCondition newCond = new ConditionShowers.ConditionDialog(getShell()).showDialog(session);
    if (newCond==null) return;

    // 既に指定されている場合は警告
    if (condition!=null) {
      // Declining keeps the previous condition and list, since nothing has been changed yet at
      // this point.
      boolean yes = SwtUtils.askRetry(getShell(), "発注対象商品を変更して"+"いいですか？");
      if (!yes) return;
    }
    // The trace timestamps bracket plan creation and list building, so their durations can be read
    // from the log.
    if (logger.isTraceEnabled()) logger.trace(""+System.currentTimeMillis());
    condition = newCond;
    condLabel.setText(condition.toString());
    // The plan uses only the selected ids; the condition's filter is applied later, when the list
    // is built inside the progress task.
    UnderOrderPointPlan underOrderPoint = new UnderOrderPointPlan(session, condition.selectedIds);
    if (logger.isTraceEnabled()) logger.trace(""+System.currentTimeMillis());
    orderModel = new ProgressDialog(
      getShell(), "発注情報作成"
    ).run(new Task<UnderOrderPointList>() {
      @Override
      public UnderOrderPointList execute(ProgressTracker info) {
        return new UnderOrderPointList(info, session, underOrderPoint, condition.filter);
      }
    });
    if (logger.isTraceEnabled()) logger.trace(""+System.currentTimeMillis());
    // The order kind may be null; OrderGoodsPanel.doOrder refuses to create orders in that case.
    goodsPanel.setOrderModel(orderModel, condition.orderKind);
  }
  private UnderOrderPointList orderModel;

  /**
   * 下位コンポーネントから、ウィンドウを閉じるよう指定された
   */
  protected void closing() {};


  /**
   * Dialog wrapping an OrderCondPanel with help and close buttons; a close by the user asks for
   * confirmation, while the close after a completed order does not.
   */
  static public class NormalOrderWindow extends SizedDialog {

    protected OrderCondPanel orderPanel = new OrderCondPanel() {
      @Override
      public void closing() {
        closeConfirmed = true;
        close();
      }
    };

    protected boolean closeConfirmed = false;

    public NormalOrderWindow(Control parentControl) {
      super(parentControl, "通常発注", DialogShell.ModalType.PRIMARY_MODAL, true);

      new Binder().bind(content, this,
        new MarginItem(
          new VerticalAttachments(null,
            orderPanel.getItem(),
            new HorizontalAttachments(new UDButton(null, "ヘルプ", "help"), null, new UDButton(null, "閉じる", "close"))
        )
      ));
    }

    @MethodAnnotation
    public void help(SelectionEvent e) {
      new HelpPage("window/buying/NormalOrder.html").show();
    }

    public void open(Session session) {
      orderPanel.bindSession(session, getShell());
      applyValue(session);
    }

    @Override
    protected boolean canClose() {
      // Set only by the orderPanel's closing override after an order is written.
      if (closeConfirmed) return true;
      return SwtUtils.askRetry(getShell(), "発注を取りやめます" + "か？");
    }

    @MethodAnnotation
    public void close(SelectionEvent e) {
      close();
    }

    @Override
    protected void onDisposed() {
      // The panel's session is cleared before the dialog's own disposal continues.
      orderPanel.onSessionClear();
      super.onDisposed();
    }
  }
}
