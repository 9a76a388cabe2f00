/*
 * A small form for one Depot record, with a number field, a name field and a display checkbox,
 * shown inside the nested DepotEditDialog. The dialog's setInput hands the record to setDepot,
 * which copies its fields into the widgets and keeps the reference. getOutput calls saveDepot,
 * which checks the number, copies the widget values back into that same record and writes it
 * inside a transaction. saveDepot returns the record, or null when the check or the write fails.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.ui.Bind;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.EditBase;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class DepotEditPanel extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(DepotEditPanel.class);

  /**
   * デポ編集ダイアログ
   */
  public static class DepotEditDialog extends DialogBase<DepotEditPanel, Depot> {
    /**
     * コンストラクタ
     */
    public DepotEditDialog(Control parentControl) {
      super(parentControl, "デポ編集", new DepotEditPanel());
      this.skipBounds = true;
      setDialogWidth(200);
    }

    @Override
    protected void setInput(Depot depot) {
      // The panel keeps this object, so a later getOutput writes the edits into the caller's own
      // Depot instance.
      panel.setDepot(depot);
    }

    @Override
    protected Depot getOutput() {
      // Returns null when the number is out of range or the database write throws DbException.
      return panel.saveDepot();
    }
  }

  // デポ番号
  @FieldMarker
  public EditBase numberText;

  // デポ名称
  @FieldMarker
  public NameTextField nameText;

  // 展示用デポ
  @FieldMarker
  public Button displayCheck;

  // 編集対象のデポ
  private Depot depot;

  @Override
  protected com.cm55.gs.help.HelpPage getHelpPage() {
    return new HelpPage("window/inventory/DepotMaster.html#DepotEdit");
  }

  /**
   * コンストラクタ
   */
  public DepotEditPanel() {
    panelItem = new ControllerItem(this, new TextItem(null, "設定値",
      new PairedGroup(new Item2[] {new LabelItem(null, "番号："), new Bind("numberText", EditBase.class),
        new LabelItem(null, "名称："), new Bind("nameText", NameTextField.class),
        new LabelItem(null, "展示："), new CommandButton("displayCheck", "展示用デポ", null)})));
  }

  @Override
  protected void initPanel() {
  }

  /**
   * Must run before saveDepot, because saveDepot reads and changes the depot field that this
   * method sets.
   */
  private void setDepot(Depot targetRecord) {
    depot = targetRecord;
    numberText.setInt(targetRecord.dpt_number);
    nameText.setText(targetRecord.dpt_name);
    displayCheck.setSelection(targetRecord.dpt_display);
  }

  private Depot saveDepot() {
    int newNumber = numberText.getInt();
    // Only 1 through 9 are accepted, so an entry of 0 or 10 shows a notice and returns before any
    // transaction starts.
    if (newNumber < 1 || newNumber > 9) {
      SwtUtils.showNotice(getShell(), "デポ番号は１～９の間です");
      return null;
    }
    Transaction savePt = session.startTransaction();
    // Keeps the old number so that the catch block can put it back on the in-memory record if the
    // write fails.
    int numberSave = depot.dpt_number;
    try {
      depot.dpt_number = newNumber;
      depot.dpt_name = nameText.getText();
      depot.dpt_display = displayCheck.getSelection();
      depot.write(this);
      savePt.commit();
    } catch (DbException t1) {
      // The notice suggests a duplicate depot number as the likely cause of the DbException.
      SwtUtils.showNotice(getShell(), "書き込みできません\nおそらくデポ番号が重複しています");
      depot.dpt_number = numberSave;
      return null;
    } finally {
      // Runs on every path: after a commit, after a caught DbException, and when any other
      // exception leaves the try block.
      savePt.rollback();
    }
    return depot;
  }
}
