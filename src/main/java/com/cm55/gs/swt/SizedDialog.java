/*
 * Dialog base that remembers each dialog class's window position and size between runs and reopens
 * with them. A caller opens it with a Session through show, applySession or open; all of them end
 * in applyValue. applyValue stores the session, runs onInit, restores bounds from WindowBounds
 * under the class name, grows the shell to fit its content, clips it to the screen and opens it.
 * On close, onClose saves changes, then the bounds, then runs onClosed and releaseResources.
 * Setting a fixed width or height turns off both saving and restoring of bounds.
 */
package com.cm55.gs.swt;

import com.cm55.ui.DialogBase;
import com.cm55.ui2.DialogShell;
import com.cm55.gs.config.AppConfig;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.border.BorderFrame;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * ウィンドウの位置・寸法を保存・復元するダイアログ
 */
public class SizedDialog extends DialogBase {
  
  public static interface ValueConsumer {
    public void accept(Session session);
  }

  public interface ValueEditor extends ValueConsumer {
    public Object getValue();
  }
  
  protected SqlErrorReporter body;
  
  protected Session value;
  
  /** もし、ウィンドウの格納座標・寸法を復元しないなら、true */
  protected boolean skipBounds;
  
  protected Composite content;
  
  public SizedDialog(Control parentControl, String title, DialogShell.ModalType modal, boolean center) {
    super(parentControl, title, modal, center);
    
    // createBody can be overridden and runs during construction, before subclass field
    // initializers.
    body = createBody(getShell(), title);
    
    // フラグが立っていれば、内容用のコンポジットを別に作る
    if (AppConfig.debugEnabled) {
      getShell().setLayout(new FillLayout());
      content = BorderFrame.createBorderedComposite(getShell());
    }
    else {
      content = getShell();
    }
  }
  
  protected SqlErrorReporter createBody(Shell shell, String title) {
    return new SqlErrorReporter(shell, title);
  }

  /** 
   * セッションを設定し、保存された位置・寸法でダイアログを開く
   */
  protected void applyValue(Session value) {
    this.value = value;
    onInit();
    
    // ウィンドウの位置・寸法
    Rectangle rect = null;
    if (!skipBounds) rect = WindowBounds.getBounds(getClass().getName());
    // No stored bounds, or skipBounds is set: open at the default position.
    // 内容が収まる大きさ以上にする。決めた幅・高さ（skipBounds）や保存された寸法は最小の大きさとする
    // （保存した時より長くなった見出しなども収まる）
    Point size = rect == null? getShell().getSize() : new Point(rect.width, rect.height);
    // Example: stored 300x200 and content needing 350x180 give 350x200, which fitToScreen then
    // caps at the display's client area.
    Point wanted = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
    getShell().setSize(Math.max(size.x, wanted.x), Math.max(size.y, wanted.y));
    fitToScreen();
    // 大きさが変わらなくても、内容を入れた後の配置にする
    getShell().layout(true, true);
    // Stored x and y are reused unchanged; only the size is adjusted to the content and the
    // screen.
    if (rect == null) super.open();
    else super.openAt(new Point(rect.x, rect.y));
  }

  /** 画面を越えない大きさにする */
  private void fitToScreen() {
    Point size = getShell().getSize();
    Rectangle area = getShell().getDisplay().getClientArea();
    getShell().setSize(Math.min(size.x, area.width), Math.min(size.y, area.height));
  }
  
  /** 幅を決める。保存された位置・寸法は使わない */
  public void setWidth(int width) {
    Point size = getShell().getSize();
    getShell().setSize(width, size.y);
    // Because skipBounds is set, applyValue takes this size as the minimum and onClose does not
    // save it.
    skipBounds = true;
  }

  /** 高さを決める。保存された位置・寸法は使わない */
  public void setHeight(int height) {
    Point size = getShell().getSize();
    getShell().setSize(size.x, height);
    skipBounds = true;
  }

  public void setDefaultWidth(int width) {
    setWidth(width);
  }

  public void setDialogWidth(int width) {
    setWidth(width);
  }

  /** 幅をこれより狭くできないようにする */
  public void setMinimumWidth(int width) {
    packAtLeast(width);
    // A minimum height of 0 leaves the height unconstrained.
    getShell().setMinimumSize(width, 0);
  }

  /** セッションを与えて開く */
  public void show(Session session) {
    applySession(session);
  }

  /** セッションを与えて開く。開く前にセッションで準備するダイアログはこれを上書きし、最後に applyValue を呼ぶ */
  public void applySession(Session session) {
    applyValue(session);
  }

  public void open(Session session) {
    applyValue(session);
  }

  /** セッションを与えられ、開く直前 */
  protected void onInit() {
  }

  /** 閉じて捨てられた後の後始末 */
  public void tearDown() {
  }

  @Override
  protected void onDisposed() {
    super.onDisposed();
    tearDown();
  }

  @Override
  protected void open() {
    // The no-argument open passes a null session, so onInit and subclasses must cope with value
    // being null.
    applyValue(null);
  }
  
  @Override
  protected void onClose() {
    // saveChanges runs first, while the controls still exist; the bounds are saved before onClosed
    // and releaseResources.
    saveChanges();
    if (!skipBounds) WindowBounds.saveBounds(
        getClass().getName(), getShell().getBounds());
    onClosed();
    releaseResources();
  }

  /** 閉じる時、コントロールのある間に変更を保存する */
  protected void saveChanges() {
  }

  /** 閉じる時、最後に持っている資源を放す */
  protected void releaseResources() {
  }

  /** 閉じる時、位置・寸法を保存した後 */
  protected void onClosed() {
  }
  
}
