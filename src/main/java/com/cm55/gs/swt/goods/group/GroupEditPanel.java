/*
 * Shows a small form with a name field and a reading ("yomi") field, and carries their values in
 * and out as a GroupAttr. The field names nameText and yomiText match the names given to Bind in
 * the constructor. GroupEditDialog passes its input to setGroup and takes its output from
 * readInput. readInput rejects a blank name and otherwise writes the fields back into the
 * GroupAttr it was given, or into a new one when none was given.
 */
package com.cm55.gs.swt.goods.group;

import com.cm55.gs.swt.input.MultiLineTextInput;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.TextUtil;

import org.eclipse.swt.widgets.Control;

public class GroupEditPanel extends BasePanel {

  private final static Logger log = LogFactory2.getLogger(GroupEditPanel.class); 

  @FieldMarker public NameTextField nameText;
  @FieldMarker public MultiLineTextInput yomiText;
  
  public static class GroupEditDialog extends DialogBase<GroupEditPanel, GroupAttr>{

    public GroupEditDialog(Control parentControl) {
      // The dialog owns a fresh GroupEditPanel, reachable as panel, and opens resizable at a width
      // of 480.
      super(parentControl, "商品グループ", new GroupEditPanel());
      resizable = true;
      setWidth(480);
    }

    @Override
    protected void setInput(GroupAttr input) {
      panel.setGroup(input);
    }

    @Override
    protected GroupAttr getOutput() {
      return panel.readInput();
    }
    
  }

  private GroupAttr editedGroup;
  
  public GroupEditPanel() {
    Item2 item = new PairedGroup(
        new NamedLabel(null, "名称："),
        new Bind("nameText", NameTextField.class),
        new NamedLabel(null, "よみ："),
        new Bind("yomiText", MultiLineTextInput.class)
    );

    panelItem = new ControllerItem(this, new TextItem(null, "", 
        new VerticalAttachments(null, item, null)
    ));

  }

  @Override
  protected void initGrids() {
  }
  
  /**
   * Keeps the reference so readInput can update this same object. On null the fields are left
   * untouched and readInput later builds a new GroupAttr.
   */
  public void setGroup(GroupAttr group) {
    editedGroup = group;
    if (group == null) return;
    nameText.setText(group.name);
    yomiText.setText(group.yomi);
  }
  
  /**
   * Returns null after showing a notice when the name is empty or blank. Otherwise it overwrites
   * name and yomi on the object from setGroup and returns that same instance. The yomi is taken
   * exactly as typed, with no blank check.
   */
  public GroupAttr readInput() {
    // 名称読み取り
    String name = TextUtil.nullIfBlank(nameText.getText());
    if (name == null) {
      SwtUtils.showNotice(getShell(), "名称を入力してください");
      return null;
    }
    if (editedGroup == null) editedGroup = new GroupAttr();
    editedGroup.name = name;
    editedGroup.yomi = yomiText.getText();
    return editedGroup;
  }
  
  public static class GroupAttr {
    /**
     * Used only by readInput for a group that had no input; outside code must supply name and
     * yomi.
     */
    private GroupAttr() {
      
    }
    public GroupAttr(String name, String yomi) {
      this.name = name;
      this.yomi = yomi;
    }
    public String name;
    public String yomi;
  }
  

}
