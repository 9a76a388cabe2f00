/*
 * Wraps one maker popup built at construction and reposts each reported choice on its own event
 * bus as a MakerSelectedEvent.
 */
package com.cm55.gs.swt.maker;

import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.util.EventBus2;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * メーカー選択ポップアップ。
 * 選択されると{@link MakerSelectedEvent}を通知する。
 */
public class MakerSelectDialog extends EventBus2 {

  private final MakerPopup selector;

  public MakerSelectDialog(Shell shell, Session session) {
    selector = new MakerPopup(shell, session);
  }

  /**
   * コントロールの位置にポップアップを開く
   * @param control 位置の基準
   * @param style 配置
   */
  public void open(Control control, int style) {
    // Each call reuses the same popup; listeners receive whatever maker the popup passes, posted
    // through this bus.
    selector.show(control, style, new PopupSelector.IndexCallback<Maker>() {
      @Override
      public void selected(Maker maker) {
        post(new MakerSelectedEvent(maker));
      }
    });
  }
}
