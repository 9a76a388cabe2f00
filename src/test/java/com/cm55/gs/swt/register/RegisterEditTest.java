/*
 * Sends synthetic SWT KeyDown events to the text control that RegisterEdit creates and records
 * each RegisterEditEventFired it publishes. Setup makes F1 and ARROW_UP function keys and ENTER
 * and F1 enter keys, then registers a Receiver by handler-method name. Each test checks which
 * event subclass a key gives with empty or typed input, and whether the text is cleared or kept.
 * The shell is disposed after each test.
 */
package com.cm55.gs.swt.register;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cm55.ui.KeyCode;
import com.cm55.util.MethodAnnotation;

/**
 * レジスター入力欄が、押されたキーと入力の有無から正しい通知をすること。
 * Needs a display (CI runs it under Xvfb).
 */
public class RegisterEditTest {

  /**
   * Listener target: addListener finds the handler by the name "received", and events are kept in
   * arrival order so the tests can assert on them by index.
   */
  public static class Receiver {
    public final List<RegisterEdit.RegisterEditEventFired> events = new ArrayList<>();
    @MethodAnnotation
    public void received(RegisterEdit.RegisterEditEventFired e) {
      events.add(e);
    }
  }

  private Shell shell;
  private RegisterEdit edit;
  private Text text;
  private Receiver receiver;

  @BeforeEach
  public void open() {
    shell = new Shell(Display.getDefault());
    edit = new RegisterEdit();
    // create returns a general control type, and the cast to Text is needed to set text and send
    // key events straight to the field.
    text = (Text) edit.create(shell);
    // F1 (customer select) works with or without typed text; ENTER only carries text.
    edit.setConfig(new RegisterEdit.RegisterEditorConfig()
        .setFunctionKeys(KeyCode.F1, KeyCode.ARROW_UP)
        .setEnterKeys(KeyCode.ENTER, KeyCode.F1));
    receiver = new Receiver();
    edit.addListener(RegisterEdit.RegisterEditEventFired.class, receiver, "received");
  }

  @AfterEach
  public void close() {
    shell.dispose();
  }

  /**
   * Only keyCode is filled in, and the event goes directly to the Text's KeyDown listeners without
   * the OS keyboard.
   */
  private void press(KeyCode key) {
    Event e = new Event();
    e.keyCode = key.keyCode;
    text.notifyListeners(SWT.KeyDown, e);
  }

  @Test
  public void enterKeyWithTextSendsTheText() {
    text.setText("123");
    press(KeyCode.ENTER);
    assertEquals(1, receiver.events.size());
    RegisterEdit.RegisterEditEventNumber e = (RegisterEdit.RegisterEditEventNumber) receiver.events.get(0);
    assertEquals(KeyCode.ENTER, e.key);
    assertEquals("123", e.text);
    // An ENTER that carries text also empties the field.
    assertEquals("", text.getText());
  }

  @Test
  public void emptyInputGivesFunctionOrEmpty() {
    // With empty text, F1 gives a function event, ENTER gives an empty event and ARROW_UP gives a
    // function event, in that order.
    press(KeyCode.F1);
    press(KeyCode.ENTER);
    press(KeyCode.ARROW_UP);
    assertTrue(receiver.events.get(0) instanceof RegisterEdit.RegisterEditEventFunction);
    assertTrue(receiver.events.get(1) instanceof RegisterEdit.RegisterEditEventEmpty);
    assertTrue(receiver.events.get(2) instanceof RegisterEdit.RegisterEditEventFunction);
    // A function-only key ignores typed text and keeps it.
    text.setText("9");
    press(KeyCode.ARROW_UP);
    assertTrue(receiver.events.get(3) instanceof RegisterEdit.RegisterEditEventFunction);
    assertEquals("9", text.getText());
  }

  @Test
  public void escapeClearsWithoutNotice() {
    text.setText("55");
    // ESC empties the field and the receiver gets no event at all.
    press(KeyCode.ESC);
    assertEquals("", text.getText());
    assertTrue(receiver.events.isEmpty());
  }
}
