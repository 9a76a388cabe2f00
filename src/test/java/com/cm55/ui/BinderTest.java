/*
 * Builds an item tree of a titled group that holds a label and a right-aligned button, binds it to
 * a Controller on a fresh shell, and checks the created widgets, their texts, their nesting and
 * the button's handler. Items are matched to fields by name, and the button is matched to its
 * handler by the method name "add". A new shell is made before each test and disposed after it.
 */
package com.cm55.ui;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

/**
 * Binderがアイテムの木からウィジェットを作り、コントローラのフィールドとハンドラに結ぶこと。
 * Needs a display (CI runs it under Xvfb).
 */
public class BinderTest {

  /** The screens' controllers look like this: public marked fields, public @MethodAnnotation handlers by name. */
  public static class Controller {
    @FieldMarker public Group group;
    @FieldMarker public Label2 countLabel;
    @FieldMarker public Button addButton;
    /**
     * Counts handler calls; it has no marker, so no widget is bound to it.
     */
    public int added;

    @MethodAnnotation
    public void add(SelectionEvent e) {
      // Each press increments the count and writes it into the label, so two presses give "2".
      added++;
      countLabel.setText("" + added);
    }
  }

  private Display display;
  private Shell shell;

  @BeforeEach
  public void open() {
    display = Display.getDefault();
    shell = new Shell(display);
  }

  @AfterEach
  public void close() {
    shell.dispose();
  }

  private Controller bind() {
    Controller c = new Controller();
    // The item names "group", "countLabel" and "addButton" match the controller's field names, and
    // "add" names its handler.
    new Binder().bind(shell, c, new MarginItem(new TextItem("group", "件数",
        new ItemList(new Item2[] {
            new NamedLabel("countLabel", "0"),
            new RightAligned(new UDButton("addButton", "追加", "add"))
        }))));
    return c;
  }

  @Test
  public void bindsItemTreeToWidgets() {
    Controller c = bind();
    assertEquals("件数", c.group.getText());
    assertSame(shell, c.group.getParent());
    assertEquals("0", c.countLabel.getText());
    assertEquals("追加", c.addButton.getText());
    // Every control sits inside the titled group.
    for (org.eclipse.swt.widgets.Control w = c.addButton; w != shell; w = w.getParent()) {
      if (w == c.group) return;
    }
    fail("button is not inside the group");
  }

  @Test
  public void buttonPressCallsNamedHandler() {
    Controller c = bind();
    // Selection events are sent straight to the button's listeners without a real click.
    c.addButton.notifyListeners(SWT.Selection, new Event());
    c.addButton.notifyListeners(SWT.Selection, new Event());
    assertEquals(2, c.added);
    assertEquals("2", c.countLabel.getText());
  }
}
