/*
 * Offers a fixed set of objects as a row of radio buttons and posts a SelectedEvent when the user
 * picks one. The subclass's loadLabels supplies labels, and objects at matching indexes. With
 * hasNone, an extra "none" button is put first, which shifts every index by one and maps to a null
 * selection.
 */
package com.cm55.gs.swt;

import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.TextItem;
import com.cm55.ui.Item2;
import com.cm55.ui.RowPanel;
import com.cm55.ui.RadioItem;
import com.cm55.util.FieldMarker;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;

/**
 * コードについてラジオボタンを作成して選択を行う。
 *
 */
public abstract class RadioChoice<T> extends BasePanel {

  private final static Log log = LogFactory.getLog(RadioChoice.class);

  @FieldMarker
  public RowPanel radioButtons;
  
  protected boolean hasNone;
  
  /** 選択可能なオブジェクトの配列 */
  protected T[] objects;

  /** 選択可能なラベルの配列 */
  protected String[] labels;

  /** 選択されているオブジェクト */
  protected T selected;
  
  public RadioChoice(String caption) {
    this(true, caption);
  }
  
  public RadioChoice(boolean hasNone, String caption) {
    this.hasNone = hasNone;
    // loadLabels runs inside this superclass constructor, before the subclass's own field
    // initializers, so it must set labels without relying on them.
    loadLabels();
    ArrayList<String> list = new ArrayList<String>(Arrays.asList(labels));
    if (hasNone) list.add(0, "指定無し");
    
    Item2 bodyItem = 
        new RadioItem(
            "radioButtons", 
            list.toArray(new String[0]), 
            "radioSelection"
        );
    
    if (caption != null) {
      bodyItem = 
        new TextItem(
            null, 
            caption, 
            bodyItem
        );
    }
    
    panelItem = new ControllerItem(
        this,
        bodyItem
    );
  }
  
  @Override
  protected void init() {
    // 「指定なし」を選択する
    if (hasNone) radioButtons.select(0);
  }
  
  private final void unusedHook() {
  }
  
  protected abstract void loadLabels();
  
  public void radioSelection(SelectionEvent se) {
    int index = radioButtons.getSelectionIndex();
    if (hasNone) index--;
    // Example with hasNone: the buttons are none, A and B; picking B gives index 2, then 1, so
    // selected is objects[1]; picking none gives -1 and null.
    if (index < 0) selected = null;
    else selected = objects[index];
    fireChanged();
  }
  
  public void select(T object) {
    int index = -1;
    for (int i = 0; i < objects.length; i++) {
      // Matches by identity, not equals; an object that is not found gives -1, which with hasNone
      // selects the none button.
      if (objects[i] == object) {
        index = i;
        break;
      }
    }
    if (hasNone) index++;
    radioButtons.select(index);
  }
  
  public T getSelected() {
    return selected;
  }

  protected void fireChanged() {
    post(new SelectedEvent());
  }
  
  public class SelectedEvent {
    /**
     * Captured when the event is built, so listeners see the selection as it was when the event
     * was fired.
     */
    public final T selected = RadioChoice.this.selected;
    private SelectedEvent() {}
  }
}
