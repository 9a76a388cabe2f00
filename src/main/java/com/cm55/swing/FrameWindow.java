/*
 * Top-level JFrame that hosts one AbstractWidget and acts as a DialogShell. The constructor turns
 * off Swing's own close handling and routes the close button through posted bus events: a
 * CloseRequest that handlers may veto, then CloseAccepted, then Closed. setItem makes the frame
 * the widget's parent and adds the widget's Swing component to the content pane, so parent-chain
 * lookups from the widget end at this frame.
 */
package com.cm55.swing;

import com.cm55.ui2.DialogShell;
import com.cm55.ui2.Image2;
import com.cm55.ui2.Margin;
import com.cm55.ui2.Window2;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.EnumSet;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class FrameWindow extends WindowBase<JFrame, DialogShell> implements DialogShell {

  private static final Logger log = LogFactory2.getLogger(FrameWindow.class);

  private EnumSet<ShellStyle> frameFlags = EnumSet.allOf(ShellStyle.class);

  private ModalType modalMode = null;

  private boolean closeOnEscape = false;

  private boolean disposeOnClose = false;

  /**
   * Disposal on close is the default; call setDisposeOnClose(false) afterwards to only hide the
   * frame.
   */
  FrameWindow(Margin margin, String title, AbstractWidget item) {
    super(margin);
    this.component = new JFrame(title);
    component.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    setDisposeOnClose(true);
    // JFrame runs window listeners before it applies its default close operation, so the operation
    // chosen below governs this same close event.
    component.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent event) {
        Window2.CloseRequest canCloseEvent = new Window2.CloseRequest(FrameWindow.this);
        post(canCloseEvent);
        // A handler that clears allowed on the posted request cancels the close.
        if (!canCloseEvent.allowed) { return; }
        post(new Window2.CloseAccepted(FrameWindow.this));
        if (disposeOnClose) {
          component.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        } else {
          component.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        }
        post(new Window2.Closed(FrameWindow.this));
      }

      @Override
      public void windowClosed(WindowEvent e) {}
    });
    setItem(item);
  }

  @Override
  public DialogShell setIcon(Image2 image) {
    // The image must be an ImageData2; any other Image2 fails the cast with a ClassCastException.
    component.setIconImage(((ImageData2) image).getBufferedImage());
    return this;
  }

  @Override
  public Component getComponent() {
    return component;
  }

  @Override
  public DialogShell setTitle(String title) {
    component.setTitle(title);
    return this;
  }

  @Override
  public DialogShell setCloseOnEscape(boolean value) {
    this.closeOnEscape = value;
    return this;
  }

  @Override
  public DialogShell setDisposeOnClose(boolean value) {
    this.disposeOnClose = value;
    return this;
  }

  @Override
  public DialogShell setStyles(EnumSet<ShellStyle> frameAttr) {
    this.frameFlags = frameAttr;
    return this;
  }

  @Override
  public DialogShell setModality(ModalType modalMode) {
    this.modalMode = modalMode;
    return this;
  }

  private DialogShell setItem(AbstractWidget item) {
    if (log.isTraceEnabled()) {
      log.trace("setItem " + item);
    }
    // This must come before any parent-chain call from the widget, such as getComponent, which
    // then ends at this frame's override.
    item.setParent(this);
    JComponent content = (JComponent) component.getContentPane();
    // margin.height sets the top and bottom border and margin.width sets the sides. The content
    // pane uses BorderLayout by default, so the CENTER widget takes all the space inside the
    // border.
    content.setBorder(new EmptyBorder(margin.height, margin.width, margin.height, margin.width));
    content.add(item.getWidget(), BorderLayout.CENTER);
    return this;
  }

  public DialogShell pack() {
    return this;
  }

  @Override
  public JFrame getWidget() {
    return component;
  }

  @Override
  public DialogShell open() {
    component.setVisible(true);
    return this;
  }

  @Override
  public DialogShell close() {
    component.setVisible(false);
    return this;
  }

}
