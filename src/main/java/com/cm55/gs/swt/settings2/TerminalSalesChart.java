/*
 * Lays out a panel with a titled area labelled as a chart beside a column holding an SWT button,
 * then embeds an AWT frame in that area holding a Swing button, so both toolkits share one window.
 * The nested Dialog hosts the panel, opening it with a session before sizing the shell and
 * applying values.
 */
package com.cm55.gs.swt.settings2;

import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MarginItem;
import com.cm55.ui.NamedItem;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui2.DialogShell.ModalType;
import com.cm55.util.FieldMarker;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jfree.chart.ChartPanel;

public class TerminalSalesChart extends BasePanel {

  public static class Dialog extends SizedDialog {

    /**
     * This initializer runs before the constructor body, so panel exists when the Binder call uses
     * it; its close override routes the panel's close to the dialog.
     */
    protected TerminalSalesChart panel = new TerminalSalesChart() {
      @Override
      protected void close() {
        Dialog.this.close();
      }
    };
    
    public Dialog(Control parentControl) {
      super(parentControl, "端末売上グラフ", ModalType.PRIMARY_MODAL, true);
      new Binder().bind(content, this, new MarginItem(panel.getPanelItem()));
    }
    
    public void show(Session session) {
      panel.open(session, getShell());      
      getShell().pack();
      applyValue(session);
    }

  }
  
  @FieldMarker
  public Composite composite;
  
  @FieldMarker
  public ChartPanel chartPanel;
  
  public TerminalSalesChart() {
    
    // ボタンを追加
    Item2 controlItem = new ItemList(new Item2[] {
      new UDButton(null, "SWTのボタン", "pushed"),
      new LabelItem(null, "")
    });
    
    panelItem = new ControllerItem(this, 
    new HorizontalAttachments(
      null,
      new TextItem(null, "グラフ", new NamedItem("composite")),
      controlItem));
  }
  
  @Override
  protected void initControls() {
    addSwingButton();
  }
  
  private final void addSwingButton() {
      // SWT_AWT.new_Frame gives an AWT frame that lives inside the SWT composite, and the Swing
      // button is added to it under a FlowLayout.
      java.awt.Frame frame = SWT_AWT.new_Frame(composite);
      frame.setLayout(new FlowLayout());

      JButton button = new JButton("Swingのボタン");
      frame.add(button);
      
      button.addActionListener(new ActionListener() {
          @Override
        public void actionPerformed(ActionEvent e) {
          }});      
    }
  
  public void pushed(SelectionEvent e) {
  }
  
  /**
   * Does nothing here; the Dialog's panel overrides it to close the dialog.
   */
  protected void close() {
    
  }
  
}
