/*
 * A row of toggle buttons where at most one stays pressed, tracked by selectedIndex.
 * setItemsWithImages replaces all buttons and clears the selection. User clicks go through a
 * shared adapter that releases the other buttons and notifies listeners with a null event, but
 * only when the index changes. select changes the pressed state without notifying anyone. The
 * layout is fixed to a wrapping RowLayout: setLayout throws, and setEnabled is passed on to every
 * button.
 */
package com.cm55.ui;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * インデックスを持つ、トグルボタンのグループ。
 */
public class SegmentedButtons extends Composite {

  private static final Logger LOG = LogFactory2.getLogger(SegmentedButtons.class);

  public SegmentedButtons(Composite parent) {
    this(parent, SWT.HORIZONTAL);
  }

  public SegmentedButtons(Composite parent, int type) {
    super(parent, SWT.NONE);

    // ローレイアウト
    RowLayout layout = new RowLayout();
    // The orientation comes from the caller, and horizontal is the default.
    layout.type = type;
    layout.wrap = true;
    layout.pack = false;
    // Calls super directly, because this class's own setLayout throws.
    super.setLayout(layout);
  }

  /** 選択インデックス。-1の場合非選択 */
  protected int selectedIndex = -1;

  /**
   * アイテムを設定する。
   */
  public void setItems(String[] items) {
    setItemsWithImages(null, items);
  }

  /**
   * アイテムを設定する。
   */
  public void setItemsWithImages(Image[] images, String[] items) {
    if (LOG.isTraceEnabled())
      LOG.trace("setItems");

    if (images != null) {
      // When images are given, there must be exactly one per label.
      if (images.length != items.length)
        throw new InternalError();
    }

    // 現在のボタンを全部消す
    for (Control c: getChildren()) {
      // Every child is removed, so every child is always a Button created below.
      c.dispose();
    }
    if (LOG.isTraceEnabled())
      LOG.trace("" + getChildren().length);

    // 新しいボタンを設置する
    for (int i = 0; i < items.length; i++) {
      Button button = new Button(this, SWT.TOGGLE);
      button.setText(items[i]);
      if (images != null)
        button.setImage(images[i]);
      // All buttons share one adapter, which finds the clicked button by its position among the
      // children.
      button.addSelectionListener(selectionAdapter);
    }
    // 非選択状態とする
    selectedIndex = -1;

    // レイアウトし直す
    layout();
  }

  /**
   * 選択する。
   */
  public void select(int index) {

    // 同じIndexの場合は何もしない
    if (selectedIndex == index)
      return;

    Control[] children = getChildren();

    // インデックスをセットする
    selectedIndex = index;
    // Any negative index releases every button.
    if (selectedIndex < 0) {
      // 全部非選択にする。
      for (int i = 0; i < children.length; i++) {
        Button button = (Button) children[i];
        button.setSelection(false);
      }
    } else {
      // Only the chosen button is pressed, the others are released; select never fires listeners.
      for (int i = 0; i < children.length; i++) {
        Button button = (Button) children[i];
        // An index past the last button releases every button, yet the index is still stored.
        button.setSelection(i == index);
      }
    }
  }

  /**
   * 選択されたインデックスを取得する。（-1の場合なし）
   */
  public int getSelectionIndex() {
    return selectedIndex;
  }

  /**
   * ボタンのSelectionListenerを定義
   */
  private SelectionListener selectionAdapter = new SelectionAdapter() {

    @Override
    public void widgetSelected(SelectionEvent e) {
      // For example, with button 0 selected, clicking button 2 releases 0 and leaves 2 pressed.
      // newIndex becomes 2 and listeners fire.
      Control[] children = getChildren();
      int newIndex = -1;
      for (int i = 0; i < children.length; i++) {
        if (e.widget == children[i]) {
          // The button's own toggle state decides the result, because SWT has already flipped it
          // when this handler runs.
          if (((Button) children[i]).getSelection()) newIndex = i;
        } else {
          Button button = (Button) children[i];
          button.setSelection(false);
        }
      }

      // Clicking the pressed button again releases it, so newIndex is -1 and nothing is selected.
      if (newIndex == selectedIndex)
        return;
      selectedIndex = newIndex;

      fireSelected();
    }
  };

  protected ArrayList<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();

  public void addSelectionListener(SelectionListener listener) {
    selectionListeners.add(listener);
  }

  protected void fireSelected() {
    // The size is read on each pass, so a listener added while firing is called in the same pass.
    for (int i = 0; i < selectionListeners.size(); i++) {
      SelectionListener listener = selectionListeners.get(i);
      // Listeners get null and must call getSelectionIndex to learn the new state.
      listener.widgetSelected(null);
    }
  }

  @Override
  public void setLayout(Layout l) {
    // Blocks any layout change that would undo the RowLayout set in the constructor.
    throw new InternalError();
  }

  @Override
  public void setEnabled(boolean value) {
    super.setEnabled(value);

    Control[] children = getChildren();
    for (int i = 0; i < children.length; i++) {
      // Buttons are disabled one by one as well as through the composite.
      children[i].setEnabled(value);
    }
  }
}
