/*
 * Creates components, containers, layouts and dialogs, each method returning one of the ui2
 * interfaces. It also carries factory-wide margin and spacing, message and confirmation dialogs,
 * deferred-run hooks and flush. Layout builders such as createRow, createColumn and
 * createTwoColumnForm take child components as varargs. The create...Data methods take one
 * component and return Alignment data for it.
 */
package com.cm55.ui2;

public interface WidgetFactory {

  void setMargin(Margin value);

  void setSpacing(Spacing value);

  DialogShell createShell(String style, Component2 parent);

  Popup createPopup(String style, Component2 modal);
  
  /**
   * Variant of createPopup that also takes a parent window.
   */
  Popup createChildPopup(Window2 parent,String title, Component2 modal);

  void showError(Component2  item, String text);
  
  void showMessage(Component2  item, String text);
  
  void showWarning(Component2 item, String text);
  
  /**
   * Returns the user's answer as a boolean for the given parent component.
   */
  boolean confirmOkCancel(Component2 parent, String name);
  
  boolean confirmYesNo(Component2 parent, String name);
  
  FileChooser createFileChooser(Component2 saveMode);
  
  Label2 createLabel(String text);
  
  Label2 createImageLabel(Image2 image);
  
  void runLater(Runnable runnable);
  
  void invokeLater(Runnable runnable);
  
  /** フラッシュ操作を行う。 */
  void flush();
  

  Caption createCaption(String title, Component2 content);

  Separator2 createSeparator(Component2 grid);
  
  /**
   * Builds one Section from five parts: left and right labels, left and right content, and a page
   * bar.
   */
  Section createGrid(Component2 leftLabel, Component2 rightLabel, Component2 leftContent, Component2 pageBar, Component2 rightContent);
  
  Section createLeftCenterRight(Component2 left, Component2 center, Component2 right);
  
  Section createTopCenterBottom(Component2 top, Component2 center, Component2 bottom);
  
  
  /**
   * Children are passed as varargs; a call with none passes a zero-length array, not null.
   */
  Row createRow(Component2... items);

  Column createColumn(Component2... children);

  TwoColumnForm createTwoColumnForm(Component2... items);
  
  /**
   * Each of these returns Alignment, which is itself a Spaced component with margin and spacing.
   */
  Alignment createSpanData(Component2 item);
  Alignment createIndentData(Component2 item);
  Alignment createHintData(Component2 item);
  Alignment createTopData(Component2 item);
  Alignment createBottomData(Component2 item);
  Alignment createRightAligned(Component2 item);
  Alignment createFillData(Component2 item);
  Alignment createRightData(Component2 item);
  Alignment createCenterData(Component2 item);
  
  
  CardStack createCardStack(Component2... items);
  
  Image2 createImage(byte[] pngData);
  
  Container2 createContainer();
  
  /**
   * テキスト表示インターフェースを作成する。
   */
  TextInput createTextInput();
  
  ProgressBar2 createProgressBar();
  
  PasswordField createPasswordField();
  
  Spinner2 createSpinner();
  
  LogArea createLogArea();
  
  EditableText createEditableText();
  
  /**
   * A button.
   */
  Button2 createButton(String message);
  
  /**
   * A button that calls processEvent of the given object.
   */
  Button2 createButtonWithValue(String name, Object value);
  
  /**
   * A button that calls the named method of the given object.
   */
  Button2 createButtonWithMethod(String name, Object value, String getter);
  
  /** 
   * 選択可能な項目と選択した項目を含める。
   * @param items テキスト項目
   * @param value また、選択された項目
   * @param getter それを取得
   */
  RadioButtonGroup createRadioButtonGroup(String[] items, Object value, String getter);
  
  CheckBox createCheckBox(String message);
  
}
