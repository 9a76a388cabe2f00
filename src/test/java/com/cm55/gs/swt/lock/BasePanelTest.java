package com.cm55.gs.swt.lock;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cm55.gs.orm.Session;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.LabelItem;

/**
 * How a panel window binds its session and lets it go (needs a display: run under Xvfb).
 */
class BasePanelTest {

  /** A panel that records what the framework did to it. */
  static class Probe extends BasePanel {
    int inits;
    Session boundSession;
    String output;

    Probe() {
      panelItem = new ControllerItem(this, new LabelItem(null, "probe"));
    }

    @Override
    protected void initControls() {
      inits++;
      boundSession = session;
    }
  }

  Display display;
  Shell owner;
  Session session;

  @BeforeEach
  void setUp() {
    display = Display.getDefault();
    owner = new Shell(display);
    session = (Session)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Session.class },
      (proxy, method, args) -> method.getName().equals("toString")? "session":null);
  }

  @AfterEach
  void tearDown() {
    owner.dispose();
  }

  @Test
  void windowBindsTheSessionOnceAndReleasesItWhenClosed() {
    Probe panel = new Probe();
    int[] saved = { 0 };
    BasePanel.PanelFactory<Probe> window = new BasePanel.PanelFactory<Probe>(owner, "probe", panel) {
      {
        skipBounds = true;
      }

      @Override
      protected void save() {
        saved[0]++;
        // the session is still there while saving
        assertSame(session, panel.session);
      }
    };
    display.asyncExec(() -> {
      assertTrue(window.getShell().isVisible());
      // opening again while open only brings it forward
      window.open(session);
      window.close();
    });
    window.open(session);

    assertEquals(1, panel.inits);
    assertSame(session, panel.boundSession);
    assertEquals(1, saved[0]);
    assertNull(panel.session);
    assertTrue(window.getShell().isDisposed());
  }

  @Test
  void dialogStaysOpenUntilThePanelGivesAnOutput() {
    Probe panel = new Probe();
    BasePanel.BaseDialog<Probe, String> dialog = new BasePanel.BaseDialog<Probe, String>(owner, "probe", panel) {
      {
        skipBounds = true;
      }

      @Override
      protected void setInput(String input) {
        panel.output = null;
      }

      @Override
      protected String getOutput() {
        return panel.output;
      }
    };
    display.asyncExec(() -> {
      dialog.ok(null);
      assertFalse(dialog.getShell().isDisposed(), "no output: the dialog stays open");
      panel.output = "done";
      dialog.ok(null);
    });
    assertEquals("done", dialog.showDialog(session, "input"));
    assertTrue(dialog.getShell().isDisposed());
  }

  @Test
  void cancelledDialogGivesNull() {
    Probe panel = new Probe();
    panel.output = "ignored";
    BasePanel.BaseDialog<Probe, String> dialog = new BasePanel.BaseDialog<Probe, String>(owner, "probe", panel) {
      {
        skipBounds = true;
      }

      @Override
      protected String getOutput() {
        return panel.output;
      }
    };
    display.asyncExec(() -> dialog.cancel(null));
    assertNull(dialog.showDialog(session, null));
  }
}
