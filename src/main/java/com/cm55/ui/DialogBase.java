/*
 * Wraps an SWT Shell as a dialog and publishes its lifecycle on the event bus it extends. Each
 * constructor turns its arguments into SWT style bits and hands a new Shell to init, which reads
 * modality back from those bits and attaches close, dispose and traverse listeners. openAt places
 * the shell, centered on the parent control or the display and clamped to the display, disables
 * the parent shell when modal, and runs the event loop until the shell is disposed. close, the
 * window's close box and Escape all lead to doClose, which disposes the shell and posts
 * DisposedEvent and then ClosedEvent.
 */
package com.cm55.ui;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.cm55.ui2.DialogShell;
import com.cm55.util.EventBus2;
import com.cm55.util.Logger;
import com.cm55.util.LogFactory2;
import com.cm55.util.MethodAnnotation;

/**
 * ダイアログの基底クラスです。ダイアログクラスは本クラスを継承で定義し、
 * 特別な必要ない限りSWTの機能を直接に使わないでください。
 * 
 * 親コントロール、親シェル、モーダルかどうかなどダイアログを構成する大部分は
 * 本クラスのフィールドとして定義されます。
 */
public class DialogBase extends EventBus2 {

  final static private Logger LOG = LogFactory2.getLogger(DialogBase.class);

  /**
   * parentShell is parentControl's shell and becomes the parent of the dialog's Shell; doClose
   * re-enables and reactivates it for modal dialogs.
   */
  protected Control parentControl;
  protected Shell parentShell;

  /** 表示先のディスプレイ */
  private Display display;
  /** 本ダイアログが配置されるシェル */
  private Shell shell;
  /** Escapeキーでダイアログを閉じるか */
  private boolean escapeCloses;

  /**
   * Read by keyTraversed on each Escape; with false, the default, Escape is swallowed without
   * closing.
   */
  protected void setEscapeCloses(boolean value) {
    escapeCloses = value;
  }

  /** 閉じ可能か */
  private boolean closable = true;

  protected void setClosable(boolean value) {
    closable = value;
  }

  /** モーダルか */
  private boolean modal = true;

  /** ユーザがサイズを変えられるか。falseなら表示時のサイズに固定する */
  private boolean resizable = true;

  /** モードレスにする。ウィンドウシステム上のモーダル性はコンストラクタのスタイルのまま */
  public void setModeless(boolean value) {
    // init sets modal from the style bits, so this call counts only when made after construction;
    // openAt and doClose both read it to decide whether to disable and re-enable the parent shell.
    modal = !value;
  }

  /**
   * Checked only by openAt; the constructors' resizable argument sets the RESIZE style bit but not
   * this field.
   */
  public void setResizable(boolean value) {
    resizable = value;
  }

  /**
   * A null type gives 0, so the shell gets no modal bit and init marks the dialog modeless.
   */
  static private int modalStyle(DialogShell.ModalType modalFlag) {
    if(modalFlag == null) return 0;
    switch (modalFlag) {
    case APPLICATION_MODAL:
      return SWT.APPLICATION_MODAL;
    case PRIMARY_MODAL:
      return SWT.PRIMARY_MODAL;
    case SYSTEM_MODAL:
      return SWT.SYSTEM_MODAL;
    default:
      assert false;
    }
    return 0;
  }

  /**
   * ORs in one SWT bit per attribute; for example HAS_TITLE and CLOSE_BUTTON give SWT.TITLE |
   * SWT.CLOSE, and an empty set gives 0.
   */
  private int frameStyle(EnumSet<DialogShell.ShellStyle> frameAttr) {
    int style = 0;
    for (DialogShell.ShellStyle attr : frameAttr) {
      switch (attr) {
      case HAS_BORDER:
        style |= SWT.BORDER;
        break;
      case CLOSE_BUTTON:
        style |= SWT.CLOSE;
        break;
      case HAS_TITLE:
        style |= SWT.TITLE;
        break;
      case RESIZABLE:
        style |= SWT.RESIZE;
        break;
      default:
        assert false;
        break;
      }
    }
    return style;
  }

  /**
   * Adds DIALOG_TRIM to the modal bit and, when resizable is true, SWT.RESIZE.
   */
  public DialogBase(Control parentControl, String title, DialogShell.ModalType modalFlag, boolean resizable) {
    this(parentControl, title, SWT.DIALOG_TRIM | modalStyle(modalFlag) | (resizable ? SWT.RESIZE : 0));
  }

  public DialogBase(Display display, String title, DialogShell.ModalType modalFlag, boolean resizable) {
    this(display, title, SWT.DIALOG_TRIM | modalStyle(modalFlag) | (resizable ? SWT.RESIZE : 0));
  }

  private DialogBase(Control parentControl, String title, int style) {
    this.parentControl = parentControl;
    // The new Shell is a child of the parent control's shell, not of the control itself.
    parentShell = parentControl.getShell();
    init(parentShell, new Shell(parentShell, style), title, style);
  }

  public DialogBase(Control parentControl, String title, EnumSet<DialogShell.ShellStyle> frameAttr,
      DialogShell.ModalType modalFlag) {
    // Only the listed frame attributes are used here; no DIALOG_TRIM is added.
    int style = frameStyle(frameAttr) | modalStyle(modalFlag);
    this.parentControl = parentControl;
    parentShell = parentControl.getShell();
    init(parentShell, new Shell(parentShell, style), title, style);
  }

  /**
   * There is no parent control here, so openAt centers on the display and no parent shell is
   * disabled.
   */
  public DialogBase(Display display, String title, int style) {
    init(null, new Shell(display, style), title, style);
  }

  /**
   * ダイアログの最小幅を設定し、packします。
   * 
   * @param width
   */
  protected void packAtLeast(int width) {
    // Example: a packed size of 250x200 with width 300 becomes 300x200, while a packed width of
    // 350 is kept. The height always comes from pack.
    getShell().pack();
    Point size = getShell().getSize();
    getShell().setSize(Math.max(size.x, width), size.y);
  }

  private void init(Shell parentShell, Shell shell, String title, int style) {

    this.shell = shell;
    display = shell.getDisplay();
    // Modality is read back from the style bits, so a style without a modal flag opens modeless
    // and openAt returns at once.
    modal = (style & (SWT.PRIMARY_MODAL | SWT.APPLICATION_MODAL | SWT.SYSTEM_MODAL)) != 0;
    if (title != null) shell.setText(title);

    // シェルイベント
    shell.addShellListener(new ShellAdapter() {
      @Override
      public void shellClosed(ShellEvent e) {

        // shellClosedが発動した時にノータッチでcanceledとするかは要検討。
        if (LOG.isTraceEnabled()) LOG.trace("" + DialogBase.this.getClass() + " shellClosed event");
        // Clearing doit vetoes the window-system close, so canClose returning false keeps the
        // dialog open.
        if (!canClose()) {
          e.doit = false;
          return;
        }

        // クローズ
        doClose();
      }
    });

    // Shellのライフタイムに関するイベント
    shell.addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        // Runs on every disposal of the shell, including the one doClose performs.
        onShellDisposed();
      }
    });

    // キーリスナー
    shell.addTraverseListener(new TraverseListener() {
      public void keyTraversed(TraverseEvent e) {
        DialogBase.this.keyTraversed(e);
      }
    });

  }

  public Shell getShell() {
    return shell;
  }

  public void setTitle(String title) {
    getShell().setText(title);
  }

  /**
   * シェルが廃棄された際の処理です。
   */
  private final void onShellDisposed() {
    if (LOG.isTraceEnabled()) LOG.trace("shellDisposed ... " + getClass());
    post(new DisposedEvent<DialogBase>(this));
    onDisposed();
  }

  /**
   * シェルが廃棄された後の処理です。
   */
  protected void onDisposed() {

  }

  /**
   * ダイアログ上で発生する各種キーイベントを処理します。
   */
  protected void keyTraversed(TraverseEvent e) {
    // doit is cleared for Escape whether or not escapeCloses is set, so the default Escape
    // traversal never runs; the dialog closes only through close, which still asks canClose. Other
    // traversal keys pass through untouched.
    switch (e.detail) {
    case SWT.TRAVERSE_ESCAPE:
      if (escapeCloses) close();
      e.doit = false;
      break;
    }
  }

  public Display getDisplay() {
    return display;
  }

  public void activate() {
    getShell().forceActive();
  }

  public void setFont(final Font font) {
    // The anonymous object exists so applyFont can call itself. It walks the shell's tree depth
    // first, setting the font on each control and recursing into the children of every Composite;
    // controls added later do not get the font.
    new Object() {
      public void applyFont(Control control) {
        control.setFont(font);
        if (control instanceof Composite) {
          Composite composite = (Composite) control;
          Control[] children = composite.getChildren();
          for (int i = 0; i < children.length; i++)
            applyFont(children[i]);
        }
      }
    }.applyFont(getShell());
  }

  /**
   * ダイアログを表示します。 モーダル表示の場合、ダイアログが閉じるまで制御はこのメソッドから帰りません。
   */
  protected void open() {
    openAt(null);
  }

  /**
   * ダイアログを表示し、閉じられるまで待ちます。モードレスの場合もイベントループを回して待ちます。
   */
  public void showAndWait() {
    // For a modal dialog open already blocks until disposal, so this loop ends at once; for a
    // modeless one it is the only wait.
    open();
    while (!getShell().isDisposed()) {
      if (!display.readAndDispatch()) display.sleep();
    }
  }

  /**
   * 指定位置にダイアログを表示します。モーダル表示の場合、ダイアログが閉じるまで制御はこのメソッドから帰りません。
   * 指定位置がnullの場合は、自動的に位置決定を行います。
   * 
   * @param shellLoc 　ロケーション
   */
  protected void openAt(Point shellLoc) {

    // The shell's current size is used as is, so size or pack it before opening.
    Rectangle displayBounds = display.getBounds();
    Point shellSize = getShell().getSize();
    if (LOG.isTraceEnabled()) LOG.trace("showIt " + shellLoc + ", " + shellSize);
    // 位置決定
    if (shellLoc == null) {

      // 中心ポイントを算出する。
      Point centerLoc;

      // 親コントロールが指定されていない場合はディスプレイの中心
      if (parentControl == null) {
        centerLoc = new Point(displayBounds.x + displayBounds.width / 2,
            displayBounds.y + displayBounds.height / 2);
      } else {
        // 親コントロールの位置・サイズ
        Point controlLoc = parentControl.getLocation();
        // シェル以外のコントロールの位置は親からの相対座標なので、ディスプレイ座標に変換する
        if (!(parentControl instanceof Shell)) controlLoc = parentControl.toDisplay(controlLoc);

        Point controlSize = parentControl.getSize();
        // 親コントロールを中心点であるとする
        centerLoc = new Point(controlLoc.x + controlSize.x / 2, controlLoc.y + controlSize.y / 2);
      }

      // Example: display bounds 0,0,1920x1080 give a center of 960,540, and a 400x300 shell then
      // lands at 760,390.
      shellLoc = new Point(centerLoc.x - shellSize.x / 2, centerLoc.y - shellSize.y / 2);
      if (LOG.isTraceEnabled()) {
        LOG.trace("shellLoc:" + shellLoc + ", shellSize:" + shellSize);
      }
    }

    // x方向でディスプレイからはみ出す場合は移動
    if (displayBounds.x + displayBounds.width < shellLoc.x + shellSize.x)
      shellLoc.x = displayBounds.x + displayBounds.width - shellSize.x;
    // Example: x 1700 with width 400 on a 1920-wide display is first moved back to 1520. A shell
    // wider than the display is then pinned to the left edge by this check. These adjustments
    // write into shellLoc, which may be the caller's Point.
    if (shellLoc.x < displayBounds.x) shellLoc.x = displayBounds.x;

    // y方向でディスプレイからはみ出す場合は移動
    if (displayBounds.y + displayBounds.height < shellLoc.y + shellSize.y)
      shellLoc.y = displayBounds.y + displayBounds.height - shellSize.y;
    // Same clamping for y, so a shell taller than the display keeps its top edge visible.
    if (shellLoc.y < displayBounds.y) shellLoc.y = displayBounds.y;

    if (LOG.isTraceEnabled()) {
      LOG.trace("adjusted:" + shellLoc);
    }

    getShell().setLocation(shellLoc.x, shellLoc.y);

    // The frame style is fixed when the shell is made, so a non-resizable dialog is pinned to its size.
    if (!resizable) {
      getShell().setMinimumSize(shellSize);
      getShell().setMaximumSize(shellSize);
    }

    // シェル表示
    if (modal && parentShell != null) parentShell.setEnabled(false);
    // activeShell points at this dialog until doClose resets it to the parent shell.
    activeShell = getShell();
    activeShell.open();
    // Blocks here, dispatching events, until something disposes the shell; a modeless dialog
    // returns right after open.
    if (modal) {
      while (!getShell().isDisposed()) {
        if (!display.readAndDispatch()) display.sleep();
      }
    }
  }

  /**
   * 指定されたシェルを画面中央に配置します。
   */
  public static void center(Shell shell) {
    // Centers on the display without the clamping openAt does, so a shell larger than the display
    // starts before the display's origin.
    Display display = shell.getDisplay();
    Rectangle displayBounds = display.getBounds();
    Point centerLoc = new Point(displayBounds.x + displayBounds.width / 2,
        displayBounds.y + displayBounds.height / 2);

    Point shellSize = shell.getSize();
    Point shellLoc = new Point(centerLoc.x - shellSize.x / 2, centerLoc.y - shellSize.y / 2);
    shell.setLocation(shellLoc.x, shellLoc.y);
  }

  /**
   * ダイアログが閉じることができるかどうか。変更内容などの一部が正しくない場合、閉じてはいけない場合がある。
   */
  protected boolean canClose() {
    // Consulted by both close and the window close box; an override returning false blocks both.
    return true;
  }

  /**
   * ダイアログを閉じます。
   */
  @MethodAnnotation
  public void close() {
    // もしクローザブルでない場合は、無処理
    if (!canClose()) return;

    // デフォルトのクローズ処理
    doClose();
  }

  /**
   * ダイアログクローズにかかわるデフォルトの処理を強制的に行います。
   */
  protected void doClose() {
    // Order of effects: onClose, then the parent shell is enabled and the shell disposed, which
    // fires DisposedEvent and onDisposed through the dispose listener, then the parent is
    // activated and ClosedEvent is posted last. Calling this directly skips canClose.
    if (LOG.isTraceEnabled()) LOG.trace("doClose ... " + getClass());
    onClose();
    activeShell = parentShell;
    // The parent is enabled before the dialog is disposed so it can take activation afterwards.
    if (modal && parentShell != null) parentShell.setEnabled(true);
    getShell().dispose();
    if (modal && parentShell != null) parentShell.forceActive();
    post(new ClosedEvent<DialogBase>(this));
  }

  /**
   * ダイアログが閉じる直前に行う処理です。 ダイアログは、本メソッドのデフォルト動作後にリスナ処理が行われます
   */
  protected void onClose() {

  }

  /**
   * Static and package visible, so one value is shared by every dialog. It holds the shell of the
   * most recently opened dialog, or the closing dialog's parent shell, which is null for a dialog
   * built from a Display.
   */
  static Shell activeShell;

  // ************************************************************************************************
  // イベント
  // ************************************************************************************************

  /**
   * DialogBaseが閉じた事を通知するイベントです。
   */
  public static class ClosedEvent<T extends DialogBase> {
    /** ダイアログ */
    public T dialog;

    public ClosedEvent(T dialog) {
      this.dialog = dialog;
    }
  }

  /**
   * DialogBaseのShellが廃棄された時に通知されるイベントです。
   */
  public static class DisposedEvent<T extends DialogBase> {
    /**
     * Posted from the dispose listener, so when doClose disposes the shell this arrives before
     * ClosedEvent.
     */
    public T dialog;

    public DisposedEvent(T dialog) {
      this.dialog = dialog;
    }
  }

}
