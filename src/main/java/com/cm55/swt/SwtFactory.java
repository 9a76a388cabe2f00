/*
 * Implements the ui2 factory with the SWT-based widget wrappers of this package. Arguments arrive
 * as Component2 and are cast to WidgetBase or ControlWrapper, so they must be widgets from this
 * package. One static Display, created lazily by getDisplay, is shared by the shells this factory
 * makes, and flush runs its event loop. Dialogs are SWT MessageBoxes attached to the shell of the
 * given widget's control. Several operations return null or throw InternalError through
 * unsupported().
 */
package com.cm55.swt;

import com.cm55.ui2.Alignment;
import com.cm55.ui2.TwoColumnForm;
import com.cm55.ui2.LogArea;
import com.cm55.ui2.Caption;
import com.cm55.ui2.RadioButtonGroup;
import com.cm55.ui2.Component2;
import com.cm55.ui2.Container2;
import com.cm55.ui2.DialogShell;
import com.cm55.ui2.FileChooser;
import com.cm55.ui2.Button2;
import com.cm55.ui2.CardStack;
import com.cm55.ui2.Margin;
import com.cm55.ui2.PasswordField;
import com.cm55.ui2.ProgressBar2;
import com.cm55.ui2.Row;
import com.cm55.ui2.Section;
import com.cm55.ui2.Separator2;
import com.cm55.ui2.Spacing;
import com.cm55.ui2.Spinner2;
import com.cm55.ui2.Image2;
import com.cm55.ui2.TextInput;
import com.cm55.ui2.Column;
import com.cm55.util.ArrayConverter;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class SwtFactory extends com.cm55.ui2.StubFactory {

  private static ImageRegistry imageRegistry;

  @Override
  public void setSpacing(Spacing spacing) {
    
  }

  @Override
  public void setMargin(Margin margin) {
    
  }

  /**
   * Static, so every factory instance shares one Display; getDisplay creates it on first use.
   */
  private static Display display;

  @Override
  public DialogShell createShell(String title, Component2 widget) {
    // The widget must be a WidgetBase, or this cast throws ClassCastException; the same holds for
    // every cast to WidgetBase or ControlWrapper in this factory.
    return new ShellWindow(getDisplay(), title, (WidgetBase)widget);
  }

  @Override
  public void showMessage(Component2 widget, String label) {
    // Throws InternalError, so no dialog is shown.
    unsupported();
  }

  @Override
  public void showWarning(Component2 widget, String label) {
    unsupported();
  }

  /**
   * Shows a modal error box with the given text and blocks until it is
   * dismissed.
   */
  @Override
  public void showError(Component2 widget, String label) {
    // The widget's control must already exist, because the box is attached to that control's
    // shell.
    Control control = ((ControlWrapper)widget).getControl();
    MessageBox box = createMessageBox(control, label, SWT.OK|SWT.ICON_ERROR);
    box.open();
  }

  @Override
  public boolean confirmOkCancel(Component2 widget, String label) {
    Control control = ((ControlWrapper)widget).getControl();
    MessageBox box = createMessageBox(control, label, 
        SWT.OK|SWT.CANCEL|SWT.ICON_QUESTION);
    // open() blocks until the box is dismissed; any answer other than OK, including Cancel, yields
    // false.
    return box.open() == SWT.OK;
  }

  @Override
  public boolean confirmYesNo(Component2 widget, String label) {
    Control control = ((ControlWrapper)widget).getControl();
    MessageBox box = createMessageBox(control, label, 
        SWT.YES|SWT.NO|SWT.ICON_QUESTION);
    // Any answer other than Yes yields false.
    return box.open() == SWT.YES;
  }
  
  private static MessageBox createMessageBox(Control parentControl, String message, int style) {
    // The box belongs to the window that contains the given control.
    Shell shell = parentControl.getShell();
    MessageBox box = new MessageBox(shell, style);
    box.setMessage(message); 
    return box;
  }
  
  @Override
  public FileChooser createFileChooser(Component2 widget) {
    // The widget must already have a control, since the chooser is built on a ControlWrapper.
    return new DirectoryChooser((ControlWrapper)widget);
  }
  
  @Override
  public com.cm55.ui2.Label2 createLabel(String str) {
    return new TextLabel(str);
  }

  @Override
  public com.cm55.ui2.Label2 createImageLabel(Image2 image) {
    // The image must be an ImageResource, which is what createImage returns.
    return new TextLabel((ImageResource)image);
  }
  
  @Override
  public Button2 createButton(String label) {
    // Buttons are realised as SWT push buttons, so they can post click events.
    return new PushButton(label);
  }

  @Override
  public Button2 createButtonWithMethod(String label, Object object, String method) {
    // The object and method name are registered for the ControlHolder events the button posts on
    // click.
    return new PushButton(label, object, method);
  }

  @Override
  public RadioButtonGroup createRadioButtonGroup(String[] items, Object object, String method) {
    // The radio button group is realised as a composite of SWT radio buttons.
    return new RadioGroup(items, object, method);
  }

  @Override
  public Container2 createContainer() {
    return new CanvasControl();
  }

  @Override
  public TextInput createTextInput() {
    // A text input is a TextArea and a log area is a LogText here; the class names do not match
    // the interfaces they serve.
    return new TextControl();
  }
  
  @Override
  public ProgressBar2 createProgressBar() {
    // Returns null, so callers receive no progress bar object.
    return null;
  }

  @Override
  public PasswordField createPasswordField() {
    return new com.cm55.swt.PasswordField();
  }

  @Override
  public Spinner2 createSpinner() {
    // unsupported() throws, so the null return is never reached.
    unsupported();
    return null;
  }
  
  @Override
  public com.cm55.ui2.CheckBox createCheckBox(String label) {
    return new CheckBox(label);
  }

  @Override
  public LogArea createLogArea() {
    return new LogText();
  }

  @Override
  public Caption createCaption(String label, Component2 widget) {
    return new GroupControl(label, (WidgetBase)widget);
  }

  @Override
  public Separator2 createSeparator(Component2 widget) {
    return new SinglePanel((WidgetBase)widget);
  }
  
  public Section createGridSection(Component2 captionLabel, Component2 top, Component2 right,
      Component2 bottom, Component2 left) {
    // The arguments go to BorderPanel in the order captionLabel, top, right, bottom, left, exactly
    // as received.
    return new BorderPanel((WidgetBase)captionLabel, (WidgetBase)top, (WidgetBase)right, (WidgetBase)bottom, (WidgetBase)left);
  }

  @Override
  public Section createLeftCenterRight(Component2 left, Component2 center, Component2 right) {
    // Left, center and right fill the left, center and right slots, leaving top and bottom empty.
    return new BorderPanel(null, (WidgetBase)left, (WidgetBase)center, (WidgetBase)right, null);
  }
  
  @Override
  public Section createTopCenterBottom(Component2 top, Component2 center,
      Component2 bottom) {
    // Top, center and bottom fill the top, center and bottom slots, leaving left and right empty.
    return new BorderPanel((WidgetBase)top, null, (WidgetBase)center, null, (WidgetBase)bottom);
  }

  @Override
  public Row createRow(Component2... components) {
    // Each component is cast to WidgetBase to build the array the RowPanel needs; the same
    // conversion is done by toWidgets.
    return new RowPanel(
        new ArrayConverter<Component2,WidgetBase>(WidgetBase.class) {
          @Override public WidgetBase convert(Component2 c) { return (WidgetBase)c; }
        }.convertToArray(components)      
    ); 
  }
  
  @Override
  public Column createColumn(Component2... components) {
    // A column is realised as a GridComposite over the converted widgets.
    return new GridComposite(
        new ArrayConverter<Component2,WidgetBase>(WidgetBase.class) {
          @Override public WidgetBase convert(Component2 c) { return (WidgetBase)c; }
        }.convertToArray(components)      
    );
  }

  public Alignment alignTopLeft(Component2 component) {
    // Each align method wraps the component in an AlignComposite subclass for that position;
    // alignCenter uses DefaultAlign.
    return new AlignComposite.TopLeftAlign((WidgetBase)component);
  }

  public Alignment alignTop(Component2 component) {
    return new AlignComposite.TopAlign((WidgetBase)component);
  }

  public Alignment alignTopRight(Component2 component) {
    return new AlignComposite.TopRightAlign((WidgetBase)component);
  }

  public Alignment alignLeft(Component2 component) {
    return new AlignComposite.LeftAlign((WidgetBase)component);
  }

  public Alignment alignCenter(Component2 component) {
    return new AlignComposite.DefaultAlign((WidgetBase)component);
  }

  public Alignment alignRight(Component2 component) {
    return new AlignComposite.RightAlign((WidgetBase)component);
  }

  public Alignment alignBottomLeft(Component2 component) {
    return new AlignComposite.BottomLeftAlign((WidgetBase)component);
  }

  public Alignment alignBottom(Component2 component) {
    return new AlignComposite.BottomAlign((WidgetBase)component);
  }

  public Alignment alignBottomRight(Component2 component) {
    return new AlignComposite.BottomRightAlign((WidgetBase)component);
  }

  @Override
  public TwoColumnForm createTwoColumnForm(Component2... components) {
    // Returns null; no two-column form is built.
    return null;
  }
  
  @Override
  public CardStack createCardStack(Component2... components) {
    return new CardStackPanel(toWidgets(components));
  }
  
  private WidgetBase[] toWidgets(Component2[] components) {
    // Casts each Component2 to WidgetBase, so a foreign component fails here with
    // ClassCastException.
    return new ArrayConverter<Component2,WidgetBase>(WidgetBase.class) {
      @Override public WidgetBase convert(Component2 c) { return (WidgetBase)c; }
    }.convertToArray(components);
  }
  
  @Override
  public Image2 createImage(byte[] imageData) {
    // Only stores the bytes; decoding waits until the image is first drawn or measured.
    return new ImageResource(imageData);
  }
  
  private void unsupported() {
    // InternalError is an Error, so code catching only Exception does not catch it.
    throw new InternalError("not yet"); 
  }

  @Override
  public void runLater(Runnable r) {
    unsupported();
  }

  @Override
  public void invokeLater(Runnable r) {
    unsupported();
  }
  
  
  Display getDisplay() {
    // The first call creates the Display on the calling thread, which SWT then treats as that
    // Display's user-interface thread.
    if (display == null) {
      display = new Display();
    }
    return display;
  }

  @Override
  public void flush() {
    // Runs the event loop forever: pending events are dispatched, and the thread sleeps when none
    // are queued. display must already exist, for example through createShell.
    while (true) {
      if (!display.readAndDispatch()) display.sleep();
    }
  }
}
