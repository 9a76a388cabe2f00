/*
 * Adds a group of index buttons to the table dialog and passes the chosen button's index to the
 * subclass through selectItem. The base constructor builds the layout, puts this group in through
 * createButtons and binds it before control returns here.
 */
package com.cm55.gs.swt.list;

import com.cm55.ui.Bind;
import com.cm55.ui.Item2;
import com.cm55.gs.orm.table.TableData;
import com.cm55.gs.swt.buttons.ButtonGroup;
import com.cm55.gs.swt.buttons.ButtonGroup.ButtonEvent;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Control;

/**
 * あ〜わテーブルを持つダイアログ
 */
public abstract class IndexSelectDialog extends TableDataDialog {

  static private final Log log = LogFactory.getLog(IndexSelectDialog.class);

  /** あ〜わテーブル */
  public ButtonGroup akasatanaButtons;

  public IndexSelectDialog(Control parentControl, String title) {
    super(parentControl, title);
    // akasatanaButtons is already filled by the base constructor's binding at this point. The
    // field has no initializer, which matters: an initializer would run after super and overwrite
    // the bound group.
    akasatanaButtons.addChildListener(ButtonEvent.class, this, "akasatanaSelected");
  }

  @Override
  public Item2 createButtons() {
    return new Bind("akasatanaButtons", ButtonGroup.class);
  }

  @MethodAnnotation
  public void akasatanaSelected(ButtonEvent e) {

    if(log.isTraceEnabled()) {
      log.trace("akasatanaButtons selected " + e);
    }

    // The event's index is passed through unchanged; the subclass decides which item it stands
    // for.
    selectItem(e.index);
  }

  @Override
  public void show(TableData tableData, String[] width) {

    super.show(tableData, width);

  }

  /**
   * あ〜わテーブルさわされた場合の処理
   * @param index
   */
  protected abstract void selectItem(int index);
}
