/*
 * Radio row for choosing a depth from 1 to 5; each selection fires a LevelChanged event carrying
 * the value from getLevel.
 */
package com.cm55.gs.swt.sum;

import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;

/**
 * 分類の内訳をどの階層まで表示するかを選択する。
 */
public class LevelPanel extends BasePanel {

  /** 表示階層が変更された */
  public static class LevelChanged {
    public final int level;
    private LevelChanged(int level) {
      this.level = level;
    }
  }

  private static final String[] LABELS = { "1", "2", "3", "4", "5" };

  @FieldMarker public RowPanel levelRadios;

  public LevelPanel() {
    panelItem = new ControllerItem(this, new TextItem(null, "表示階層",
        new RadioItem("levelRadios", LABELS, "levelSelection")));
  }

  @Override
  protected void initPanel() {
    // Level 1 is selected from the start.
    levelRadios.select(0);
  }

  /** 表示階層。1が最上位 */
  public int getLevel() {
    // Index 0 gives 1 and index 4 gives 5; with nothing selected (-1), the result is still 1.
    return Math.max(0, levelRadios.getSelectionIndex()) + 1;
  }

  @MethodAnnotation
  public void levelSelection(SelectionEvent e) {
    fireEvent(new LevelChanged(getLevel()));
  }
}
