/*
 * Lets the user pick one node of a ClassTree: a select button opens a ClassTreeSelectDialog popup,
 * a label shows the chosen node's path, and an optional none button clears the choice. setRootNode
 * must run before selecting, since it creates the dialog and enables the buttons; it also resets
 * the choice to none. Each change of choice ends in the changed hook.
 */
package com.cm55.gs.swt.tree;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class NodeSelector extends BasePanel {

  protected ClassTree rootNode;

  /**
   * Stays null when the panel is built without the none option, hence the null checks below.
   */
  @FieldMarker
  public Button noneButton;

  @FieldMarker
  public Button selectButton;

  @FieldMarker
  public Label2 descLabel;

  protected ClassTreeSelectDialog treeDialog;

  public Node selected;

  /**
   * Builds no layout; a subclass using it must call initPanel itself.
   */
  protected NodeSelector() {}
  
  public NodeSelector(boolean nothing) {
    this(null, nothing);
  }
  
  public NodeSelector(String textLabel, boolean nothing) {
    initPanel(textLabel, nothing);
  }
  
  /**
   * The item ids and handler names given here ("noneButton", "selectButton", "descLabel",
   * "nothing", "selection") match this class's fields and methods; ControllerItem wraps last,
   * outside any TextItem label.
   */
  protected void initPanel(String textLabel, boolean nothing) {
    Item2 nothingItem = null;
    if (nothing) {
      nothingItem = new CommandButton("noneButton", "指定無し", "nothing");
    }
    panelItem = new HorizontalAttachments(
      nothingItem,
      new HorizontalAttachments(
        new UDButton("selectButton", "項目選択", "selection"),
        new NamedLabel("descLabel", ""),
        null
      ),
      null
    );
    if (textLabel != null) {
      panelItem = new TextItem(null, textLabel, panelItem);
    }
    panelItem = new ControllerItem(this, panelItem);    
  }


  /**
   * With no root node there is nothing to choose, so both buttons stay disabled.
   */
  @Override
  protected void onSessionSet() {
    if (noneButton != null) noneButton.setEnabled(rootNode != null);
    selectButton.setEnabled(rootNode != null);
  }
  
  public void setRootNode (ClassTree ct) {
    assert ct != null;
    rootNode = ct;
    treeDialog = new ClassTreeSelectDialog(getShell());
    treeDialog.setClassTree(rootNode);    
    if (noneButton != null) {
      noneButton.setEnabled(true);
      noneButton.setSelection(true);
    }
    selectButton.setEnabled(true);
    selected = null;
    descLabel.setText("指定無し");
  }
  
  private final void clear() {}
  
  @MethodAnnotation
  public void nothing(SelectionEvent e) {
    // If the click left the none button unpressed, it is pressed again and nothing else happens,
    // so it acts as a one-way switch to no selection.
    if (!noneButton.getSelection()) {
      noneButton.setSelection(true);
      return;
    }
    
    Node old = selected;
    selected = null;
    noneButton.setSelection(true);
    descLabel.setText("指定無し");      
    
    // changed fires only when a node was chosen before.
    if (old != selected) {
      changed();
    }
  }
  
  @MethodAnnotation
  public void selection(SelectionEvent e) {
    treeDialog.show(selectButton, 1024, new PopupSelector.Callback<Node>() {

      @Override
      public void onSelected(Node n) {
        selectNode(n);
      }
      
    });
  }
  
  protected void selectNode(Node n) {
    // A null pick is treated like pressing the none button, which is pressed first so nothing
    // passes its early return.
    if (n == null) {
      if (noneButton != null) noneButton.setSelection(true);
      nothing(null);
      return;
    }
    selected = n;
    // A node without a parent shows as "(ルート)", any other as its path joined with "＞"; changed
    // fires even when the same node is picked again.
    if (n.getParent() == null) {
      descLabel.setText("(ルート)");
    } else {
      descLabel.setText(n.getPathNames("＞"));
    }
    if (noneButton != null) {
      noneButton.setSelection(false);
    }
    changed();
  }
  
  protected void changed() {}
  
  public Node getSelectedNode() {
    // A pressed none button overrides any remembered node.
    if (noneButton != null && noneButton.getSelection()) return null;
    return selected;
  }  
  
}
