/*
 * Panel that shows the name of one goods group as a centred label, keeping the group it displays
 * so callers can read it back with getGroup.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.LabelItem;
import com.cm55.util.FieldMarker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Label;

public class GroupLabelPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(GroupLabelPanel.class);


  private GoodsGroup group;

  @FieldMarker public Label groupLabel;

  public GroupLabelPanel() {
    panelItem = new ControllerItem(this,new BorderAttachments.HorizontalAttachments(null,
      new LabelItem("groupLabel", ""), // 水平アタッチメントの場合、中央に
      null
    ));
  }

  @Override
  protected void initialize() {
  }

  private final void doNothing() {

  }

  /**
   * A null group is stored as null and clears the label; any other group shows its ggr_name.
   */
  public void setGroup(GoodsGroup group) {
    this.group = group;
    if (group == null) {
      groupLabel.setText("");
    } else {
      groupLabel.setText(group.ggr_name);
    }
  }

  public GoodsGroup getGroup() {
    return group;
  }

  /**
   * Wraps one goods group in an immutable holder; its constructor is private, so it can only be
   * created from within GroupLabelPanel.
   */
  public class GroupHolder {

    public final GoodsGroup group;

    private GroupHolder(GoodsGroup group) {
      this.group = group;
    }
  }

}
