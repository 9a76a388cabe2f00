/*
 * Static helpers for SWT: building menu items, showing standard message boxes, binding an IME mode
 * to a text field's focus, centering shells, converting coordinates and describing events for
 * logs. A single Display is stored once by initDisplay and then used by invokeLater and runSync.
 * addNamedSelectionHandler reflectively finds a method on a target object and registers a
 * selection listener on the widget that calls it, ending the process if the method is missing,
 * lacks the annotation or is not public.
 */
package com.cm55.ui;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * 雑多なutility user interface。
 */
public class SwtUtils {

  /////////////////////////////////////////////////////////////////////////////
  // IME Input Modes
  /////////////////////////////////////////////////////////////////////////////

  /** bindImeInputModeに指定するIME入力モード */
  public static final int IME_NONE = 0;
  public static final int IME_HIRAGANA = 42;
  public static final int IME_KATAKANA = 58;
  public static final int IME_HALF_KATAKANA = 48;
  public static final int IME_FULL_ALPHA = 2;
  public static final int IME_HALF_ALPHA = 0;
  public static final int IME_KANJI = 42;
  
  /////////////////////////////////////////////////////////////////////////////
  // Dropdown Menu Building
  /////////////////////////////////////////////////////////////////////////////
  
  /**
   * メニュー指定のメニューアイテムを作成する。
   * @param menu メニュー。
   * @param text テキスト
   */
  public static MenuItem createPushMenuItem(Menu menu, String text, SelectionListener listener) {
    if (logger.isTraceEnabled()) logger.trace("createPushMenuItem "+menu+","+text+","+listener);
    // The assert rejects a null listener only when assertions are enabled; otherwise the check
    // below lets the item be created without a listener.
    assert listener != null;
    MenuItem item = new MenuItem(menu, SWT.PUSH);
    item.setText(text);
    if (listener != null) item.addSelectionListener(listener);
    return item;
  }
  
  /**
   * カスケードメニューアイテムを作成する。
   */
  public static MenuItem createCascadeMenuItem(Menu menu, String text) {
    if (logger.isTraceEnabled()) logger.trace("createCascadeMenuItem "+menu+","+text);
    MenuItem item = new MenuItem(menu, SWT.CASCADE);
    item.setText(text);
    return item;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  // Standard Message Boxes
  /////////////////////////////////////////////////////////////////////////////
  
  public static void showAlert(Control parent, String s) {
    createMessageBox(parent, s, SWT.ICON_INFORMATION | SWT.OK).open();
  }
  
  public static void showNotice(Control parent, String s) {
    createMessageBox(parent, s, SWT.ICON_ERROR | SWT.OK).open();
  }

  public static void showProblem(Control parent, String s) {
    createMessageBox(parent, s, SWT.ICON_WARNING | SWT.OK).open();
  }

  public static boolean askYesNo(Control parent, String s) {
    // Shows OK and Cancel buttons; returns true only when open() reports OK.
    return createMessageBox(parent, s, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL).open() == SWT.OK;
  }

  public static boolean askRetry(Control parent, String s) {
    // Shows Yes and No buttons; returns true only when open() reports Yes.
    return createMessageBox(parent, s, SWT.ICON_QUESTION | SWT.YES | SWT.NO).open() == SWT.YES;
  }
  
  private static MessageBox createMessageBox(Control parentControl, String s, int style) {
    // The box is parented to the control's shell, so parentControl must be non-null; callers call
    // open() themselves, which blocks until the box is closed.
    Shell shell = parentControl.getShell();
    MessageBox box = new MessageBox(shell, style);
    box.setMessage(s);
    return box;
  }
  
  /**
   * Text Widgetに対して、入力モードを指定する。
   */
  public static void bindImeInputMode(Text text, final int mode) {
    // The IME mode belongs to the shell, so it is set on each focus gain and reset to SWT.NONE on
    // loss, leaving other widgets in the same shell unaffected by this field's mode.
    text.addFocusListener(new FocusListener() {
      @Override
      public void focusGained(FocusEvent e) {
        ((Text)e.widget).getShell().setImeInputMode(mode);
      }
      @Override
      public void focusLost(FocusEvent e) {
        ((Text)e.widget).getShell().setImeInputMode(SWT.NONE);
      }
    });
  }
  
  public static void centerOnDisplay(Shell shell) {

    Point size = shell.getSize();
    Rectangle displayBounds = shell.getDisplay().getBounds ();
    // Centers within the display bounds; for example an 800x600 shell on a 1920x1080 display at
    // (0, 0) goes to (560, 240). A shell larger than the display gets a negative offset.
    Point position = new Point (
        displayBounds.x + (displayBounds.width - size.x) / 2,
        displayBounds.y + (displayBounds.height - size.y) / 2);
    shell.setLocation (position.x, position.y);
  }
  
  
  
  
  ////////////////////////////////////////////////////////////////////////////////////////////
  
  
  /** メインのディスプレイを指定する。 */
  private static Display display;

  public static void initDisplay(Display display) {
    // Can be set once; a second call throws InternalError.
    if (SwtUtils.display != null) throw new InternalError();
    SwtUtils.display = display;
  }
  
  public static void invokeLater(Runnable runnable) {
    // Needs initDisplay first; the runnable is queued for the UI thread and this returns at once.
    display.asyncExec(runnable);
  }
  
  /**
   * メインのディスプレイのスレッドで同期的に実行する。
   */
  public static void runSync(Runnable runnable) {
    // Needs initDisplay first; the caller blocks until the runnable has run on the UI thread.
    display.syncExec(runnable);
  }
  
  public static void runAsync(Display display, Runnable runnable) {
    // Like invokeLater but for an explicit display, so it does not depend on initDisplay.
    display.asyncExec(runnable);
  }

  private static final Logger logger = LogFactory2.getLogger(SwtUtils.class);
  
  /*
   * SWTの便利関数
   */
  
  /** 指定したコントロールのディスプレイを返す */
  public static Display getDisplay(Control control) {
    return control.getShell().getDisplay();
  }
  
  /** 指定したコントロールのディスプレイでビープ音を鳴らす */
  public static void beep(Control control) {
    SwtUtils.getDisplay(control).beep();
  }
  
  public static Point getAbsolutePosition(Control control, int x, int y) {
    // Adds the offset x, y to the control's origin in display coordinates.
    Point p = getOrigin(control);
    p.x += x; p.y += y;
    return p;
  }
  private static Point getOrigin(Control control) {
    if (logger.isTraceEnabled()) logger.trace("getOrigin of control "+control.getClass());
    // Recursion stops at a Shell, whose client-area origin toDisplay(0, 0) gives in display
    // coordinates.
    if (control instanceof Shell) return control.toDisplay(0, 0);
    // Otherwise the bounds give the control's position inside its parent, and the parent's origin
    // is added; a shell client origin at (100, 50), a composite at (10, 20) and a button at (5, 5)
    // give (115, 75).
    Rectangle r = control.getBounds();
    int x = r.x; int y = r.y;
    if (logger.isTraceEnabled()) logger.trace("position "+x+","+y);
    Composite parent = control.getParent();
    parent.getParent();
    // The result is the parent's display origin plus the control's offset in its parent.
    Point parentOrigin = getOrigin(parent);
    if (logger.isTraceEnabled()) logger.trace("parentOrigin "+parentOrigin+" ...  "+x+","+y);
    Point result = new Point(parentOrigin.x + x, parentOrigin.y + y);
    if (logger.isTraceEnabled()) logger.trace("result "+result);
    return result;
  }

  /**
   * Displayの座標系x,yに相当する、指定コントロールのローカル座標系のPointを得る。
   */
  public static Point toControlCoords(Control control, int x, int y) {
    // The reverse of getAbsolutePosition: display coordinates into the control's own coordinates.
    return control.toControl(new Point(x, y));
  }

  /**
   * TraverseEventの情報を文字列化する
   */
  public static String describeTraverse(TraverseEvent e) {
    String s = "";
    // Maps detail to its SWT constant name and appends doit, as in "TRAVERSE_RETURN true"; values
    // not listed give "unknown".
    switch (e.detail) {
      case SWT.TRAVERSE_NONE: s = "TRAVERSE_NONE"; break;
      case SWT.TRAVERSE_ESCAPE: s = "TRAVERSE_ESCAPE"; break;
      case SWT.TRAVERSE_RETURN: s = "TRAVERSE_RETURN"; break;
      case SWT.TRAVERSE_TAB_PREVIOUS: s = "TRAVERSE_TAB_PREVIOUS"; break;
      case SWT.TRAVERSE_TAB_NEXT: s = "TRAVERSE_TAB_NEXT"; break;
      case SWT.TRAVERSE_ARROW_PREVIOUS: s = "TRAVERSE_ARROW_PREVIOUS"; break;
      case SWT.TRAVERSE_ARROW_NEXT: s = "TRAVERSE_ARROW_NEXT"; break;
      case SWT.TRAVERSE_MNEMONIC: s = "TRAVERSE_MNEMONIC"; break;
      case SWT.TRAVERSE_PAGE_PREVIOUS: s = "TRAVERSE_PAGE_PREVIOUS"; break;
      case SWT.TRAVERSE_PAGE_NEXT: s = "TRAVERSE_PAGE_NEXT"; break;
      default: s = "unknown"; break;
    }
    return s+" "+e.doit;
  }
  
  public static String describeVerify(VerifyEvent e) {
    // keyCode and stateMask are printed in hexadecimal; the other fields in decimal or as text.
    String s = 
      "character:"+e.character+
      " keyCode:"+Integer.toHexString(e.keyCode)+
      " stateMask: "+Integer.toHexString(e.stateMask)+
      " start:"+e.start+" end:"+e.end+" text:"+e.text+" doit:"+e.doit;
    return s;
  }
  
  /**
   * ウィジェットの選択イベントを、対象オブジェクトのprocessEventメソッドにバインドする。
   * 
   * @param targetObject 対象としているオブジェクト。これにメソッドを呼び出す。
   */
  public static void addSelectionHandler(Widget widget, Object targetObject) {
    // Binds to a method named processEvent under the lookup rules of addNamedSelectionHandler.
    addNamedSelectionHandler(widget, targetObject, "processEvent");
  }
  
  public static void addNamedSelectionHandler(final Widget widget, final Object targetObject, final String methodName) {
    final Method _targetMethod;
    final boolean _argument;
    Class widgetClass = widget.getClass();
    
    // Widgetクラスから、コールバックを設定するメソッドを得る。addSelectionListener(SelectionListener listener) 
    Method addListenerMethod;
    try {
      // The widget class must have a public addSelectionListener(SelectionListener); otherwise
      // InternalError is thrown, outside the exit-on-error handling below.
      addListenerMethod = widgetClass.getMethod("addSelectionListener", SelectionListener.class);
    } catch (Exception ex) {
      throw new InternalError(ex.getMessage());
    }
    
    // コールバックを受けるクラスを得る。
    final Class targetClass = targetObject.getClass();
    final String targetClassName = targetClass.getName();
    Method targetMethod = null;
    boolean argument = false;
    
    // Walks from targetClass up to Object; at each level a declared method of any access taking
    // SelectionEvent is tried first, then a public no-argument method, which getMethod also finds
    // when inherited.
    Class foundClass = targetClass;
    try {
      // Objectクラスに達するまで繰り返す
      while (foundClass != Object.class) {
        try {
          // このクラスから、SelectionEvent引数のメソッドを得る。すべてのアクセスを許容する。
          targetMethod = foundClass.getDeclaredMethod(methodName, SelectionEvent.class);
          // Records which form was found, so the listener knows whether to pass the event.
          argument = true;
          break;
        } catch (NoSuchMethodException e) {}
        try {
          // このクラスから、無引数のメソッドを得る。publicアクセスのみ。
          targetMethod = foundClass.getMethod(methodName);
          break;
        } catch (NoSuchMethodException e) {}
        // スーパークラスを得る。
        foundClass = foundClass.getSuperclass();
      }
      // The walk reached Object without a match.
      if (targetMethod == null)  throw new NoSuchMethodException("No such method");
      // The method must carry MethodAnnotation; this RuntimeException is caught below and reported
      // under the other-error message before exit.
      if (targetMethod.getAnnotation(com.cm55.util.MethodAnnotation.class) == null) {
        String message = "Missing @EventProcessor annotation:"+foundClass.getName()+"."+targetMethod.getName()+
            ", "+com.cm55.util.CallerInfo.describeCaller(SwtUtils.class, Binder.class);
        throw new RuntimeException(message);
      }
      int modifiers = targetMethod.getModifiers();
      // Only public, non-static, non-abstract methods pass: public static yields PUBLIC|STATIC,
      // which differs from PUBLIC and throws, and a non-public SelectionEvent method found by
      // getDeclaredMethod fails here too.
      if ((modifiers & (Modifier.PUBLIC|Modifier.STATIC|Modifier.ABSTRACT)) != Modifier.PUBLIC) throw new IllegalAccessException();
      
    } catch (Exception ex) {
      // Each lookup failure prints a reason chosen by exception type, then the stack trace, and
      // ends the JVM with status 1.
      String errstr = widgetClass.getName()+"選択メソッドを "+targetClassName+" クラスの "+methodName+"(SelectionEvent) メソッドに設定：";
      if (ex instanceof NoSuchMethodException) errstr += "メソッドが存在しない、引数リストが違う?";
      else if (ex instanceof IllegalAccessException) errstr += "メソッドにアクセスできない、publicになっていない?";
      else errstr += "その他のエラー";
      System.err.println(errstr);
      ex.printStackTrace();
      System.exit(1);
      return ;
    }
    
    try {
      // Final copies are needed because the anonymous listener can capture only effectively final
      // locals, and targetMethod and argument are reassigned above.
      _targetMethod = targetMethod;
      _argument = argument; 
      
      // ウィジェットにコールバックを設定する。
      addListenerMethod.invoke(widget, new SelectionAdapter() {
        public void widgetSelected(SelectionEvent event) {
          try {
            // The no-argument form gets an empty array; the SelectionEvent form gets the event.
            Object[] args = new Object[0];
            if (_argument) {
              args = new Object[] {event};
            }
            _targetMethod.setAccessible(true);
            _targetMethod.invoke(targetObject, args);
          }
          catch (InvocationTargetException ex) {
            // The target's exception is unwrapped: RuntimeException and Error are rethrown
            // unchanged and checked exceptions are wrapped, so the caller of the listener sees the
            // original cause.
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException) {
              throw (RuntimeException)cause;
            }
            if (cause instanceof Error) {
              throw (Error)cause;
            }
            throw new RuntimeException(cause);
          }
          catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
          }
        }
      });
    }
    catch (Throwable th) {
      // Any failure while registering the listener is rethrown as RuntimeException.
      throw new RuntimeException(th);
    }
  }
  
}
