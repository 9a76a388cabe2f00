/*
 * Builds a modal JDialog around one child item, placed in the content pane's center with the
 * margin as an empty border. Window closing and closed notifications are forwarded as
 * CloseAccepted and Closed events, and showAt returns only once the dialog is hidden.
 */
package com.cm55.swing;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.border.EmptyBorder;

import com.cm55.ui2.Margin;
import com.cm55.ui2.Popup;
import com.cm55.ui2.Window2;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * モーダルダイアログ。
 */
public class DialogItem extends WindowBase<JDialog, Popup> implements Popup {

  private static final Logger log = LogFactory2.getLogger(DialogItem.class);
  
  /**
   * コンストラクタ。
   * @param margin マージン
   * @param window 親ウインドウ。nullも可
   * @param title タイトル
   * @param item 中身のWidget
   */
  public DialogItem(Margin margin, WindowBase window, String title, Item item) {
    super(margin);
    // With no parent the dialog has no owner and is made modal explicitly; a FrameWindow parent
    // becomes the owner; any other parent is cast to DialogItem, so another WindowBase subclass
    // fails with ClassCastException.
    if (window == null) {
      component = new JDialog();
      component.setTitle(title);
      component.setModal(true);
    } else if (window instanceof FrameWindow) 
      component = new JDialog(((FrameWindow)window).component, title, true);
    else component = new JDialog(((DialogItem)window).component, title, true);
    component.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        fireEvent(new Window2.CloseAccepted(DialogItem.this));
      }
      @Override
      public void windowClosed(WindowEvent e) {
        fireEvent(new Window2.Closed(DialogItem.this));
      }
    });
    setItem(item);
  }

  private void setItem(Item item) {
    if (log.isTraceEnabled()) log.trace("setItem " + item);
    item.setParent(this);
    JComponent content = (JComponent)component.getContentPane();    
    // Top and bottom take margin.height, left and right margin.width.
    content.setBorder(new EmptyBorder(margin.height, margin.width, margin.height, margin.width));
    content.add(item.realize(), BorderLayout.CENTER);    
    
  }
  
  public JDialog realize() {
    return component;
  }

  public Popup showAt() {
    if (log.isTraceEnabled()) log.trace("open");
    // For a modal dialog setVisible(true) returns only after the dialog is hidden, e.g. by close.
    component.setVisible(true);    
    return this;
  }
  
}
