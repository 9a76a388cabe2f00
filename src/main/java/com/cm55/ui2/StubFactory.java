/*
 * Implements WidgetFactory so that every method except flush fails at once with InternalError,
 * raised by the private unsupported helper. flush returns without doing anything. The return null
 * and return false statements after unsupported() are never reached. The language still requires
 * them, because it cannot tell that the helper never returns normally.
 */
package com.cm55.ui2;

public class StubFactory implements WidgetFactory {

  /**
   * Each create method here throws before its null return, so no caller receives null from this
   * factory.
   */
  @Override public Alignment createSpanData(Component2 item) { unsupported(); return null; }

  @Override public Alignment createIndentData(Component2 item) { unsupported(); return null; }

  @Override public Alignment createHintData(Component2 item) { unsupported(); return null; }

  @Override public Alignment createTopData(Component2 item) { unsupported(); return null; }

  @Override public Alignment createBottomData(Component2 item) { unsupported(); return null; }

  @Override public Alignment createRightAligned(Component2 item) { unsupported(); return null; }

  @Override public Alignment createFillData(Component2 item) { unsupported(); return null; }

  @Override public Alignment createRightData(Component2 item) { unsupported(); return null; }

  @Override public Alignment createCenterData(Component2 item) { unsupported(); return null; }

  @Override public Section createGrid(Component2 l, Component2 r, Component2 le, Component2 page, Component2 rr) { unsupported(); return null; }

  @Override public Section createLeftCenterRight(Component2 left, Component2 center, Component2 right) { unsupported(); return null; }

  @Override public Section createTopCenterBottom(Component2 top, Component2 center, Component2 bottom) { unsupported(); return null; }

  @Override public Button2 createButton(String message) { unsupported(); return null; }

  @Override public Button2 createButtonWithValue(String name, Object value) { unsupported(); return null; }

  @Override public Button2 createButtonWithMethod(String name, Object value,String getter) { unsupported(); return null; }

  @Override public Container2 createContainer() { unsupported(); return null; }

  @Override public CheckBox createCheckBox(String message) { unsupported(); return null; }

  /**
   * The false result is never delivered; the call throws, so callers get neither an OK nor a
   * Cancel answer.
   */
  @Override public boolean confirmOkCancel(Component2 item, String name) { unsupported(); return false; }

  @Override public boolean confirmYesNo(Component2 item, String name) { unsupported(); return false; }

  @Override public LogArea createLogArea() { unsupported(); return null; }

  @Override public Image2 createImage(byte[] pngData) { unsupported(); return null; }

  @Override public Popup createPopup(String title, Component2 modal) { unsupported(); return null; }

  @Override public FileChooser createFileChooser(Component2 saveMode) { unsupported(); return null; }

  /**
   * Throws instead of running or queueing the runnable, so the task never executes.
   */
  @Override public void runLater(Runnable runnable) { unsupported(); }

  @Override public Separator2 createSeparator(Component2 grid) { unsupported(); return null; }

  @Override public DialogShell createShell(String title, Component2 parent) { unsupported(); return null; }

  @Override public Caption createCaption(String title, Component2 content) { unsupported(); return null; }

  @Override public Row createRow(Component2... children) { unsupported(); return null; }

  @Override public Spinner2 createSpinner() { unsupported(); return null; }

  @Override public void invokeLater(Runnable runnable) { unsupported(); }

  @Override public Label2 createLabel(String text) { unsupported(); return null; }

  @Override public Label2 createImageLabel(Image2 image) { unsupported(); return null; }

  @Override public TwoColumnForm createTwoColumnForm(Component2... items) { unsupported(); return null; }

  @Override public CardStack createCardStack(Component2... items) { unsupported(); return null; }

  @Override public PasswordField createPasswordField() { unsupported(); return null; }

  @Override public RadioButtonGroup createRadioButtonGroup(String[] items, Object value, String field) { unsupported(); return null; }

  /**
   * Even setting factory-wide margin or spacing throws.
   */
  @Override public void setMargin(Margin value) { unsupported(); }

  @Override public void setSpacing(Spacing value) { unsupported(); }

  @Override public void showError(Component2 item,String text) { unsupported();}

  @Override public void showMessage(Component2 item,String text) { unsupported(); }

  @Override public void showWarning(Component2 item,String text) { unsupported(); }

  @Override public TextInput createTextInput() { unsupported(); return null; }
  
  @Override public ProgressBar2 createProgressBar() { unsupported(); return null; }

  @Override public Column createColumn(Component2... items) { unsupported(); return null; }

  /**
   * Parent window, title and modal component are all ignored, since the call throws first.
   */
  @Override public Popup createChildPopup(Window2 parent,String title, Component2 modal) {
    unsupported(); return null;
  }

  @Override public EditableText createEditableText() { unsupported(); return null; }

  /**
   * The only method that does not throw; it has no effect, so code that only flushes can run
   * against this factory.
   */
  @Override public void flush() {
  }

  /**
   * InternalError is an Error, not an Exception, so catch (Exception e) blocks in callers do not
   * intercept it.
   */
  private void unsupported() { throw new InternalError(); }
}
