/*
 * Lists the staff rows whose stf_active column is 1, loaded once in the constructor, as a pop-up
 * menu beside a control. choose disposes the previous menu and builds one item per staff member.
 * On selection it fires the callback and then posts a MenuSelectEvent. When the menu hides, a
 * MenuHiddenEvent is posted later through the display.
 */
package com.cm55.gs.swt.menu;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.util.EventBus2;

/**
 * 在職中の従業員をポップアップメニューに並べて選ばせる。選ばれると{@link MenuSelectEvent}を、
 * メニューが閉じると{@link MenuHiddenEvent}を送る。
 */
public class StaffMenu extends EventBus2 {

  protected final Shell shell;

  protected final Staff[] staves;

  public StaffMenu(Shell shell, Session session) {
    this.shell = shell;
    Staff.StaffStore store = session.getStore(Staff.class);
    // The list is read only once; staff changes made after construction are not seen until a new
    // StaffMenu is built.
    staves = store.select(null, "stf_active=1");
  }

  /** 出しているメニュー */
  protected Menu menu;

  /** 出したメニューを捨てる */
  public void dispose() {
    if (menu != null && !menu.isDisposed()) menu.dispose();
    menu = null;
  }

  public Staff[] getStaves() {
    return staves;
  }

  /** コントロールの脇（SWT.RIGHT なら右、それ以外は下）に出す */
  public void popup(Control control, int style) {
    // Shows the menu with no callback, so choices arrive only as posted events.
    choose(control, style, null);
  }

  /** 出して、選ばれた従業員をコールバックに渡す */
  public void choose(Control control, int style, PopupSelector.Callback<Staff> callback) {
    if (menu != null && !menu.isDisposed()) menu.dispose();
    // The Hide listener captures this local copy, so it keeps referring to this menu even after
    // the field is replaced.
    final Menu menu = this.menu = new Menu(shell, SWT.POP_UP);
    for (int i = 0; i < staves.length; i++) {
      final int index = i;
      MenuItem item = new MenuItem(menu, SWT.PUSH);
      item.setText(staves[i].getName() == null? "":staves[i].getName());
      item.addListener(SWT.Selection, e -> {
        // The callback runs before the event is posted, both for the same staff member.
        if (callback != null) callback.fireObject(staves[index]);
        post(new MenuSelectEvent(index, staves[index]));
      });
    }
    // 選択はHideの後に届くことがあるので、閉じた知らせは後に回す。メニューは次に出す時に捨てる
    menu.addListener(SWT.Hide, e -> menu.getDisplay().asyncExec(() -> post(new MenuHiddenEvent())));
    Rectangle b = control.getBounds();
    // Same placement as ContextMenu: SWT.RIGHT gives (width, 0) and any other style gives (0,
    // height).
    Point loc = (style & SWT.RIGHT) != 0? new Point(b.width, 0):new Point(0, b.height);
    menu.setLocation(control.toDisplay(loc));
    menu.setVisible(true);
  }
}
