/*
 * Base for widget wrappers: a subclass builds its SWT control in createControl, and create stores
 * it, applies the font scale and passes incoming focus on to an optional target. Most other
 * methods forward to that control, so they need create to have run first. Changes are reported
 * through notifyModified, which sets the modified flag and calls listeners kept as either a single
 * object or an ArrayList. createCustom instantiates a subclass reflectively, passing an enclosing
 * object to non-static member classes, and then creates it.
 */
package com.cm55.ui;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * 種々のControlを実装する共通の機能。
 * 下請けコントロールを基本にしたものであること。
 */
public abstract class BaseControl extends com.cm55.util.EventBus2 {

  /** コントロール。これをBaseControlサブクラスは実装しなければならない。 */
  protected Control control;

  /**
   * コントロールを作成し、フォント倍率とフォーカスの自動移動を設定する。
   */
  public final Control create(Composite parent) {
    // The font scaling and focus handling below work on this control, so setFontScale must be
    // called before create to have any effect.
    control = createControl(parent);
    
    if (fontScale != 1.0f) {
      Font font = control.getFont();
      FontData fontData = font.getFontData()[0];
      // Only the first FontData height is scaled and rounded; for example height 9 with scale 1.5
      // gives round(13.5) = 14 points.
      font = new Font(control.getDisplay(), "", Math.round(fontData.getHeight() * fontScale), SWT.NORMAL);
      control.setFont(font);
    }
    
    // focusTarget is read when focus arrives, not here, so setFocusTarget may also be called after
    // create.
    control.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        if (focusTarget != null) focusTarget.setFocus();
      }
    });
    return control;
  }
  
  /**
   * ユーザーデータをセットする。
   */
  public void setUserData(Object o) {
  }
  
  /**
   * コントロールを作成する。サブクラスが実装し、create()から呼び出される。
   */
  protected abstract Control createControl(Composite parent);
  
  /** 管理対象のコントロールを返す。create後に呼び出し可能。 */
  public Control getControl() {
    return control;
  }
  
  /** dispose()状態を返す */
  public boolean isDisposed() {
    return control.isDisposed();
  }
  
  /**
   * Read only inside create; the value 1.0 leaves the control's font untouched.
   */
  protected float fontScale = 1.0f;
  public void setFontScale(float value) {
    this.fontScale = value;
  }
  
  /** 親のshellを返す */
  public Shell getShell() {
    return control.getShell();
  }
  
  /*
   * フォーカスの自動設定。
   * フォーカスが勝手にコントロール以外に行ってしまうような場合は、
   * focusピアを設定しておく。
   * このコントロールがフォーカスを受け取った時、自動的にピアにフォーカスを移す。
   */
  protected Control focusTarget;
  public void setFocusTarget(Control c) {
    focusTarget = c;
  }

  /**
   * フォーカスをセットする。
   */
  public boolean setFocus() {
    // When a focus target exists, focus is set on the target instead.
    if (focusTarget != null) return focusTarget.setFocus();
    return control.setFocus();
  }
  
  /**
   * コントロール境界を設定する。
   */
  public void setBounds(Rectangle rect) {
    control.setBounds(rect);
  }

  /**
   * コントロールを使用可能にするか否かを設定する。
   * @param value trueのとき使用可能。falseのとき使用不可能。
   */
  public void setEnabled(boolean value) {
    control.setEnabled(value);
  }
  
  /**
   * コントロールが使用可能か否かを返す。
   */
  public boolean isEnabled() {
    return control.isEnabled();
  }
  
  public void setVisible(boolean value) {
    control.setVisible(value);
  }
  
  public boolean isVisible() {
    return control.isVisible();
  }
  
  /** modifiedだったらtrue */
  private boolean modified;
  
  /**
   * Set by notifyModified and reset only by clearModified, so it stays true across any number of
   * changes.
   */
  public boolean isModified() {
    return modified;
  }
  
  ////////////////////////////////////////////////////////////////////////
  
  /**
   * modifiedの状態を伝える。変更があった時、いずれかから呼び出すこと。
   */
  protected void notifyModified() {
    // The flag is set before listeners run, so a listener calling isModified sees true.
    modified = true;
    if (listeners == null) return;
    // A single listener is stored directly; only two or more are kept in an ArrayList (see
    // addModifiedListener).
    if (!(listeners instanceof ArrayList)) {
      ((ModifiedListener)listeners).onModified(this);
      return;
    }
    ArrayList list = (ArrayList)listeners;
    // Listeners are called in the order added; the loop rereads size, so if the list grows during
    // dispatch the new listener is called too.
    for (int i = 0; i < list.size(); i++) {
      ((ModifiedListener)list.get(i)).onModified(this);
    }
  }
  
  /**
   * Modifiedをクリアする。
   */
  public void clearModified() {
    modified = false;
  }
  
  public boolean isValid() {
    return true;
  }
  
  ///////////////////////////////////////////////////////////////////
  
  public Point getSize() {
    return control.getSize();
  }
  
  public void setSize(Point p) {
    control.setSize(p);
  }
  
  ///////////////////////////////////////////////////////////////////
  
  /**
   * データをセットする。各コントロールは、このメソッドを実装して使うこと。
   * @param o 設定データ。
   */
  public void setValue(Object o) {
    // Subclasses that carry data must override both setValue and getValue; the base versions throw
    // InternalError.
    throw new InternalError("subclass responsibility");
  }
  
  /**
   * コントロールから得られたデータを返す。
   */
  public Object getValue() {
    throw new InternalError("subclass responsibility");
  } 
  
  /////////////////////////////////////////////////////////////////////

  /** 変更があったときに呼び出されるもの */
  public static interface ModifiedListener {

    public void onModified(BaseControl c);
  }
  
  /** modifiedリスナ。一つの場合はリスナ自体、複数の場合はArrayList */
  private Object listeners;

  /**
   * 変更時のリスナを追加する。
   */
  public void addModifiedListener(ModifiedListener l) {
    // First listener: stored as is, so no list is allocated for the single-listener case.
    if (listeners == null) {
      listeners = l;
      return;
    }
    if (listeners instanceof ArrayList) {
      ((ArrayList)listeners).add(l);
      return;
    }
    // Second listener: the stored one and the new one move into a new ArrayList in that order;
    // adding the same listener twice makes it run twice.
    ModifiedListener p = (ModifiedListener)listeners;
    listeners = new ArrayList();
    ((ArrayList)listeners).add(p);
    ((ArrayList)listeners).add(l);
  }
  
  protected BaseControl scrollTarget;
  public void setScrollTarget(BaseControl c) {
    // Only one scroll target is allowed, checked when assertions are on; each call also adds
    // another wheel listener.
    assert scrollTarget == null;
    this.scrollTarget = c;
    
    // Uses control, so this must run after create.
    control.addListener(SWT.MouseVerticalWheel, new Listener() {
      @Override
      public void handleEvent(Event e) {
        // The wheel count is negated before forwarding: e.count 3 becomes onScroll(-3).
        scrollTarget.onScroll(-e.count);
      }
    });
  }
  
  protected void onScroll(int count) {}
  
  /////////////////////////////////////////////////////////////////////
  
  /**
   * カスタムのコントロールを作成する。
   * @param parent 親
   * @param object ネスト用のオブジェクト。
   * @param customClass カスタムのコントロールを実装したクラス
   */
  public static BaseControl createCustom(Composite parent, Object object, Class customClass) {
    
    // Rejects classes that are not BaseControl subclasses; this InternalError is thrown before the
    // try, so it reaches the caller.
    if ((BaseControl.class).isAssignableFrom(customClass) == false) {
      System.err.println("customClass:"+customClass.getName());
      throw new InternalError();
    }
    try {
      BaseControl customControl;
      int modifiers  = customClass.getModifiers();
      Class declaringClass = customClass.getDeclaringClass();
      // staticでないインナークラスであれば
      if (declaringClass != null && (Modifier.isStatic(modifiers) == false)) {   
        // super classごとにコンストラクタがあるか調べる
        Constructor constructor = null;
        // For a non-static member class, looks for a public constructor taking object's class,
        // then each superclass in turn; for an object of Sub extends Outer it tries Sub, then
        // Outer, up to Object.
        Class argClass = object.getClass();
        while (true) {
          try {
            constructor = customClass.getConstructor(argClass);
            break;
          } catch (NoSuchMethodException e)  {}          
          if (argClass.equals(Object.class)) {
            // InternalError is not an Exception, so it passes the catch below and reaches the
            // caller instead of ending the process.
            throw new InternalError("no constructor for "+customClass.getSimpleName());
          }
          argClass = argClass.getSuperclass();
        }
        customControl = (BaseControl)constructor.newInstance(object);
      } else {
        // Top-level and static classes need a public no-argument constructor; object is not used.
        Constructor constructor = customClass.getConstructor();
        customControl = (BaseControl)constructor.newInstance();
      }
      // The returned instance has already built its control under parent.
      customControl.create(parent);
      return customControl;
    } catch (Exception ex) {
      // Any reflective or creation exception prints the class name and stack trace and ends the
      // JVM with status 1, so the null return is not reached.
      System.err.println("カスタムコントロールの作成エラー:"+customClass.getName());
      ex.printStackTrace();
      System.exit(1);
      return null;
    }
  }
}
