package com.cm55.gs.swt.list;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.cm55.gs.swt.TestDisplay;

/**
 * The あ〜わ buttons of an index select dialog pass the pressed button's index to selectItem
 * (needs a display: run under Xvfb).
 */
public class IndexSelectDialogTest {

  static class Dialog extends IndexSelectDialog {
    int selected = -1;

    Dialog(Shell owner) {
      super(owner, "索引");
    }

    @Override
    protected void selectItem(int index) {
      selected = index;
    }
  }

  @Test
  public void pressedButtonSelectsItsIndex() {
    Shell owner = TestDisplay.owner();
    try {
      Dialog dialog = new Dialog(owner);
      Button ka = (Button) ((Composite) dialog.akasatanaButtons.getControl()).getChildren()[1];
      assertEquals("か", ka.getText());
      ka.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
      assertEquals(1, dialog.selected);
    } finally {
      owner.dispose();
    }
  }
}
