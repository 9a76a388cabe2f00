/*
 * Selection dialog that builds an UndeliveryReasonMenu for the given session, runs the selection,
 * and returns the chosen UndeliveryReason, or null when nothing was selected.
 */
package com.cm55.gs.swt.delivery;

import com.cm55.gs.db.delivery.UndeliveryReason;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.select.SelectorDialog;

import org.eclipse.swt.widgets.Control;

/**
 * 配送の選択
 */
public class DeliverySelector extends SelectorDialog<UndeliveryReason> {

  public DeliverySelector(
    Control parent, String menuText, String groupName, String message
  ) {
    super(parent, menuText, groupName, message);    
  }

  @Override
  public UndeliveryReason open(Session conn) {
    selectMenu = new UndeliveryReasonMenu(getShell(), conn);
    runSelection(conn);
    if (selected == null) return null;
    return selected;
  }
  
  

}
