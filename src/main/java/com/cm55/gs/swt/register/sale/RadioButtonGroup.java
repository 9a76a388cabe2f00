/*
 * Shows up to four mutually exclusive choice buttons and posts the picked index as a SelectedIndex
 * event on this group's own event bus. The button fields are filled by name through the Bind
 * entries in panelItem. initButtons then copies them into the buttons array, which the other
 * methods index.
 */
package com.cm55.gs.swt.register.sale;

import com.cm55.gs.bl.billing.SaleModel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SelectionItem;
import com.cm55.util.EventBus2;
import com.cm55.util.FieldMarker;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * 4つのボタンからなる択一選択グループ。
 */
public class RadioButtonGroup extends EventBus2 {

  @FieldMarker public Group group;
  @FieldMarker public RadioButton button0;
  @FieldMarker public RadioButton button1;
  @FieldMarker public RadioButton button2;
  @FieldMarker public RadioButton button3;
  
  protected RadioButton buttons[];
  
  protected String captions[];
  
  /**
   * A click on any button goes to selectButton, which keeps the group exclusive and reports the
   * index.
   */
  public class RadioButton extends SelectionItem {
    @Override protected void onSelection(boolean selection) {
      selectButton(this);
    }
  }
  
  public Item2 panelItem = new ControllerItem(this, new ItemGroup(new Item2[] {
      new Bind("button0", RadioButton.class),
      new Bind("button1", RadioButton.class),
      new Bind("button2", RadioButton.class),
      new Bind("button3", RadioButton.class)
      }));
  
  public int size() {return 4;}

  /**
   * Reads the bound button fields, so it must run after binding and before setCaptions, select or
   * selectButton. Empty captions start every button hidden.
   */
  public void initButtons(Control focusControl) {
    buttons = new RadioButton[4];
    buttons[0] = button0;
    buttons[1] = button1;
    buttons[2] = button2;
    buttons[3] = button3;
    
    setCaptions(new String[0]);
    
    for (RadioButton button: buttons) {
      button.setFocusControl(focusControl);
    }
  }
  
  /**
   * A button outside the array leaves index at -1: every button is deselected and no event is
   * posted.
   */
  protected void selectButton(RadioButton button) {
    int index = -1;
    for (int i = 0; i < buttons.length; i++) {
      if (buttons[i] == button) index = i;
      buttons[i].setSelection(buttons[i] == button);
    }
    if (index >= 0) post(new SelectedIndex(index));
  }
  
  public void setCaptions(String[] captions) {
    // A captions array longer than four fails here only when assertions are enabled; otherwise
    // buttons[4] throws.
    assert captions.length <= buttons.length;
    this.captions = captions;
    int index = 0;
    for (index = 0; index < captions.length; index++) {
      RadioButton button = buttons[index];
      button.setText(captions[index]);
      button.setVisible(true);
    }
    // Buttons past the caption count are hidden, e.g. two captions leave button2 and button3
    // invisible.
    for (; index < buttons.length; index++) buttons[index].setVisible(false);
  }
  
  /**
   * Sets the selection from code without posting SelectedIndex, and touches only buttons that have
   * captions.
   */
  public void select(int index) {
    assert index >= 0 && index < captions.length;
    for (int i = 0; i < captions.length; i++) {
      buttons[i].setSelection(i == index);
    }
  }
  
  /**
   * One caption per model, numbered from 1, e.g. three models give レジ1, レジ2, レジ3.
   */
  protected void setRegisterCaptions(ArrayList<SaleModel> modelList) {
    ArrayList<String> captions = new ArrayList<>();
    for (int i = 0; i < modelList.size(); i++) {
      captions.add("レジ" + (i + 1));
    }
    setCaptions(captions.toArray(new String[0]));
  }
  
  class SelectedIndex {
    public int index;
    protected SelectedIndex(int index) {
      this.index = index;
    }
  }
  
}
