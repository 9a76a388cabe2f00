/*
 * Keeps static state for the current staff member and for administrator ("root") mode, and reports
 * changes on a private event bus that listeners join by event class and method name.
 * setCurrentStaff records the staff id and name and posts a StaffEvent; StaffPanel updates its
 * label on that event, and StaffSelectDialog closes on it. chooseStaff returns the remembered
 * staff if its record still exists, and otherwise asks the user through StaffSelectDialog. Root
 * mode means rootToken is non-null and holds every Permission. enterRootMode, exitRootMode and the
 * no-input timer change it, and each change posts a RootModeEvent that RootModeButton uses to set
 * its colour.
 */
package com.cm55.gs.swt.staff;

import com.cm55.ui2.DialogShell;
import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.permission.Permission;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.EventLoop;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.menu.MenuHiddenEvent;
import com.cm55.gs.swt.menu.MenuSelectEvent;
import com.cm55.gs.swt.menu.StaffMenu;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ColorDefs;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.InputDialog;
import com.cm55.ui.Item2;
import com.cm55.ui.Label2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MarginItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PanelControl;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.EventBus2;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MessageHasher;
import com.cm55.util.MethodAnnotation;

import java.util.Arrays;
import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * スタッフ変更イベントをポストする。
 *
 */
public class StaffManager {
  
  private static final Logger log = LogFactory2.getLogger(StaffManager.class);
  
  private static EventBus2 eventBus = new EventBus2();

  public static void addListener(Class eventType, Object listener, String method) {
    eventBus.addChildListener(eventType, listener, method);
  }

  public static void removeListener(Class eventType, Object listener) {
    eventBus.removeListener(eventType,listener);
  }
  
  /**
   * Null until the first setCurrentStaff call; chooseStaff looks the record up again by this id.
   */
  private static Long currentStaffId;
  
  /**
   * Read once, as the initial label text, each time a StaffPanel is built; later changes reach the
   * label through StaffEvent.
   */
  private static String currentStaffName = "";

  public static class StaffPanel extends EventBus2 {
    
    public StaffPanel() {
      StaffManager.addListener(StaffEvent.class, this, "staffSelection");
    }
    
    protected Item2 panelItem = 
      new ControllerItem(this,new BorderAttachments.HorizontalAttachments(
        new UDButton("staffButton", "スタッフ", "selectStaff"),
        new NamedLabel("staffLabel", currentStaffName), 
        null));
    
    public Item2 getPanelItem() {return panelItem;}
    
    public @FieldMarker Button staffButton;  
    public @FieldMarker Label2 staffLabel;  

    protected Session session;
    
    public void setSession(Session session) {this.session = session;} 
    
    protected Session staffSession;
    
    protected Control focusControl;
    
    public void setFocusControl(Control c) {focusControl = c;}
    
    protected StaffMenu staffMenu;

    protected Long staffId;
        
    @MethodAnnotation public void selectStaff(SelectionEvent e) {
      // With no caller session, the panel opens its own session and closeMenus closes it later. A
      // session supplied by the caller is never closed here.
      if (session == null) {
        staffSession = AppConfig.server.getDatabase().openSession();
        staffMenu = new StaffMenu(staffButton.getShell(), staffSession);
      } else {
        staffMenu = new StaffMenu(staffButton.getShell(),session);
      }
      staffMenu.addListener(MenuSelectEvent.class, this, "staffMenuSelect");
      staffMenu.addListener(MenuHiddenEvent.class, this, "staffMenuHidden");
      // The menu pops up to the right of the button. A choice comes back through staffMenuSelect,
      // and closing the menu comes back through staffMenuHidden.
      staffMenu.popup(staffButton, SWT.RIGHT);
    }
    
    @MethodAnnotation protected void staffMenuSelect(MenuSelectEvent e) {
      Staff staff = (Staff)e.object;
      // A null selection keeps the current staff unchanged, but the menus are still closed.
      if (staff != null) StaffManager.setCurrentStaff(staff);
      closeMenus();
    }
    
    @MethodAnnotation public void staffSelection(StaffEvent se) {
      if (log.isTraceEnabled()) log.trace("staffSelection "+se);
      // SWT throws SWTException when a disposed widget is used. That exception is ignored here, so
      // an event reaching a panel whose label is gone does nothing.
      try {
        staffLabel.setText(se.staff.getName());
      } catch (SWTException ignored) {}
    }
    
    @MethodAnnotation protected void staffMenuHidden() {
      // The StaffReset is posted on this panel's own bus, not on the shared StaffManager bus.
      post(new StaffReset());
      if (focusControl != null) focusControl.setFocus();
      closeMenus();
    }
    
    /**
     * Can be called more than once: each resource is released and its field cleared, so a later
     * call skips it.
     */
    protected void closeMenus() {
      if (staffSession != null) {
        staffSession.close();
        staffSession = null;
      }
      if (staffMenu != null) staffMenu.dispose();
      staffMenu = null;
    }
  }  
  
  public static void setCurrentStaff(Staff staff) {
    if (log.isTraceEnabled()) log.trace("setCurrentStaff "+staff);
    // The id and name are stored before the event is posted, so listeners that read them see the
    // new staff.
    currentStaffId = staff.f_id;
    currentStaffName = staff.getName();
    eventBus.post(new StaffEvent(staff));
  }
  
  public static class StaffReset {  }
  
  public static class StaffSelectDialog extends SizedDialog {
    protected StaffPanel staffPanel = new StaffPanel();
    public StaffSelectDialog(Control parent) {
      super(parent,"スタッフ選択",DialogShell.ModalType.PRIMARY_MODAL, false);

      Binder binder = new Binder();
      binder.bind(content,  this,
        new MarginItem(
          new BorderAttachments.VerticalAttachments(
            new LabelItem(null, "スタッフを選択してください"),
            staffPanel.getPanelItem(),
            null
          )
        ));
      getShell().pack();
    }
    
    protected Staff selectedStaff;
    
    /**
     * The dialog can close only after staffSelection has stored a staff.
     */
    @Override protected boolean canClose() {
      if (selectedStaff != null) return true;
      return false;
    }
    
    /**
     * The session must be set before applyValue so the panel's menu uses it. The StaffEvent
     * listener is registered only while applyValue runs and is removed before the result is
     * returned.
     */
    public Staff showDialog(Session session) {
      if (log.isTraceEnabled()) log.trace("StaffSelectDialog.show");
      staffPanel.setSession(session);
      eventBus.addChildListener(StaffEvent.class,this,"staffSelection");
      skipBounds = true;
      applyValue(session);
      eventBus.removeListener(StaffEvent.class,this);
      return selectedStaff;
    }
    
    @MethodAnnotation protected void staffSelection(StaffEvent se) {
      if (log.isTraceEnabled()) log.trace("staffSelection");
      selectedStaff = se.staff;
      // selectedStaff is set before close so that canClose allows the dialog to close.
      close();
    }
    
    @Override protected void onClosed() {
      super.onClosed();
    }
  }
  
  public static class StaffEvent {
    public Staff staff;
    public StaffEvent(Staff staff) {this.staff = staff;}
  }
  
  public static Staff chooseStaff(Control parent, Session session) {
    Staff.StaffStore staffStore = session.getStore(Staff.class);
    
    /*
     * 現在のスタッフが選択されている場合、そのスタッフを返す。
     */
    if (currentStaffId != null) {
      // If the remembered staff has been deleted, findById yields null and the code falls through
      // to the count check and the dialog.
      Staff staff = (Staff)staffStore.findById(currentStaffId);
      if (staff != null) {
        currentStaffName = staff.getName();
        return staff;
      }
    }
        
    // スタッフが用意されていない場合は、ワンダイアログを表示するだけにとどめる
    if (staffStore.countAll() == 0) {
      // With no staff in the store, the user sees a notice and null is returned without opening a
      // dialog.
      SwtUtils.showNotice(parent.getShell(), "スタッフが登録されていません\n登録してください");
      return null;
    }
    
    // スタッフメニューからスタッフを選択させる。
    // これはダイアログとして実装されている。
    StaffManager.StaffSelectDialog dialog = new StaffManager.StaffSelectDialog(parent);
    return dialog.showDialog(session);
  }


  /**
   * An identity object that serves as the key for the granted permissions. Root mode holds exactly
   * when it is non-null.
   */
  private static Object rootToken;
  
  public static boolean isRootMode() {
    if (rootToken != null) return true;
    return false;
  }
  
  /**
   * 管理者モードに入る。
   */
  public static boolean enterRootMode(Control parent) {
    // If root mode is already on, this returns true without prompting and without posting an
    // event.
    if (rootToken != null) return true;
    Session session = AppConfig.server.getDatabase().openSession();
    try {
      Preference.PreferenceStore configStore = session.getStore(Preference.class);
      Preference.RootConfig rootConfig =configStore.loadPreference(Preference.RootConfig.class);
      byte[] hashedPassword = null;
      if (rootConfig != null) hashedPassword = rootConfig.hashedPassword;
      // If no admin password hash is stored, root mode is entered without a prompt and without
      // starting the timer.
      if (hashedPassword != null) {
        
        String password = InputDialog.promptPassword(parent,
          "管理者パスワード入力",
          "管理者パスワードを入力してください");

        // Cancelling the prompt or entering nothing returns false and leaves root mode off.
        if (password == null || password.length() == 0) return false;
  
        // The typed password is digested and compared byte by byte with the stored hash.
        if (!Arrays.equals(hashedPassword,new MessageHasher().digest(password))){
          SwtUtils.showNotice(parent,"パスワードが違います");
          return false;
        }
        
        rootToken = new Object();
        Permission.addPermissions(rootToken, EnumSet.allOf(Permission.class));
        if (rootConfig != null) {
          getRootTimer().start(rootConfig.releaseMinutes*60);
        } else {
          getRootTimer().start(0);
        }
      } else {
        rootToken = new Object();
        Permission.addPermissions(rootToken, EnumSet.allOf(Permission.class));
      }
    } finally {
      // The session is closed on every path, including the early false returns.
      session.close();
    }
    if (log.isTraceEnabled()) log.trace("goto root mode ... ");
    // Every path that reaches this line has set rootToken, so this event always reports true.
    eventBus.post(new RootModeEvent(rootToken != null));
    return true;
  }
  
  /**
   * 管理者モードから抜ける。
   */
  public static void exitRootMode() {
    // Does nothing when root mode is already off.
    if (rootToken == null) return;
    getRootTimer().stop();
    Permission.removePermissions(rootToken);
    rootToken = null;
    eventBus.post(new RootModeEvent(false));
  }
  
  private static EventLoop.NoInputTimer rootTimer;
  
  /**
   * Creates the timer on first use and reuses it after that. Its callback clears root mode just as
   * exitRootMode does, but does not stop the timer.
   */
  static EventLoop.NoInputTimer getRootTimer() {
    if (rootTimer != null) return rootTimer;
    rootTimer = new EventLoop.NoInputTimer(new Runnable() { public void run() {
      // If exitRootMode already cleared the token, expiry changes nothing and posts no event.
      if (rootToken == null) return;
      if (log.isTraceEnabled()) log.trace("root timer expired ... ");
      Permission.removePermissions(rootToken);
      rootToken = null;
      eventBus.post(new RootModeEvent(false));
    }});
    return rootTimer;
  }
  
  public static class RootModeEvent {
    public boolean rootMode;
    /**
     * The constructor is private, so only StaffManager can create these events.
     */
    private RootModeEvent(boolean rootMode) {this.rootMode = rootMode;}
  }
  
  public static class RootModeButton extends PanelControl {
    
    protected Color background;
    
    @Override public Control createControl(Composite parent) {
      Control control = super.createControl(parent);
      panel.addSelectionListener(new SelectionAdapter() {
        @Override public void widgetSelected(SelectionEvent e) {
          // Each click toggles root mode, leaving it if it is on and trying to enter it if it is
          // off.
          onRootButtonClicked();
        }
      });
      panel.setText("　　　　　管　理　者　　　　　");
      // The default background is saved before any highlight so that rootModeEvent can restore it.
      background = panel.getBackground();
      StaffManager.addListener(RootModeEvent.class,this,"rootModeEvent");
      return control;
    }
    
    protected void onRootButtonClicked() {
      if (isRootMode()) exitRootMode();
      else enterRootMode(panel);
    }
    
    @MethodAnnotation public void rootModeEvent(RootModeEvent rootEvent) {
      if (rootEvent.rootMode) {
        panel.setBackground(ColorDefs.HIGHLIGHT_BACKGROUND);
      } else {
        panel.setBackground(background);
      }
    }

  }
  
}
