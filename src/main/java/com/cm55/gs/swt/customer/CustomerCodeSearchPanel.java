/*
 * Lets the user enter or scan a customer trade code, look up matching trades, and announce the
 * chosen one to listeners as a TradeRef event. Pressing Return in the code field runs searchTrade
 * and then clears the field. The search runs as a task under a progress dialog. No match shows a
 * notice, one match is taken directly, and several matches are offered in a list dialog.
 */
package com.cm55.gs.swt.customer;

import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextInput;
import com.cm55.ui.Task;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.TradeStore;
import com.cm55.gs.swt.dialog.ListSelectDialog;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.util.ArrayConverter;
import com.cm55.util.FieldMarker;
import com.cm55.util.ProgressTracker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CustomerCodeSearchPanel extends BasePanel {
  
  private static final Log log = LogFactory.getLog(CustomerCodeSearchPanel.class);
  
  /**
   * バーコードリーダ用のテキスト入力
   */
  public class CodeTextInput extends TextInput {
    
    public CodeTextInput() {
      // No alphanumeric filter: a scanned code is taken as typed (TextInput has no input filter).
      // Return starts the search below instead of moving to the next field.
      traverseEnabled = false;
    }
    
    @Override
    public Control createControl(Composite parent) {
      Control c = super.createControl(parent);
      c.addTraverseListener(new TraverseListener() {
        public void keyTraversed(TraverseEvent e) {
          // Only Return starts a search; every other traversal key is ignored by this listener.
          if (e.detail != SWT.TRAVERSE_RETURN) return;
          searchTrade();
          // The field is cleared after searchTrade returns, even when nothing was found or the
          // choice was cancelled, so the next scan starts from an empty field.
          codeText.setText("");
        }
      });
      return c;
    }
  }
  
  protected void searchTrade() {
    
    // バーコードを取得
    String code = this.codeText.getText();
    if (log.isTraceEnabled()) log.trace("barcode " + code);
    
    // 取引レコードの配列を取得
    CustomerTrade[] recs = new ProgressDialog(getShell(), "履歴調査中").run2(
      new Task<CustomerTrade[]>() {
        @Override public CustomerTrade[] execute(ProgressTracker info) {
          TradeStore tradeStore = session.getStore(CustomerTrade.class);
          return tradeStore.searchTrades(info, code, 30);
        }
      }
    );
    
    if (log.isTraceEnabled()) log.trace("recs " + recs.length);
    
    if (recs.length == 0) {
      showMessage("取引が特定できません");
      return;
    }

    CustomerTrade targetTrade = null;
    if (recs.length == 1) {
      targetTrade = recs[0];
    } else {
      // Each trade is listed by its toString text, so the returned index is its position in recs.
      int index = new ListSelectDialog(getShell(), "取引選択", new ArrayConverter<CustomerTrade, String>(String.class) {
        @Override public String convert(CustomerTrade ct) {
          return ct + "";
        } 
      }.convertToArray(recs)).open();
      // A negative index is treated as a cancelled choice, and no event is fired.
      if (index < 0) return;
      targetTrade = recs[index];
    }
    
    if (targetTrade == null) return;
    showTrade(targetTrade);
  }
  
  protected void showMessage(String message) {
    SwtUtils.showNotice(getShell(), message);
  }
  
  protected void showTrade(CustomerTrade custTrade) {
    // Listeners registered on this panel receive the chosen trade wrapped in a TradeRef.
    fireEvent(new TradeRef(custTrade));
  }
  
  /**
   * Event payload carrying the chosen trade; the private constructor limits its creation to this
   * panel.
   */
  public class TradeRef {
    public final CustomerTrade trade;
    private TradeRef(CustomerTrade custTrade) {
      this.trade = custTrade;
    }
  }

  
  public CustomerCodeSearchPanel() {
    // The layout binds the name codeText to a CodeTextInput, which matches the @FieldMarker field
    // of the same name below.
    panelItem = new ControllerItem(this, new HorizontalAttachments(
      null,
      new Bind("codeText", CodeTextInput.class),
      null
    ));
  }

  @Override
  protected void initControls() {}
  
  
  @FieldMarker public CodeTextInput codeText;

  public void setFocus() {
    codeText.setFocus();
  }



}
