/*
 * Builds the delivery and payment (配送・入金) terminal menu and holds one handler per button. The
 * constructor gives TermMenu a title plus two TextItem groups, and each UDButton's third argument
 * equals the name of an @MethodAnnotation method below. Every handler passes a DbAction to an
 * inherited runner. That action's perform receives a Session and opens one window, with the
 * inherited shell as its parent. deliveryList and undeliveredList go through runInSession, and
 * every other handler here goes through runChecked.
 */
package com.cm55.gs.term.swt;

import com.cm55.gs.SysConfig;
import com.cm55.gs.SysFunction;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.customer.PayMethodPanel;
import com.cm55.gs.swt.customer.receipt.ReceiptTotalPanel;
import com.cm55.gs.swt.customer.receipt.ReceiveHistoryPanel;
import com.cm55.gs.swt.delivery.DeliveryList;
import com.cm55.gs.swt.delivery.UndeliveredList;
import com.cm55.gs.swt.delivery.UndeliveredReasonList;
import com.cm55.gs.swt.delivery2.BankList;
import com.cm55.gs.swt.delivery2.RecoveryMethodPanel;
import com.cm55.gs.swt.delivery2.TimeSlotPanel;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;

public class DeliveryPaymentMenu extends TermMenu {

	DeliveryPaymentMenu() {
		// The whole delivery group is gated on SysFunction.DELIVERY, and a null is passed in its
		// slot when that function is unavailable. In the payment group, the recovery-method,
		// receipt-history and receipt-total buttons each repeat their own CREDIT_SALE check. The
		// customer pay method and bank list buttons are always built.
		super("配送・入金",

				SysConfig.isAvailable(SysFunction.DELIVERY) ? new TextItem(null, "配送",
						new ItemList(new UDButton(null, "*配送リスト", "deliveryList"),
								new UDButton(null, "時間帯", "timeSlotList"),
								new LabelItem(null, ""), new UDButton(null, "*持帰記録", "undeliveredList"),
								new UDButton(null, "持帰理由", "undeliveredReason"))) : null,
				new TextItem(null, "入金",
						new ItemList(new UDButton(null, "顧客支払方法", "custPayMethod"),
								new UDButton(null, "金融機関", "bankList"),
								SysConfig.isAvailable(SysFunction.CREDIT_SALE)
										? new UDButton(null, "回収方法", "recoveryMethodList")
										: null,
								new LabelItem(null, ""),
								SysConfig.isAvailable(SysFunction.CREDIT_SALE)
										? new UDButton(null, "入金履歴", "receivedHistory")
										: null,
								SysConfig.isAvailable(SysFunction.CREDIT_SALE)
										? new UDButton(null, "入金集計", "receivedSum")
										: null))

	);
	}

	/**
	 * This starred button is served by runInSession, as is the other starred entry,
	 * undeliveredList, while the unstarred buttons use runChecked.
	 */
	@MethodAnnotation
	public void deliveryList(SelectionEvent e) {
		runInSession(true, new DbAction() {
			public void perform(Session conn) {
				new DeliveryList.Factory(shell).open(conn);
			}
		});
	}

	@MethodAnnotation
	public void timeSlotList(SelectionEvent e) {
		runChecked(true, new DbAction() {
			public void perform(Session conn) {
				new TimeSlotPanel.TimeSlotPanelCreator(shell).open(conn);
			}
		});
	}

	@MethodAnnotation
	public void undeliveredList(SelectionEvent e) {
		runInSession(true, new DbAction() {
			public void perform(Session conn) {
				// UndeliveredList is opened through its nested Dialog class, while the delivery
				// list above goes through a nested Factory.
				new UndeliveredList.Dialog(shell).open(conn);
			}
		});
	}

	@MethodAnnotation
	public void undeliveredReason(SelectionEvent e) {
		runChecked(true, new DbAction() {
			public void perform(Session conn) {
				new UndeliveredReasonList.Factory(shell).open(conn);
			}
		});
	}

	@MethodAnnotation
	public void receivedHistory(SelectionEvent e) {
		runChecked(true, new DbAction() {
			public void perform(Session conn) {
				new ReceiveHistoryPanel.ReceiveHistoryDialog(shell).open(conn);
			}
		});
	}

	@MethodAnnotation
	public void receivedSum(SelectionEvent e) {
		runChecked(true, new DbAction() {
			public void perform(Session conn) {
				new ReceiptTotalPanel.Window2(shell).open(conn);
			}
		});
	}

	@MethodAnnotation
	public void custPayMethod(SelectionEvent e1) {
		runChecked(true, new DbAction() {
			public void perform(Session conn) {
				new PayMethodPanel.PayMethodWindow(shell).open(conn);
			}
		});
	}

	@MethodAnnotation
	public void bankList(SelectionEvent e) {
		runChecked(true, new DbAction() {
			public void perform(Session conn) {
				new BankList.BankListFactory(shell).open(conn);
			}
		});
	}

	/**
	 * The handler itself checks no availability flag; the CREDIT_SALE gate only decides whether
	 * the constructor builds the button that names it.
	 */
	@MethodAnnotation
	public void recoveryMethodList(SelectionEvent e) {
		runChecked(true, new DbAction() {
			public void perform(Session conn) {
				new RecoveryMethodPanel.RecoveryMethodPanelCreator(shell).open(conn);
			}
		});
	}
}
