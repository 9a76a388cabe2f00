/*
 * Edits a contact set, which is a list of customers with a contact kind and a title, held in the
 * billing package's ContactSetEditor. The nested ContactSetEditor dialog passes an incoming
 * ContactSet, or null, to setCustomerSet, and takes its result from buildCustomerSet. The button
 * handlers (search, extract, remove, getClip, toClip, clear, export) all read the customerSet
 * field. That field is assigned only in setCustomerSet, so setCustomerSet has to run before any of
 * them. Each handler that changes the list then resets the grid row count and the "件" status label
 * from the editor's contact count. buildCustomerSet checks the inputs, copies the kind and title
 * into the editor, and saves it under a progress dialog.
 */
package com.cm55.gs.swt.customer.contact;

import com.cm55.gs.db.customer.ContactSet;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerContactKind;
import com.cm55.gs.db.export.CustomerExporter;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.clip.CustomerClipboard;
import com.cm55.gs.swt.customer.CustomerSearch;
import com.cm55.gs.swt.customer.counting.extract.CustomerExtractDialog;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.exportsettings.ExportPanel.CustomerExportPanel;
import com.cm55.gs.swt.exportsettings.ExportPanel.ExportDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.Task;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;
import com.cm55.util.TextUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 顧客リスト
 */
public class CustomerContactSetWindow extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(CustomerContactSetWindow.class);

  /**
   * Dialog wrapper around a new window. setInput hands the ContactSet to the panel, and getOutput
   * returns whatever buildCustomerSet gives back, including null when one of its checks fails.
   */
  public static class ContactSetEditor extends DialogBase<CustomerContactSetWindow, ContactSet> {

    /**
     * コンストラクタ
     * @param parent 親コントロール
     */
    public ContactSetEditor(Control parent) {
      super(parent, "一括コンタクト編集", new CustomerContactSetWindow());
    }

    @Override
    protected void setInput(ContactSet set) {
      panel.setCustomerSet(set);
    }

    @Override
    protected ContactSet getOutput() {
      // A null result here means buildCustomerSet has already shown a notice explaining which
      // input is missing.
      return panel.buildCustomerSet();
    }
  }

  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/customer/CustContactSet.html");
  }

  /**
   * 顧客集合
   */
  private com.cm55.gs.bl.billing.ContactSetEditor customerSet;

  //////////////////////////////////////////////////
  /**
   * コンストラクタ
   */
  public CustomerContactSetWindow() {
    // The selector is stored in the field and registered as a child in one step. The field must be
    // set here, because contactPanel.getItem() is called when the layout is built below.
    addChild(contactPanel = new ContactKindSelector(false));

    // 下部のボタン
    Item2 buttonsItem = new HorizontalAttachments(
      new ItemGroup(new UDButton(null, "検索", "search")),
      null,
      new ItemGroup(
        new UDButton(null, "抽出", "extract"),
        new UDButton("removeButton", "除去", "remove"),
        new UDButton(null,"ｸﾘｯﾌﾟ取得", "getClip"),
        new UDButton(null,"ｸﾘｯﾌﾟヘ","toClip"),
        new UDButton(null, "クリア", "clear"),
        new UDButton(null, "ｴｸｽﾎﾟｰﾄ", "export")
      )
    );

    // メインアタッチ
    panelItem = new ControllerItem(this,
      new VerticalAttachments(
        new ItemGroup(
          contactPanel.getItem(),
          new TextItem(null, "名称", new Bind("titleEdit", NameTextField.class))
        ),
        new TextItem(null, "顧客一覧", new VerticalAttachments(
          null,
          new Bind("customerGrid", GridControl2.class),
          new LabelItem("statusLabel", "")
        )),
        new TextItem(null, "", buttonsItem)
      )
    );
  }
  //一括設定で使用するコンタクト
  private ContactKindSelector contactPanel;
  /** 名称をセットするエディット */
  @FieldMarker public NameTextField titleEdit;
  /** 顧客一覧のグリッド */
  @FieldMarker public GridControl2 customerGrid;
  /** ステータスラベル */
  @FieldMarker public Label statusLabel;
  /** 顧客一覧から除去するボタン */
  @FieldMarker public Button removeButton;

  /////////////////////////////////////////////////
  // ＧＵＩ構築

  /**
   * ＧＵＩの構築
   */
  @Override protected void createControls() {

    // 顧客一覧グリッド
    customerGrid.setMultiSelect(true);
    // Both columns read customerSet by row index, so the grid row count must be reset from
    // customerSet.getContactCount() after every add, remove or clear, or the cells would index past the set.
    customerGrid.setColumns(
      new NumberColumn("コード","12345678") {
        // Each grid row shows the contact at the same index in customerSet; this column shows that
        // contact's customer cst_code.
        @Override protected Number getNumber(int row) {
          return customerSet.getContact(row).getCustomer().cst_code;

        }
      },
      new Column("名称",null) {
        @Override protected String getCellText(int row) {
          return customerSet.getContact(row).getCustomer().getName();
        }
      }
    );
    // Selection events go to customerSelection, which enables the remove button only when the
    // event row is 0 or above.
    customerGrid.addListener(GridSelectionEvent.class, this, "customerSelection");

    // ステータステキスト
    statusLabel.setAlignment(SWT.RIGHT);

    // 除去ボタンを無効にする
    removeButton.setEnabled(false);
  }

  /**
   * 顧客グリッドの選択イベント
   * @param evt イベント
   */
  @MethodAnnotation public void customerSelection(GridSelectionEvent evt) {
    // 除去ボタンを有効化する
    removeButton.setEnabled(evt.row >= 0);
  }

  ////////////////////////////////////////////////////////
  // 顧客設定ボタン

  /**
   * 検索ボタン
   */
  @MethodAnnotation public void search(SelectionEvent selEvent) {

    // 顧客検索ウィンドウを開き、顧客を選択する
    Customer customer = new CustomerSearch.CustomerSearchTab(getShell()).select(session);
    // A cancelled search returns null and leaves the list untouched; a chosen customer is added by
    // its f_id alone.
    if (customer == null) return;

    // 顧客を追加し、一覧を更新する
    addCustomers(new Long[]{customer.f_id});
  }

  /**
   * 抽出ボタン
   */
  @MethodAnnotation public void extract(SelectionEvent selEvent) {

    // 顧客カウンターウィンドウを開き、顧客を選択する
    Long customerIdArray[] = new CustomerExtractDialog(getShell()).selectCustomers(session);

    // 顧客を追加する
    addCustomers(customerIdArray);
  }

  /**
   * 選択顧客除去ボタン
   */
  @MethodAnnotation public void remove(SelectionEvent selEvent) {

    // 選択されている顧客インデックスを得る
    int index = customerGrid.getSelectedRow();
    // With nothing selected the grid reports -1, so nothing is removed and no confirmation is
    // asked.
    if (index < 0) return;

    // 確認を取る
    boolean yes = SwtUtils.askRetry(getShell(), "この顧客を除去しますか？");
    if (!yes) return;

    // 顧客を除去する
    customerSet.remove(index);

    // リスト行数を修正し
    customerGrid.setRowCount(customerSet.getContactCount());

    // 選択状態を修正し
    if (index >= customerSet.getContactCount()) index--;
    // The index was moved up one row above if the removed row was the last. For example, with 3
    // contacts and row 2 removed, the count becomes 2, so row 1 is selected. Emptying the set
    // leaves the index at -1.
    customerGrid.setSelection(index, 0);

    // ステータスを修正する
    statusLabel.setText(customerSet.getContactCount() + " 件");
  }

  /**
   * クリップから取得ボタン
   */
  @MethodAnnotation public void getClip(SelectionEvent e) {

    // クリップから顧客IDを取得する
    Long[] customerIdArray = CustomerClipboard.readCustomerIds(session);

    // 顧客を追加する
    addCustomers(customerIdArray);
  }

  /**
   * 顧客を追加し、画面を更新する
   * @param customerIdArray 追加する顧客ID配列
   */
  private void addCustomers(Long[] customerIdArray) {

    // 顧客リストに顧客を追加する
    com.cm55.gs.bl.billing.ContactSetEditor.AddResult addStatus = customerSet.replaceContacts(customerIdArray);
    // A negative startRow makes the method return before the grid, the label, the selection and
    // the alert are touched. Otherwise startRow is the row that gets selected.
    if (addStatus.startRow < 0) return;

    // リスト画面を修正する
    customerGrid.setRowCount(customerSet.getContactCount());

    // ステータスを修正する
    statusLabel.setText(customerSet.getContactCount() + " 件");

    // リストの選択を修正する
    customerGrid.setSelection(addStatus.startRow, 0);

    // 追加の際の情報ダイアログを表示
    String message;
    // Example: addCount 5 with duplicatedCount 2 reports 5 added, 2 of them already registered,
    // and a net of 5 - 2 = 3.
    if (addStatus.duplicatedCount == 0) {
      message = addStatus.addCount+" 件を追加しました";
    } else {
      message = new StringBuilder()
        .append(addStatus.addCount+" 件を追加しました\n\n")
        .append("うち "+addStatus.duplicatedCount+" 件は既に登録済みです。\n")
        .append("正味 "+(addStatus.addCount - addStatus.duplicatedCount)+" 件を追加しました。")
      .toString();
    }
    SwtUtils.showAlert(getShell(), message);
  }

  /**
   * クリップへボタン
   */
  @MethodAnnotation public void toClip(SelectionEvent selEvent) {
    // Copies the customer ids of every current contact to the customer clipboard; the list itself
    // does not change.
    CustomerClipboard.getInstance().writeCustomerIds(session, customerSet.getContactCustomerIds());
  }

  /**
   * クリアボタン
   */
  @MethodAnnotation public void clear(SelectionEvent selEvent) {
    // クリアする対象がなければ即return
    if (customerSet.getContactCount() == 0) return;

    // 確認を取る
    boolean yes = SwtUtils.askRetry(getShell(), "クリアしますか？");
    if (!yes) return;

    // 全ての顧客を除去する
    customerSet.clear();

    // リスト行数を0に
    customerGrid.setRowCount(0);

    // ステータステキスト
    statusLabel.setText(customerSet.getContactCount() + " 件");
  }

  /**
   * エクスポートボタン
   * @param selEvent イベント
   */
  @MethodAnnotation
  public void export(SelectionEvent selEvent) {
    Long[] ids = customerSet.getContactCustomerIds();
    // An empty set shows a notice and never opens the export dialog.
    if (ids.length == 0) {
      SwtUtils.showNotice(getShell(), "データがありません");
      return;
    }
    // The ids are passed to the export dialog, which exports them with the general customer
    // exporter for this session.
    new ExportDialog<CustomerExporter.General, Long[]>(getShell(), new CustomerExportPanel<CustomerExporter.General, Long[]>())
      .runExport(session, CustomerExporter.General.class, ids);


  }

  /////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////

  /////////////////////////////////////////////////////////////////////////////
  // 顧客セット

  /**
   * 顧客セットをセットする
   * @param customerSet 本メソッドでは顧客セットではなくコンタクトセットが対象。
   */
  public void setCustomerSet(ContactSet customerSet) {

    // nullなら新規の顧客セットを構成する
    if (customerSet == null) {
      // A null input starts an empty editor on the session; the kind selector and the title field
      // keep whatever they already show.
      this.customerSet = new com.cm55.gs.bl.billing.ContactSetEditor(session);

    // 非nullの顧客セットならコンタクト種類とタイトルをセット
    } else {
      // An existing set is wrapped in an editor, and its kind and title are copied into the
      // controls so the user sees them.
      this.customerSet = new com.cm55.gs.bl.billing.ContactSetEditor(customerSet);
      contactPanel.setContactKind(this.customerSet.getContactKind());
      titleEdit.setText(this.customerSet.getTitle());
    }

    // リスト行数とステータステキストを更新する
    customerGrid.setRowCount(this.customerSet.getContactCount());
    statusLabel.setText(this.customerSet.getContactCount() + " 件");
  }

  /**
   * 顧客セットを構築する
   * @return 顧客セット
   * 本メソッドではコンタクトセットが返される。
   * 顧客セットからコンタクトセットへの変換を行う。
   */
  public ContactSet buildCustomerSet() {

    // 最低１人の顧客が指定されていること
    if (customerSet.getContactCount() == 0) {
      // The three checks run in order: customer count, contact kind, title. The first one that
      // fails shows its notice and returns null before anything is stored in customerSet.
      SwtUtils.showNotice(getShell(), "顧客が一人も指定されていません");
      return null;
    }

    // 顧客コンタクト種別を取得する
    CustomerContactKind kind = contactPanel.getContactKind();
    if (kind == null) {
      SwtUtils.showNotice(getShell(), "顧客コンタクト区分を指定してください");
      return null;
    }
    // セットのタイトルを取得する
    String title = TextUtil.nullIfBlank(titleEdit.getText());
    // A null from nullIfBlank is treated as a missing title.
    if (title == null) {
      SwtUtils.showNotice(getShell(), "名称を設定してください");
      return null;
    }

    // コンタクトセット作成に必要な情報を、customerSetへまとめる
    customerSet.setContactKind(kind);
    // Kind and title are stored into the editor only after all three checks pass, so a rejected
    // build leaves the editor's kind and title as they were.
    customerSet.setTitle(title);

    // 作成に必要な端末と担当者を取得する
    final Terminal terminal = Terminal.getCurrent();
    // The staff member is chosen through a prompt before the save starts, and the terminal is
    // taken from Terminal.getCurrent(). Both are captured as finals for the task below.
    final Staff staff = StaffManager.chooseStaff(getShell(), session);

    Task<ContactSet> task = new Task<ContactSet>() {
      @Override
      public ContactSet execute(ProgressTracker tracker) {
        // save runs inside the ProgressDialog with its tracker. The ContactSet it returns becomes
        // the result of run and therefore of this method.
        return customerSet.save(tracker, terminal, staff);
      }
    };
    return new ProgressDialog(getShell(), "作成中").run(task);
  }

}
