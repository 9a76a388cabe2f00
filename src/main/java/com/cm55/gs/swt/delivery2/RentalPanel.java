/*
 * Builds the panel for a new-lending dialog: an embedded customer selection panel, a row for the
 * expected return date, and a remarks field. The nested creator returns createDelivery's result as
 * the dialog output. The customer panel is registered as a sub-panel and its layout item is placed
 * under the customer heading, so both panels share this dialog.
 */
package com.cm55.gs.swt.delivery2;

import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Attachments.HorizontalAttachments;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SizedBase;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.Attachments.VerticalAttachments;
import com.cm55.gs.db.lend.Lending;
import com.cm55.gs.swt.customer.CustomerSelectPanel2;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class RentalPanel extends BasePanel {

  private static final Logger LOG = LogFactory2.getLogger(RentalPanel.class);

  static public class RentalPanelCreator extends BaseDialog<RentalPanel, Lending> {
    public RentalPanelCreator(Control parent) {
      super(parent, "新規貸出", new RentalPanel());
    }

    @Override
    public Lending getOutput() {
      return panel.createDelivery();
    }

  }

  /**
   * Created and registered in the constructor before the layout is built, because the layout takes
   * its item from getPanelItem.
   */
  private CustomerSelectPanel2 customerPanel;

  /**
   * The string "expectedLabel" given to NamedLabel in the constructor matches this field's name.
   */
  @FieldMarker
  public Label2 expectedLabel;

  /**
   * The string passed to Bind matches this field's name.
   */
  @FieldMarker
  public SizedBase remarksEdit;

  public RentalPanel() {
    addPanel(customerPanel = new CustomerSelectPanel2());

    Item2 uc = new ItemList(new Item2[] {
      new TextItem(null, "顧客", customerPanel.getPanelItem()),
      new TextItem(null, "返却予定日", new HorizontalAttachments(
        new UDButton(null, "予定日変更", "changeExpected"),
        new NamedLabel("expectedLabel", ""),
        null
      ))
    });
    panelItem = new ControllerItem(this, new VerticalAttachments(
      uc, new TextItem(null, "備考", new Bind("remarksEdit", SizedBase.class)), null
    ));

  }

  @MethodAnnotation
  public void changeExpected(SelectionEvent e) {
    
  }

  public Lending createDelivery() {

    // 顧客が選択されていなければほとんど何もできない
    if (customerPanel.getCustomer() == null) return null;
    
    // 貸出
    Lending.LendingTable table = (Lending.LendingTable) session.getTable(Lending.class);

    
    return null;
  }

}
