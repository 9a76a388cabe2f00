/*
 * Builds the sale-completion confirmation: a labelled list of the total price, each receiving
 * method's amount including change, and the change due, placed above a yes/no button panel. A
 * yes/no click reaches yesNoEvent and then the close hook, which the panel leaves empty.
 * SaleConfirmDialog overrides that hook to store the answer and close its dialog, and showModal
 * returns the stored answer. showConfirm creates the dialog and shows it in one call.
 */
package com.cm55.gs.swt.register.sale;

import com.cm55.gs.bl.billing.Receiving;
import com.cm55.gs.bl.billing.SaleModel;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.register.DialogUtil;
import com.cm55.gs.swt.register.YesNoButtonPanel;
import com.cm55.gs.swt.register.trade.SalesHistoryPanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Binder;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MarginItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.TextItem;
import com.cm55.ui2.DialogShell;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

/**
 * 販売完了の確認パネル。合計金額、受領金額、お釣りを表示する。
 */
public class SaleConfirmPanel extends BasePanel {
  private static final Logger log = LogFactory2.getLogger(SalesHistoryPanel.class);

  private YesNoButtonPanel yesNoPanel;

  public SaleConfirmPanel(SaleModel tradeModel) {

    // The yes/no panel is added as a child so its events can be listened to in registerEvents.
    addPanel(yesNoPanel = new YesNoButtonPanel());

    ArrayList<Item2>items = new ArrayList<>();
    items.add(new LabelItem(null, "合計金額："));
    items.add(new LabelItem(null, tradeModel.getSales().ctd_sales_price.toString()));
    
    final Receiving receiving = tradeModel.getReceiving();
    // Each receiving entry adds a name label and an amount label, so PairedGroup lays them out as
    // caption/value pairs.
    for (CustomerReceiving rec: receiving.getReceivingArray()) {
      items.add(new LabelItem(null, rec.getMethod().cpm_name + "："));
      items.add(new LabelItem(null, rec.getAmountWithChange().toString()));
    }
    
    items.add(new LabelItem(null, "お釣り："));
    items.add(new LabelItem(null, receiving.getChange().toString()));
    
    Item2 messageItem = new TextItem(null, "現計", new PairedGroup(items.toArray(new Item2[0])));

    panelItem = new ControllerItem(this,
        new BorderAttachments.VerticalAttachments(null, 
            new BorderAttachments.VerticalAttachments(null, messageItem, new TextItem(null,"", new LabelItem(null, "これでよろしいですか？"))),
            yesNoPanel.createItem()));
  }
  @Override
  protected void registerEvents() {
    // The listener is named by method, so renaming yesNoEvent breaks the hookup.
    yesNoPanel.addChildListener(YesNoButtonPanel.YesNoEvent.class, this, "yesNoEvent");
  }
  
  @MethodAnnotation
  protected void yesNoEvent(YesNoButtonPanel.YesNoEvent e) {
    close(e.yes);
  }
  
  /**
   * Empty hook; a subclass decides what a yes or no answer does.
   */
  protected void close(boolean result) {}
  
  ////////////////////////////////////////////////////////////////////////////////
  public static class SaleConfirmDialog extends SizedDialog {

    public SaleConfirmPanel panel;
    /**
     * Stays false unless the panel's close override records an answer, so dismissing without a
     * click reads as not confirmed.
     */
    protected boolean confirmed;
    
    public SaleConfirmDialog(Control parentControl, SaleModel tradeModel) {
      super(parentControl, "販売完了", DialogShell.ModalType.PRIMARY_MODAL, true);
      skipBounds = true;
      // SaleConfirmPanel生成、結果を受けて、ダイアログのための変数にセットしてclose.
      panel = new SaleConfirmPanel(tradeModel) {
        @Override
        protected void close(boolean result) {
          confirmed = result;
          SaleConfirmDialog.this.close();
        }
      };
      new Binder().bind(content, this, new MarginItem(panel.panelItem));
      getShell().pack();
    }
    
    /**
     * The session and font are applied before the shell is sized again. confirmed is read after
     * applyValue returns and holds whatever the yes/no click stored.
     */
    public boolean showModal(Font font, Session session) {
      panel.bindSession(session, getShell());
      DialogUtil.applyFont(getShell(), font);
      getShell().pack();
      super.applyValue(null);
      return confirmed;
    }
  }
  
  /**
   * 
   * @return trueのとき登録
   */
  public static boolean showConfirm(Control parentControl, Font font, Session session, SaleModel tradeModel) {
    // A new dialog is built on every call, so no answer carries over between confirmations.
    return new SaleConfirmDialog(parentControl, tradeModel).showModal(font, session);
  }
}
