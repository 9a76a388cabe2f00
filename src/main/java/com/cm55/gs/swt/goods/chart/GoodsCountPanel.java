/*
 * Shows how many candidate goods there are and lets the user set the maximum number of goods to
 * display (1 to 30) and which end of the ranking is shown first. Both settings are copied into
 * static fields whenever they change, so the next instance created in the same JVM starts with the
 * same values. Each change is announced as a CountChangedEvent. The widget fields are filled by
 * name from the layout built in the constructor, so the getters and setCount work only after
 * binding has set those fields.
 */
package com.cm55.gs.swt.goods.chart;

import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.MethodItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Spinner;

/**
 * 対象商品件数の表示と、最大表示件数・優先表示順序の設定パネル。
 */
public class GoodsCountPanel extends BasePanel {

  /** 前回表示設定維持用* */
  static private int maxCount = 5;
  /** 前回表示設定維持用* */
  private static int ascDescIndex = 0;
  
  public GoodsCountPanel() {
    
    // The names "countLabel", "maxSpinner" and "ascDescRadio" must match the @FieldMarker fields
    // below, and "parameterChanged" must match the handler method name, because they are looked up
    // by string.
    Item2 controlItem = new HorizontalAttachments(
      null, 
      new TextItem(null, "対象商品件数",new NamedLabel("countLabel", "")), 
      new ItemGroup(new Item2[] {
        new TextItem(null, "最大表示件数", new MethodItem("maxSpinner", "parameterChanged")),
        new TextItem(null, "優先表示順序", new RadioItem(
          "ascDescRadio", new String[] {"上から", "下から"}, "parameterChanged"))
      })
    );

    this.panelItem = new ControllerItem(this, controlItem);
  }

  @FieldMarker
  public Label2 countLabel;
  @FieldMarker
  public Spinner maxSpinner;
  @FieldMarker
  public RowPanel ascDescRadio;

  @Override
  protected void bindEvents() {
    
    // Restores the values last chosen in any instance, so a new panel opens with the previous user
    // settings instead of the built-in defaults.
    maxSpinner.setSelection(maxCount);
    maxSpinner.setMinimum(1);
    maxSpinner.setMaximum(30);
    ascDescRadio.select(ascDescIndex);
  }

  
  /**
   * 総数を設定
   * @param value 総数。0なら""
   */
  public void setCount(int value) {
    // A count of zero shows a blank label rather than "0 件"; for example, 12 shows "12 件".
    if (value ==0) countLabel.setText("");
    else countLabel.setText(value+" 件");
  }
  /**
   * 表示最大数
   */
  public int getMaxCount() {
    return maxSpinner.getSelection();
  }
  /**
   * 昇順か降順か
   */
  public boolean isAscending() {
    // Radio index 1 (labelled 下から) gives true, and index 0 or any other index gives false.
    if (ascDescRadio.getSelectionIndex() == 1) return true;
    return false;
  }
    
  @MethodAnnotation
  public void parameterChanged(SelectionEvent e) {
    // Both values are saved before the event fires, so listeners that rebuild immediately and any
    // panel created later see the same settings.
    maxCount = maxSpinner.getSelection();
    ascDescIndex = ascDescRadio.getSelectionIndex();
    fireEvent(new CountChangedEvent());
  }
    
  /**
   * The event carries no data; listeners read getMaxCount and isAscending again after they receive
   * it.
   */
  public class CountChangedEvent {
    
  }
  
}
