/*
 * Implements StubFactory by building Swing-backed Item objects; each Component2 passed in is cast
 * to Item, and a parent Window2 to WindowBase, so objects of other kinds fail with
 * ClassCastException. The factory's spacing and margin are read when each widget is created, so
 * setSpacing and setMargin affect only widgets created afterwards. Requests this class does not
 * handle call unsupported, which throws InternalError, so the return null after it is never
 * reached. The message helpers accept a null parent item and pass a null parent to JOptionPane.
 */
package com.cm55.swing;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.cm55.ui2.Alignment;
import com.cm55.ui2.LogArea;
import com.cm55.ui2.Caption;
import com.cm55.ui2.CheckBox;
import com.cm55.ui2.Component2;
import com.cm55.ui2.Container2;
import com.cm55.ui2.DialogShell;
import com.cm55.ui2.EditableText;
import com.cm55.ui2.FileChooser;
import com.cm55.ui2.Image2;
import com.cm55.ui2.Button2;
import com.cm55.ui2.CardStack;
import com.cm55.ui2.Margin;
import com.cm55.ui2.TwoColumnForm;
import com.cm55.ui2.RadioButtonGroup;
import com.cm55.ui2.PasswordField;
import com.cm55.ui2.Popup;
import com.cm55.ui2.ProgressBar2;
import com.cm55.ui2.Row;
import com.cm55.ui2.Section;
import com.cm55.ui2.Separator2;
import com.cm55.ui2.Spacing;
import com.cm55.ui2.Spinner2;
import com.cm55.ui2.StubFactory;
import com.cm55.ui2.Label2;
import com.cm55.ui2.TextInput;
import com.cm55.ui2.Column;
import com.cm55.ui2.Window2;
import com.cm55.util.ArrayConverter;

/**
 * UI構築のためのStubFactoryの実装。
 * 
 * 送られてくるWidgetがいずれもItemクラスを継承している前提で作成されている。
 */
public class SwingFactory extends StubFactory {
  
  /** 余白サイズ。 */
  private Spacing spacing = new Spacing(0, 0);

  /** マージンサイズ。 */
  private Margin margin = new Margin(0, 0);

  /** {@inheritDoc} */
  @Override
  public void setSpacing(Spacing value) {
    this.spacing = value;
  }
  
  /** {@inheritDoc} */
  @Override
  public void setMargin(Margin value) {
    this.margin = value;
  }

  @Override
  public DialogShell createShell(String title, Component2 item) {
    // The top-level shell is a FrameWindow built with the factory's current margin.
    return new FrameWindow(margin, title, (Item)item);
  }

  @Override
  public Popup createPopup(String title, Component2 item) {
    // A null parent makes DialogItem create a dialog with no owner.
    return new DialogItem(margin, null, title, (Item)item);
  }

  @Override
  public Popup createChildPopup(Window2 parent, String title, Component2 item) {
    // The parent must be a WindowBase, either a FrameWindow or a DialogItem.
    return new DialogItem(margin, (WindowBase)parent, title, (Item)item);
  }

  @Override
  public Label2 createLabel(String text) {
    return new LabelControl(text);
  }

  @Override
  public Label2 createImageLabel(Image2 imageField) {
    // Cast to ImageData2, so the image must come from createImage.
    return new LabelControl((ImageData2)imageField);
  }

  @Override
  public Button2 createButton(String label) {
    return new ButtonItem(label);
  }

  @Override
  public Button2 createButtonWithValue(String label, Object yowindow) {
    // The button calls processEvent on yowindow for each click.
    return new ButtonItem(label, yowindow);
  }

  @Override
  public LogArea createLogArea() {
    return new LogView();
  }

  @Override
  public EditableText createEditableText() {
    return new TextAreaItem();
  }

  @Override
  public Container2 createContainer() {
    unsupported();
    return null;
  }
  
  @Override
  public FileChooser createFileChooser(Component2 parent) {
    // Fully qualified because the imported com.cm55.ui2.FileChooser has the same simple name.
    return new com.cm55.swing.FileChooser();
  }
  
  @Override
  public TextInput createTextInput() {
    return new com.cm55.swing.TextField();
  }

  @Override
  public Alignment createSpanData(Component2 item) {
    unsupported(); return null;
  }

  @Override
  public Alignment createIndentData(Component2 item) {
    unsupported(); return null;
  }

  @Override
  public Alignment createHintData(Component2 item) {
    unsupported(); return null;
  }

  @Override
  public Alignment createTopData(Component2 item) {
    unsupported(); return null;
  }

  @Override
  public Alignment createBottomData(Component2 item) {
    unsupported(); return null;
  }

  /**
   * Wraps the item in an AlignedItem with RIGHT, which anchors it on the right side of a cell that
   * fills the available space.
   */
  @Override
  public Alignment createRightAligned(Component2 item) {
    // 右寄せ
    return new AlignedItem(Alignment.RIGHT, (Item)item); 
  }

  @Override
  public Alignment createFillData(Component2 item) {
    unsupported(); return null;
  }

  @Override
  public Alignment createRightData(Component2 item) {
    unsupported(); return null;
  }

  @Override
  public Alignment createCenterData(Component2 item) {
    unsupported(); return null;
  }

  @Override
  public Section createGrid(Component2 top, Component2 left, Component2 center, Component2 right, Component2 bottom) {
    unsupported(); return null;
  }

  @Override
  public Section createLeftCenterRight(Component2 left, Component2 center, Component2 right) {
    // Only the west, center and east regions are used; null top and bottom leave north and south
    // empty.
    return new BorderLayoutItem(spacing, margin, null, (Item)left, (Item)center, (Item)right, null);
  }

  @Override
  public Section createTopCenterBottom(Component2 top, Component2 center, Component2 bottom) {
    // Vertical counterpart: north, center and south, with west and east empty.
    return new BorderLayoutItem(spacing, margin, (Item)top, null, (Item)center, null, (Item)bottom);    
  }

  @Override
  public Button2 createButtonWithMethod(String label, Object stub, String methodName) {
    return new ButtonItem(label, stub, methodName);
  }

  @Override
  public boolean confirmOkCancel(Component2 parent, String message) {
    // True only for OK; Cancel or closing the dialog gives another option and so false. The parent
    // is cast directly, so unlike showError it must be non-null here.
    return (JOptionPane.showConfirmDialog(((Item)parent).getComponent(), message, "", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION);
  }

  @Override
  public boolean confirmYesNo(Component2 parent, String message) {
    return (JOptionPane.showConfirmDialog(((Item)parent).getComponent(), message, "", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
  }

  @Override
  public Separator2 createSeparator(Component2 direction) {
    unsupported(); return null;
  }

  @Override
  public Caption createCaption(String text, Component2 item) {
    return new TitledItem(margin, text, (Item)item);
  }

  @Override
  public Row createRow(Component2... items) {
    return new RowLayout2(spacing, margin, toItems(items));
  }

  @Override
  public RadioButtonGroup createRadioButtonGroup(String[] texts, Object stub, String methodName) {
    return new RadioGroup(texts, stub, methodName);
  }

  @Override
  public void showError(Component2 item, String s) {
    // componentOf lets a null item through, and JOptionPane then uses a default frame as parent.
    JOptionPane.showMessageDialog(componentOf(item), s, "エラー", JOptionPane.ERROR_MESSAGE);
  }

  @Override
  public void showMessage(Component2 item, String s) {
    JOptionPane.showMessageDialog(componentOf(item), s);
  }

  @Override
  public void showWarning(Component2 item, String s) {
    JOptionPane.showMessageDialog(componentOf(item), s, "警告", JOptionPane.WARNING_MESSAGE);
  }

  private Component componentOf(Component2 item) {
    if (item == null) return null;
    return ((Item)item).getComponent();
  }
  
  @Override
  public Column createColumn(Component2... items) {
    // Column counterpart of createRow: items stacked top to bottom in a VerticalLayout.
    return new VerticalLayout(spacing, margin, toItems(items));
  }
    
  @Override
  public ProgressBar2 createProgressBar() {
    return new ProgressItem();
  }

  @Override
  public PasswordField createPasswordField() {
    // Fully qualified because the imported com.cm55.ui2.PasswordField has the same simple name.
    return new com.cm55.swing.PasswordField();
  }

  @Override
  public Spinner2 createSpinner() {
    // The spinner is an integer-only text field.
    return new IntFieldItem();
  }


  public CheckBox createEmptyCheckBox() {
    unsupported();
    return null;
  }

  @Override
  public TwoColumnForm createTwoColumnForm(Component2... items) {
    // The form has two columns, so it expects an even number of items.
    return new GridFormLayout(spacing, margin, toItems(items));
  }

  @Override
  public CheckBox createCheckBox(String text) {
    return new CheckItem(text);
  }
  
  @Override
  public CardStack createCardStack(Component2... items) {
    // The card stack is built without the factory's spacing and margin.
    return new CardLayoutItem(toItems(items));
  }
  
  /**
   * Casts each element to Item into a new Item array through ArrayConverter; an element that is
   * not an Item fails the cast.
   */
  private Item[] toItems(Component2[] items) {    
    return new ArrayConverter<Component2, Item>(Item.class) {      
      @Override public Item convert(Component2 c) {
        return (Item)c;
      }      
    }.convertToArray(items);    
  }

  @Override
  public Image2 createImage(byte[] bytes) {
    return new ImageData2(bytes);
  }
  
  private void unsupported() {
    // InternalError is an Error, so callers catching Exception do not catch it.
    throw new InternalError("not yet");
  }

  @Override
  public void runLater(Runnable runnable) {
    // runLater and invokeLater both queue the runnable on the Swing event dispatch thread and
    // return at once.
    SwingUtilities.invokeLater(runnable);
  }
  
  @Override
  public void invokeLater(Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }

}
