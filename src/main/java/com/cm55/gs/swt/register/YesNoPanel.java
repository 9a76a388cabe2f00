/*
 * Shows a message above a yes/no button sub-panel and turns that sub-panel's YesNoEvent into a
 * call to onAnswer, which does nothing here. YesNoDialog overrides onAnswer to record the answer
 * and close. ask builds that dialog and returns show's result, which is false unless a yes answer
 * was recorded.
 */
package com.cm55.gs.swt.register;

import com.cm55.ui.SingleItemLayout;

import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Binder;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.TextItem;
import com.cm55.ui2.DialogShell;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

/**
 * YESかNOダイアログ
 */
public class YesNoPanel extends BasePanel {
  private static final Logger log = LogFactory2.getLogger(YesNoPanel.class);

  private YesNoButtonPanel yesNoPanel;

  public YesNoPanel(String message) {

    yesNoPanel = new YesNoButtonPanel();
    addSubPanel(yesNoPanel);
    // The message is turned into line items by LineItemsBuilder and placed above the buttons in a
    // vertical layout.
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(null,
        new TextItem(null, "", LineItemsBuilder.toItems(message)), yesNoPanel.getPanelItem()));

  }

  @Override
  protected void setup() {
    // The handler is found by its name "yesNoEvent", so renaming that method breaks the link.
    yesNoPanel.listen(YesNoButtonPanel.YesNoEvent.class, this, "yesNoEvent");
  }

  @MethodAnnotation
  protected void yesNoEvent(YesNoButtonPanel.YesNoEvent e) {
    // The event's yes flag is passed straight through, so a no button gives onAnswer(false).
    if (e.yes) onAnswer(true);
    else onAnswer(false);
  }

  protected void onAnswer(boolean answer) {}

  public static class YesNoDialog extends SizedDialog {

    public YesNoPanel yesNoPanel;
    protected boolean selection;

    public YesNoDialog(Control parent, String title, String question) {
      super(parent, title, DialogShell.ModalType.PRIMARY_MODAL, true);
      skipBounds = true;

      yesNoPanel = new YesNoPanel(question) {
        @Override protected void onAnswer(boolean selected) {
          // The answer is recorded before close, so show can read it once the dialog ends.
          YesNoDialog.this.selection = selected;
          YesNoDialog.this.close();
        }
      };

      new Binder().bind(content, this, new SingleItemLayout(yesNoPanel.panelItem));

      getShell().pack();
    }

    public boolean show(Font font, Session session) {
      yesNoPanel.init(session, getShell());
      DialogUtil.applyFont(getShell(), font);
      // The shell is packed again after the font is applied, because a different font changes the
      // preferred size.
      getShell().pack();
      super.applyValue(null);
      // selection defaults to false, so a dialog closed without an answer reads as no.
      return selection;
    }
  }

  public static boolean ask(Control parent, String title, String question, Font font, Session session) {
    return new YesNoDialog(parent, title, question).show(font, session);
  }
}
