/*
 * Lets the user narrow goods with an embedded GoodsCountingPanel, shows how many goods the current
 * filter keeps, and returns a title plus the kept goods ids as a PhlMasterOutput. PhlMasterCreator
 * wraps the panel in a dialog whose result is createOutput(). loadSettings hooks the filter list
 * so that stateLabel follows filter changes, and createOutput reads the same filter list when the
 * dialog asks for output.
 */
package com.cm55.gs.swt.pot;

import com.cm55.ui.BorderAttachments;

import com.cm55.gs.bl.filter.FilterList;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.gs.swt.goods.counting.GoodsCountingPanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.TextUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Control;

public class PhlMasterPanel extends BasePanel {
  
  public static class PhlMasterCreator extends BaseDialog<PhlMasterPanel, PhlMasterOutput> {

    public PhlMasterCreator(Control parentControl) {
      super(parentControl, "PHLマスタ作成", new PhlMasterPanel());
    }

    @Override
    protected PhlMasterOutput getOutput() {
      // Null here means createOutput refused the input after showing a notice.
      return panel.createOutput(); 
    }
  }

  private static final Logger logger = LogFactory2.getLogger(PhlMasterPanel.class);

  private GoodsCountingPanel countingPanel;
  
  @FieldMarker
  public Label2 stateLabel;
  
  @FieldMarker
  public NameTextField titleEdit;
  
  public PhlMasterPanel() {
    addChild(countingPanel = new GoodsCountingPanel());
    
    Item2 masterItem = 
        new TextItem(null, "PHL用マスタ", new ItemGroup(new Item2[] {
            new NamedLabel("stateLabel", ""),
            new BorderAttachments.Horizontal(new NamedLabel(null,"表題："), 
                new Bind("titleEdit", NameTextField.class),
                null)
            }));
    
    panelItem = new ControllerItem(this, 
        new BorderAttachments.Vertical(null,
            countingPanel.getPanelItem(),
            masterItem
            ));
  }
  
  @Override
  protected void loadSettings() {
    FilterList filterList = countingPanel.getFilterList(); 
    filterList.addListener(FilterList.ChangeEvent.class, new Object() {
      @MethodAnnotation
      public void processEvent(FilterList.ChangeEvent changeEvent) {
        if (!changeEvent.resortNeeded) return;
        Long [] goodsIds = changeEvent.getFilterList().getValidIds();
        // For example, a filter that keeps 42 goods shows 抽出商品数：42.
        stateLabel.setText("抽出商品数："+goodsIds.length);
      }
    });
  }

  private final void noop() {}

  public PhlMasterOutput createOutput() {
    Long [] goodsIds = countingPanel.getFilterList().getValidIds();
    // An empty filter result and a blank title each stop with a notice and a null result, and they
    // are checked in that order.
    if (goodsIds.length == 0) {
      SwtUtils.showNotice(getShell(), "商品がありません");
      return null;
    }
    String title = TextUtil.nullIfBlank(titleEdit.getText());
    if (title == null) {
      SwtUtils.showNotice(getShell(), "表題を入力してください");
      return null;
    }
    // Copying the ids into a HashSet drops duplicates, so ids 7, 7, 9 become a two-element set.
    return new PhlMasterOutput(title, new HashSet<>(Arrays.asList(goodsIds)));
  }
 
  /**
   * It is an inner class with a private constructor, so instances come only from createOutput.
   */
  public class PhlMasterOutput {
    public final String title;
    public final Set<Long> goodsIds;
    private PhlMasterOutput(String title, Set<Long> goodsIds) {
      this.title = title;
      this.goodsIds = goodsIds;
    }
  }
}
