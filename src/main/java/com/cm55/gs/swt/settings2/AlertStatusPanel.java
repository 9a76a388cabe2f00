/*
 * Shows a one-line server warning status next to a button that opens the warning window.
 * setupPanel starts a single background thread that, every five minutes, queues check onto the SWT
 * display thread. check opens a session, reads the lowest warning level from the ServerWarning
 * store, sets the label text, and closes the session.
 */
package com.cm55.gs.swt.settings2;

import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.server.ServerWarning;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;

/**
 * アラート表示をするパネル
 */
public class AlertStatusPanel extends BasePanel {

	private static final Logger log = LogFactory2.getLogger(AlertStatusPanel.class);

	@FieldMarker
	public Label2 statusLabel;

	private Thread checkThread;

	public AlertStatusPanel() {
		panelItem = new ControllerItem(this, new BorderAttachments.HorizontalAttachments(
				null,
				new NamedLabel("statusLabel", ""),
				new UDButton(null, "表示", "showDialog")));
	}

	@Override
	protected void setupPanel() {
    // A second setupPanel call returns here, so only the first call starts polling.
    if (checkThread != null) {
      return;
    }
    // 5分ごとにUIスレッドでチェックする
    checkThread = new Thread() {
      @Override
      public void run() {
        while (true) {
          // Widgets may only be touched on the display thread, so check is posted with asyncExec;
          // the first check is queued at once, before the first sleep.
          getShell().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
              check();
            }
          });
          try {
            Thread.sleep(1000 * 60 * 5);
          } catch (InterruptedException e) {
            // An interrupt during the sleep is the only way this loop ends.
            return;
          }
        }
      }
    };
    checkThread.start();
	}

	private void check() {
		if (log.isTraceEnabled()) log.trace("check");
		// Skips the update while the label field is still unbound.
		if (statusLabel == null) {
		  return;
		}

		Session session = AppConfig.server.getPersistence().getSession();
		try {
		  ServerWarning.ServerWarningFactory finder = session.getStore(ServerWarning.class);
		  ServerWarning.WarningLevel level = finder.getMinLevel();

      if (level == null) {
        statusLabel.setText("");
        return;
      }

      // Only URGENT and WARNING produce text; any other level clears the label.
      switch (level) {
      case URGENT: statusLabel.setText("早急に対処してください"); break;
      case WARNING: statusLabel.setText("警告が発生しています"); break;
      default: statusLabel.setText(""); break;
      }
		} finally {
		  session.close();
		}
	}

  @MethodAnnotation
	public void showDialog(SelectionEvent e) {
	  ServerWarningWindow.factory.show();
	}

}
