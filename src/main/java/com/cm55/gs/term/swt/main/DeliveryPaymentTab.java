/*
 * Defines the fixed "delivery and payment" main tab. Each static MenuAction opens one window or
 * dialog through executeWithSession, using shellHolder.shell as the parent. The constructor
 * arranges these actions into a delivery group and a payment group, with separators between the
 * sub-blocks. MainTabFolderBuilder maps every action by the first NamedFunc argument and sets
 * shellHolder before a button can run execute. Three actions override isEnabled, so they get
 * buttons only when CREDIT_SALE is available.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.SysConfig;
import com.cm55.gs.SysFunction;
import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.db.main.MenuAction;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.customer.PayMethodPanel.PayMethodWindow;
import com.cm55.gs.swt.customer.receipt.ReceiveHistoryPanel;
import com.cm55.gs.swt.customer.receipt.ReceiptTotalPanel;
import com.cm55.gs.swt.delivery.DeliveryList;
import com.cm55.gs.swt.delivery.UndeliveredList;
import com.cm55.gs.swt.delivery2.RecoveryMethodPanel;
import com.cm55.gs.swt.delivery2.TimeSlotPanel;
import com.cm55.gs.term.swt.DbAction;

/**
 * 配送・入金
 * 
 */
public class DeliveryPaymentTab extends MainTab {
		
	/**
	 * Opens the delivery list. The name "deliveryList" is the key in the shared function map, so
	 * it must be unique across all tabs.
	 */
	public static MenuAction deliveryListFunc = new NamedFunc(
			"deliveryList", "配送リスト", MenuAction.Permission.NONE) {
		@Override
		public void execute() {
			executeWithSession(true, new DbAction() {
				public void perform(Session session) {
					new DeliveryList.Factory(shellHolder.shell).open(session);
				}});
		}
	};
	
	/**
	 * Opens the time-slot list. Like most entries here it is declared with Permission.ROOT, while
	 * the two list views use NONE.
	 */
	public static MenuAction timeSlotListFunc = new NamedFunc(
			"timeSlotList", "時間帯リスト", MenuAction.Permission.ROOT) {
		@Override
		public void execute() {
			executeWithSession(true, new DbAction() {
				public void perform(Session session) {
					new TimeSlotPanel.TimeSlotPanelCreator(shellHolder.shell).open(session);
				}});
		}
	};

	/**
	 * Opens the list of items brought back. The window class comes from the delivery package,
	 * unlike the time-slot and recovery panels.
	 */
	public static MenuAction undeliveredListFunc = new NamedFunc(
			"undeliveredList", "持帰履歴", MenuAction.Permission.NONE) {
		@Override
		public void execute() {
			executeWithSession(true, new DbAction() {
				public void perform(Session session) {
					new UndeliveredList.Dialog(shellHolder.shell).open(session);
				}});
		}
	};

	/**
	 * Opens the reasons list. The class is written fully qualified, so it needs no import.
	 */
	public static MenuAction undeliveredReasonsFunc = new NamedFunc(
			"undeliveredReasons", "持帰理由", MenuAction.Permission.ROOT) {
		@Override
		public void execute() {
			executeWithSession(true, new DbAction() {
				public void perform(Session session) {
					new com.cm55.gs.swt.delivery.UndeliveredReasonList.Factory(shellHolder.shell).open(session);
				}});
		}
	};

	/**
	 * Opens the customer payment method window inside a session.
	 */
	public static MenuAction customerPayMethodFunc = new NamedFunc(
			"customerPayMethod", "顧客支払方法", MenuAction.Permission.ROOT) {
		@Override
		public void execute() {
			executeWithSession(true, new DbAction() {
				public void perform(Session session) {
					new PayMethodWindow(shellHolder.shell).open(session);
				}});
		}
	};
	
	/**
	 * Opens the bank list through its factory, written fully qualified.
	 */
	public static MenuAction bankListFunc = new NamedFunc(
			"bankList", "金融機関リスト", MenuAction.Permission.ROOT) {
		@Override
		public void execute() {
			executeWithSession(true, new DbAction() {
				public void perform(Session session) {
					new com.cm55.gs.swt.delivery2.BankList.BankListFactory(shellHolder.shell).open(session);
				}});
		}
	};

	/**
	 * Opens the recovery method panel.
	 */
	public static MenuAction recoveryMethodListFunc = new NamedFunc(
			"recoveryMethodList", "回収方法", MenuAction.Permission.ROOT) {
		@Override
		public void execute() {
			executeWithSession(true, new DbAction() {
				public void perform(Session session) {
					new RecoveryMethodPanel.RecoveryMethodPanelCreator(shellHolder.shell).open(session);
				}});
		}
		// When this returns false, createGroupPanel adds no button, but the action is still placed
		// in the name map.
		@Override
		public boolean isEnabled() {
			return SysConfig.isAvailable(SysFunction.CREDIT_SALE);
		}		
	};

	/**
	 * Opens the receipt history dialog. Like the recovery methods, it depends on CREDIT_SALE.
	 */
	public static MenuAction receivedHistoryFunc = new NamedFunc(
			"receivedHistory", "入金履歴", MenuAction.Permission.ROOT) {
		@Override
		public void execute() {
			executeWithSession(true, new DbAction() {
				public void perform(Session session) {
					new ReceiveHistoryPanel.ReceiveHistoryDialog(shellHolder.shell).open(session);
				}});
		}
		@Override
		public boolean isEnabled() {
			return SysConfig.isAvailable(SysFunction.CREDIT_SALE);
		}
	};

	/**
	 * Opens the receipt totals window. Same availability check as the two entries above.
	 */
	public static MenuAction receivedCountingFunc = new NamedFunc(
			"receivedCounting", "入金集計", MenuAction.Permission.ROOT) {
		@Override
		public void execute() {
			executeWithSession(true, new DbAction() {
				public void perform(Session session) {
					new ReceiptTotalPanel.Window2(shellHolder.shell).open(session);
				}});
		}
		@Override
		public boolean isEnabled() {
			return SysConfig.isAvailable(SysFunction.CREDIT_SALE);
		}
	};
	
	/**
	 * Package-private, so only classes in this package, such as MainTabFolderBuilder, create the
	 * tab.
	 */
	DeliveryPaymentTab() {
		this.title = "配送・入金";
		// Slot order is button order. Each FuncSeparator becomes a blank spacer label, and each
		// FuncHolder title becomes its button label.
		this.setGroups(new FuncGroup[] {
						
			// 配送群
			new FuncGroup("配送",
					new FuncHolder(null, deliveryListFunc), 
					new FuncHolder("時間帯", timeSlotListFunc),
					new FuncSeparator(),
					new FuncHolder("持帰記録", undeliveredListFunc),
					new FuncHolder("持帰理由", undeliveredReasonsFunc)),

			// 入金群
			new FuncGroup("入金",
					new FuncHolder("顧客支払方法", customerPayMethodFunc),
					new FuncHolder("金融機関", bankListFunc),			
					new FuncHolder("回収方法", recoveryMethodListFunc),
					new FuncSeparator(),
					new FuncHolder("入金履歴", receivedHistoryFunc),
					new FuncHolder("入金集計", receivedCountingFunc)),
		});
	}

}
