/*
 * Shows lending-goods labels in the base LabelPrintPanel, with a LendingLabelPage model and a
 * four-column table of name, code, in-store JAN and owner. It adds no entry controls of its own;
 * ids reach it through the nested dialog's printGoods, which sets the session, adds the ids and
 * opens the dialog.
 */
package com.cm55.gs.swt.label;

import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Control;

/**
 * 貸出品用ラベル印刷.
 */
public class LendGoodsLabelPrintPanel extends LabelPrintPanel<LendingLabelPage, LendingLabelPage.LendingLabelInfo>{

  private static final Logger LOG = LogFactory2.getLogger(LendGoodsLabelPrintPanel.class);

  @Override protected HelpPage getHelp() { return new HelpPage("window/common/LendGoodsLabelPrint.html"); }

  public LendGoodsLabelPrintPanel(boolean editable) {
    super(editable);
  }

  @Override protected void initialize() {
    // Set before super.initialize() so that the inherited initialization finds the model already
    // in place.
    this.labelModel = new LendingLabelPage(session);
    super.initialize();
  }

  @Override protected Column[] createColumns() { return new Column[] {
      new Column("商品名", null) {
        @Override protected String getCellText(int row) {
          // Indices 0 to 3 of getExtraLines must follow the column order: name, code, in-store JAN
          // and owner.
          return infos.get(row).getExtraLines()[0];
        }
      },
      new RightAlignedColumn("コード", "123456789012345") {
        @Override protected String getCellText(int row) {
          return infos.get(row).getExtraLines()[1];
        }
      },
      new RightAlignedColumn("ｲﾝｽﾄｱJAN", "123456789012345") {
        @Override protected String getCellText(int row) {
          return infos.get(row).getExtraLines()[2];
        }
      },
      new Column("所有者", null) {
        @Override protected String getCellText(int row) {
          return infos.get(row).getExtraLines()[3];
        }
      }
   };
  }

  /**
   * Dialog
   */
  public static class LendGoodsLabelPrintDialog extends BasePanel.SessionDialog<LendGoodsLabelPrintPanel>{
    public LendGoodsLabelPrintDialog(Control parent, boolean editable) {
      super(parent, "貸出品ラベル印刷", new LendGoodsLabelPrintPanel(editable));
      getShell().pack();
    }

    public void printGoods(Session session, Long[] ids) {
      // The session is set before the ids are added and the dialog is opened.
      panel.setSession(session, getShell());
      panel.addByIds(ids);
      open(session);
    }

  }

}
