/*
 * Edits one VarColumn. A fixed section holds its title and initial width, followed by one
 * sub-panel per property of the column, each made by PanelFactory from that property's annotation.
 * initTable loads the current values once the controls exist. ColumnDialog calls apply, which
 * writes the edited title and width back into the same column object.
 */
package com.cm55.gs.swt.varcol;

import com.cm55.gs.props.ObjectProperties;
import com.cm55.gs.props.ObjectProperties.PropertyAccessor;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.propertypanel.PanelFactory;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.MethodItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

public class ColumnPanel extends BasePanel {

  /**
   * Dialog whose apply step delegates to the panel's apply.
   */
  public static class ColumnDialog extends PanelDialog<ColumnPanel> {

    public ColumnDialog(Control parent, VarColumn<?,?> column) {
      super(parent, "\u5217\u8a2d\u5b9a", new ColumnPanel(column));
    }

    @Override
    protected void apply() {
      panel.apply();
    }
  }

  
  private static final Logger log = LogFactory2.getLogger(ColumnPanel.class);

  protected VarColumn<?,?> column;

  @FieldMarker public NameTextField titleEdit;

  @FieldMarker public Spinner widthSpinner;

  public ColumnPanel(VarColumn<?,?> column) {
    this.column = column;

    Item2 basicItem = new TextItem(null, "\u57fa\u672c\u8a2d\u5b9a", new PairedGroup(
      new Item2[] {
        new NamedLabel(null, "\u8868\u793a\u540d"),
        new Bind("titleEdit", NameTextField.class),
        new NamedLabel(null, "\u521d\u671f\u5217\u5e45"),
        new MethodItem("widthSpinner", null)
      }
    ));


    //プロパティごとのパネルを生成
    ObjectProperties props = new ObjectProperties(column);
    if (log.isTraceEnabled()) {
      log.trace("props " + props);
    }
    
    List<Item2>panels = new ArrayList<>();
    // Each property's panel is registered as a child and its layout item collected, in property
    // order.
    for (PropertyAccessor prop: props) {
      // createPanel returns null for an annotation without a mapping, and the next lines call
      // methods on the result. So every property of the column needs a mapped annotation.
      BasePanel panel = com.cm55.gs.swt.propertypanel.PanelFactory.createPanel(prop);
      if (log.isTraceEnabled()) {
        log.trace("panel " + panel);
      }
      addPanel(panel);
      panels.add(panel.getItem());
    }
    
    Item2 extItem = new ItemList(panels.toArray(new Item2[0]));
    
    panelItem = new ControllerItem(this, new VerticalAttachments(
      basicItem, extItem, null
    ));
  }

  @Override
  protected void initTable() {
    // Sets the range before the value, so widths from 5 to 500 are kept. A width outside that
    // range is clamped by the spinner; for example, 600 shows as 500.
    widthSpinner.setMinimum(5);
    widthSpinner.setMaximum(500);

    titleEdit.setText(column.getTitle());
    widthSpinner.setSelection(column.getWidth());
  }
  
  private final void reserved() {}
  
  /**
   * 適用
   * <p>
   * 編集中の列にタイトル、幅を反映する
   */
  protected void apply() {
    // Writes directly into the column being edited, so anyone holding that column sees the change.
    column.setTitle(titleEdit.getText());
    column.setWidth(widthSpinner.getSelection());
  }
}
