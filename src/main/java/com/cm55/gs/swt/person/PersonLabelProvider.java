/*
 * Supplies the tree image for person nodes. Every element gets the same person-group icon whatever
 * its value, and the constructor only writes a trace log.
 */
package com.cm55.gs.swt.person;

import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.tree.NodeActions;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.graphics.Image;

/**
 * 個人ノードの表示用イメージを提供する。
 */
public class PersonLabelProvider extends NodeActions {

  private static final Log log = LogFactory.getLog(PersonLabelProvider.class);
  
  public PersonLabelProvider() {
    if (log.isTraceEnabled()) log.trace("PersonNodeDelegate created");
  }
  
  
  @Override public Image getImage(Object element) {
    return Icons.personGroupIcon;
  }
  
}
