/*
 * Edits one CustomerRank record: its name plus three check buttons for crn_no_urikake,
 * crn_no_credit and crn_need_confirmation. refreshView copies the record into the controls, or
 * clears every control when there is no record. buildResult copies the controls back into the
 * record, writes it, and reports its f_id as an existing record. RankEditEditor wraps a new window
 * of this class in a record edit dialog.
 */
package com.cm55.gs.swt.customer.rank;

import com.cm55.ui.CommandButton;
import com.cm55.gs.db.customer.CustomerRank;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 顧客ランク編集ウィンドウ
 */
public class RankEditWindow extends RecordPanel<CustomerRank> {
  private static final Log log = LogFactory.getLog(RankEditWindow.class);

  /**
   * 顧客ランクエディタ
   */
  public static class RankEditEditor extends RecordEditDialog<RankEditWindow> {

    /**
     * コンストラクタ
     * @param parent parent
     */
    public RankEditEditor(Control parent) {
      super(parent, "顧客ランク", new RankEditWindow());
    }
  }

  /** 名称エディット */
  @FieldMarker public NameTextField nameText;

  @FieldMarker public Button urikakeCheck;
  /**
   * コンストラクタ
   */
  public RankEditWindow() {
    super(CustomerRank.class, true);
    Item2 nameItem = new TextItem(null, "名称", new Bind("nameText",NameTextField.class));
    // The first argument of each CommandButton matches the name of one @FieldMarker Button field
    // (urikakeCheck, creditCheck, confirmCheck), which refreshView and buildResult read.
    Item2 checkItem = new TextItem(null, "", new ItemGroup(
      new CommandButton("urikakeCheck", "売掛不可", null),
      new CommandButton("creditCheck", "クレジット不可", null),
      new CommandButton("confirmCheck", "事務所確認", null)
    ));
    panelItem = new ControllerItem(this, new ItemList(nameItem,checkItem));
  }


  @Override
  protected void refreshView() {
    // 新規の場合
    if (record == null) {
      // With no record, the name is blanked and all three checks are cleared, and the method
      // returns before any record field is read.
      nameText.setText("");
      urikakeCheck.setSelection(false);
      creditCheck.setSelection(false);
      confirmCheck.setSelection(false);
      return;
    }

    // 既存の場合
    nameText.setText(record.crn_name);
    urikakeCheck.setSelection(record.crn_no_urikake);
    creditCheck.setSelection(record.crn_no_credit);
    confirmCheck.setSelection(record.crn_need_confirmation);
  }

  @FieldMarker public Button creditCheck;
  @FieldMarker public Button confirmCheck;

  /**
   * Reads record directly, so a record must be present when this runs. The name is stored exactly
   * as typed, then record.write(this) persists the record, and its f_id goes into the result.
   */
  @Override
  public RecordResult buildResult() {
    // 編集内容による更新
    record.crn_name = nameText.getText();
    record.crn_no_urikake = urikakeCheck.getSelection();
    record.crn_no_credit = creditCheck.getSelection();
    record.crn_need_confirmation = confirmCheck.getSelection();

    // レコード確定
    record.write(this);

    // 既存レコードとして返す
    return new ExistingRecordResult(record.f_id);
  }


}
