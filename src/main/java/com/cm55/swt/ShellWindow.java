/*
 * Wraps an SWT Shell that is built on first getControl() from the stored title, frame styles and
 * modality. The content item is then created directly in the Shell. Closing from the window frame,
 * Escape or close() first fires CloseRequest, which listeners can veto. Only when no listener
 * vetoes does it go on to CloseAccepted and Closed, and then to disposal unless disposeOnClose is
 * off. A separate dispose listener fires Disposed. For modal windows, open() runs a nested event
 * loop until the Shell is hidden.
 */
package com.cm55.swt;

import com.cm55.ui2.DialogShell;
import com.cm55.ui2.Image2;
import com.cm55.ui2.Window2;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.awt.Dimension;
import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 単一ウィンドウ(Shell)を構成する。
 */
public class ShellWindow extends GenericControl<Shell> 
  implements 
	com.cm55.ui2.DialogShell
{
  
  private static final Logger log = LogFactory2.getLogger(ShellWindow.class);
  
  private Display display;
  private String title;
  /**
   * By default every frame attribute is on.
   */
  private EnumSet<ShellStyle> frameAttributes = EnumSet.allOf(ShellStyle.class);
  /**
   * Null means modeless, so open() returns at once.
   */
  private ModalType modalMode = null;
  private boolean disposeOnClose = true;
  private boolean closeOnEscape = false;
  
  @Override
  public Shell getControl() {
    // The Shell is built on first use, so the title, styles and modality set before it take effect.
    if (control == null) createControl(null, false);
    return super.getControl();
  }
  
  public ShellWindow(Display display, String title, WidgetBase item) {
    this.display = display;
    this.title = title;
    // The item is required; setItem rejects null.
    setItem(item);
  }

  public Dimension getSize() {
    // Calling this builds the Shell if it does not exist yet.
    Point size = getControl().getSize();
    return new Dimension(size.x, size.y);
  }
  
  public DialogShell setSize(int width, int height) {
    getControl().setSize(width, height);
    return this;
  }

  public DialogShell setIcon(Image2 icon) {
    return this;
  }
 
  public DialogShell setTitle(String title) {
    this.title = title;
    // Before the Shell exists, the title is only stored and is applied in createControl.
    if (control != null) control.setText(title);
    return this;
  }
  
  /**
   * ShellWindowの内容部分。
   */
  private WidgetBase item;
  
  /**
   * モーダルモードを設定する。
   */
  public DialogShell setModality(ModalType modalMode) {
    checkNotRealized();
    this.modalMode = modalMode;
    return this;
  }
  
  /**
   * フレーム属性をセットする。
   */
  public DialogShell setStyles(EnumSet<ShellStyle> styles) {
    checkNotRealized();
    frameAttributes = styles;
    return this;
  }

  public DialogShell setWindowSize(int x, int y) {
    // Moves the Shell's top-left corner to (x, y), building the Shell if needed.
    getControl().setLocation(x, y);
    return this;
  }

  public DialogShell packWindow() {
    // Resizes the Shell to the preferred size of its content.
    getControl().pack();
    return this;
  }

  
  public DialogShell centerOnScreen() {
    Point size = getControl().getSize();
    Rectangle pRect = control.getDisplay().getBounds();
    // For display bounds 1920x1080 at the origin and a Shell of 800x600, the position is
    // ((1920-800)/2, (1080-600)/2) = (560, 240).
    Point pos = new Point(pRect.x + (pRect.width - size.x) / 2, pRect.y + (pRect.height - size.y) / 2);
    control.setLocation(pos.x, pos.y);
    return this;
  }

  /**
   * ShellWindowが出来る前に呼び出されたかどうかチェックする。
   * 既に出来ていたら、UnsupportedOperationException
   */
  private void checkNotRealized() {
    // Style and modality go into the Shell constructor, so they cannot change once the Shell
    // exists.
    if (control != null) throw new UnsupportedOperationException("Can't set after realization");
  }
  
  /**
   * ShellWindowの内容部分をセットする。
   * @param item このshellWindowのコンテンツ
   * @return 自分自身
   */
  public DialogShell setItem(WidgetBase item) {
    if (item == null) throw new IllegalArgumentException("Item must be not null");
    // Only one item per window: a second call throws even before the Shell is built.
    if (this.item != null) throw new IllegalStateException("Item already realized");
    this.item = item;
    addChildren(item);
    // The Shell and the item's controls are built on first use (getControl).
    return this;
  }

  /**
   * Shellを生成し、内容部分のcreateControlを呼び出す。
   */
  @Override
  public Shell createControl(Composite parent, boolean isolated) {
    if (log.isTraceEnabled()) log.trace("realize "+parent+","+isolated);
    // Frame bits and the modality bit are OR-ed into one SWT style word.
    int style = toSwtStyle(frameAttributes)|toSwtModalStyle(modalMode);
    if (log.isTraceEnabled()) log.trace("style "+Integer.toHexString(style));
    control = new Shell(display, style);
    control.addShellListener(new ShellAdapter() {
      public void shellClosed(ShellEvent e) {
        if (log.isTraceEnabled()) log.trace(""+ShellWindow.this.getClass()+" shellClosed event");
        // Setting doit to false cancels the close that the window system asked for, so a vetoed
        // Shell stays open.
        if (!canClose()) {
          e.doit = false;
          return;
        }
        doClose();
      }

    });
    control.addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent e) {
        // Fires Disposed on every disposal, whether or not it went through doClose.
        notifyDisposed();
      }
    });
    control.addTraverseListener(new TraverseListener() {
      @Override
      public void keyTraversed(TraverseEvent e) {
        ShellWindow.this.keyTraversed(e);
      }
    });
    if (title != null) {
      control.setText(title);
    }
    // Passing false gives the Shell itself to the item as its container, so panels in this package
    // set their layout on the Shell instead of a nested Composite.
    item.createControl(control, false);
    return control;
  }
   
  /**
   * 表示し、モーダルならば閉じるまでダイアログを実行する。
   */
  public DialogShell open() {
    getControl().open();
    if (modalMode != null) {
      Display display = control.getDisplay();
      // readAndDispatch handles one pending event; when none is waiting, sleep blocks until one
      // arrives, so the loop does not spin.
      while (control.isVisible()) {
        if (!display.readAndDispatch()) {
          display.sleep();
        }
      }
    }
    return this;
  }
  
  public DialogShell close() {
    // close() follows the same veto path as closing from the window frame.
    if (!canClose()) return this;    
    doClose();
    return this;
  }

  /**
   * ESCキー対応
   */
  protected void keyTraversed(TraverseEvent e) {
    switch (e.detail) {
    case SWT.TRAVERSE_ESCAPE:
      // doit is cleared even when closeOnEscape is false, so Escape is consumed by the window
      // either way.
      if (closeOnEscape) close();
      e.doit = false;
      break;
    }
  }
  
  /**
   * 閉じられるかどうかをチェックする。
   * @return 閉じていいならtrue
   */
  private boolean canClose() {
    // CloseRequest通知を行い、リスナー側で取消可能
    Window2.CloseRequest inquire = new Window2.CloseRequest(this);
    // Listeners can veto the close by clearing allowed on this event.
    fireEvent(inquire);
    // CloseAccepted is fired only when no listener vetoed.
    if (inquire.allowed) fireEvent(new Window2.CloseAccepted(this));
    return inquire.allowed;
  }

  /**
   * 閉じる時の処理を行う
   */
  private void doClose() {
    if (log.isTraceEnabled()) log.trace("doClose ... "+getClass());
    fireEvent(new Window2.Closed(this));
    // When disposeOnClose is false, the Shell is left alive after the Closed event.
    if (disposeOnClose) control.dispose();
  }
  
  /**
   * ShellWindowが閉じられてdisposedになったことを通知する。
   */
  private final void notifyDisposed() {
    if (log.isTraceEnabled()) log.trace("shellDisposed ... "+getClass());
    fireEvent(new Window2.Disposed(this));
  }
  
  // モーダルモードをswtのものに変換
  private static int toSwtModalStyle(DialogShell.ModalType mode) {
    // Null modality adds no modal bit.
    if (mode == null) return SWT.NONE;
    switch (mode) {
    case APPLICATION_MODAL:
      return SWT.APPLICATION_MODAL;
    case PRIMARY_MODAL:
      return SWT.PRIMARY_MODAL;
    case SYSTEM_MODAL:
      return SWT.SYSTEM_MODAL;
    default:
      // An unknown constant trips the assertion when assertions are on; otherwise it falls through
      // to SWT.NONE.
      assert false;
    }
    return SWT.NONE;
  }
  
  // ShellWindowスタイルをswtのものに変換
  private int toSwtStyle(EnumSet<ShellStyle> attrs) {
    // {HAS_TITLE, CLOSE_BUTTON} gives SWT.TITLE | SWT.CLOSE; an empty set gives 0.
    int style = 0;
    for (ShellStyle attr: attrs) {
      switch (attr) {
      case HAS_TITLE: style |= SWT.TITLE; break;
      case MIN_BUTTON: style |= SWT.MIN; break;
      case MAX_BUTTON: style |= SWT.MAX; break;
      case HAS_BORDER: style |= SWT.BORDER; break;
      case CLOSE_BUTTON: style |= SWT.CLOSE; break;
      case RESIZABLE: style |= SWT.RESIZE; break;
      default:
        assert false;
      }
    }
    return style;
  }

  public DialogShell setCloseOnEscape(boolean value) {
    closeOnEscape = value;
    return this;
  }
  
  public DialogShell setDisposeOnClose(boolean value) {
    // Read at close time, so it can be changed at any point before the window closes.
    disposeOnClose = value;
    return this;
  }
}
