/*
 * Provides the person-record panels built on PersonPanel: a read-only viewer, an editor, a modal
 * dialog that wraps the editor, and a record-select page that uses the viewer. The base
 * refreshView loads the person's phone and mail records into two sub-panels, and each subclass
 * must assign those sub-panels in its constructor before refreshView can run. The editor's
 * buildResult first has the phone and mail sub-panels build their own results, then stores their
 * ids and the form values in the person record and writes it. The dialog runs buildResult inside a
 * save point and re-posts the editor's name and reading change notices to its own listeners.
 */
package com.cm55.gs.swt.person;

import com.cm55.ui.ComboField;
import com.cm55.ui2.DialogShell.ModalType;
import com.cm55.gs.DateConstants;
import com.cm55.gs.db.br.ChangeReason;
import com.cm55.gs.db.br.Gender;
import com.cm55.gs.db.br.GroupMember;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.dialog.BirthDatePanel;
import com.cm55.gs.swt.lock.MailEditPanel;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.lock.PhoneRecordPanel;
import com.cm55.gs.swt.lock.date.DatePicker;
import com.cm55.gs.swt.lock.person.PersonPanel;
import com.cm55.gs.swt.input.MultiLineTextInput;
import com.cm55.gs.swt.table.StringTable;
import com.cm55.ui.TextInput;
import com.cm55.ui.Attachments;
import com.cm55.ui.Bind;
import com.cm55.ui.Binder;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.DefaultSizeItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.LabelControl;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MarginItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SizedBase;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.util.EDate;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.TextUtil;

import java.util.ArrayList;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 個人情報の編集と表示
 *
 */
public abstract class PersonEditorBase extends PersonPanel {

  static final private Logger log = LogFactory2.getLogger(PersonEditorBase.class);
  
  /** 携帯電話 */
  protected PhoneRecordPanel phoneSelector;
  
  /** メール */
  protected MailEditPanel mailSelector;
  
  /** コンストラクタ */
  protected PersonEditorBase(boolean editorMode) {
    // Person.class tells PersonPanel which record type to load; editorMode is false for
    // PersonViewer and true for PersonEditor.
    super(Person.class, editorMode);
  }
  
  @Override
  protected void refreshView() {
    // With no record, both sub-panels are cleared with a null id; otherwise they load the phone
    // and mail records whose ids the person holds.
    if(record == null) {
      phoneSelector.setRecordById(null);
      mailSelector.setRecordById(null);
    } else {
      phoneSelector.setRecordById(record.psn_phone_id);
      mailSelector.setRecordById(record.psn_mail_id);
    }
  }

  // ===================================================================
  // 編集不能
  // ===================================================================  

  public static class PersonViewer extends PersonEditorBase {

    /** 抹消 */
    @FieldMarker public LabelControl strikedLabel;  
    
    /** 個人名 */
    @FieldMarker public LabelControl nameLabel;
    
    /** よみ */
    @FieldMarker public LabelControl yomiLabel;
    
    /** 性別 */
    @FieldMarker public LabelControl sexLabel;

    /** 誕生日 */
    @FieldMarker public LabelControl birthLabel;
    
    /** 備考 */
    @FieldMarker public SizedBase remarksArea;
    
    /** グループの情報 */
    @FieldMarker public StringTable groupTable;

    public PersonViewer() { 
      super(false);
      // The label-only sub-panels are stored in the inherited fields so that the base refreshView
      // can reach them.
      addPanel(phoneSelector = new PhoneRecordPanel.PhoneLabelPanel());
      addPanel(mailSelector = new MailEditPanel.MailLabelPanel());
      
      Item2 upperItem = new ItemGroup(
        // 個人情報
        new PairedGroup (
          new LabelItem(null, "抹消："), new Bind("strikedLabel", LabelControl.class),
          new LabelItem(null,"名前："), new Bind("nameLabel", LabelControl.class),
          new LabelItem(null,"よみ："), new Bind("yomiLabel", LabelControl.class),
          new LabelItem(null,"性別："), new Bind("sexLabel", LabelControl.class),
          new LabelItem(null,"誕生日："), new Bind("birthLabel", LabelControl.class),
          new LabelItem(null,"携帯："), phoneSelector.getItem(),
          new LabelItem(null, "個人メール："), mailSelector.getItem()        
        ),
        new TextItem("備考", new Bind("remarksArea", SizedBase.class))
      );
      Item2 lowerItem = new Bind("groupTable", StringTable.class);
      Item2 basicInfo = new TextItem(null, "個人情報", new WeightedRowGroup(new Item2[] {upperItem, lowerItem}, new int[] {60, 40}));
      panelItem = new ControllerItem(this, basicInfo);
    }
    
    @Override
    protected void initControls() {
      super.initControls();
      // The remarks area is both disabled and made non-editable, so the viewer shows the text but
      // it cannot be changed.
      remarksArea.setEnabled(false);
      remarksArea.setEditable(false);
      
      // グループ表
      groupTable.setColumns(new StringTable.Column[] {
        new StringTable.Column("グループ", 200, 0),
        new StringTable.Column("役職", 150, 0)
      });
    }

    /** 個人情報表示 */
    @Override
    protected void refreshView() {

      if(log.isTraceEnabled()) log.trace("Viewer.setupControls");
      // The base method runs first, so the phone and mail labels are updated even when the record
      // is null and this method returns early.
      super.refreshView();
      
      // レコードがnull
      if(record == null) {
        // Every field and the group table are blanked, so nothing from a previously shown person
        // remains.
        strikedLabel.setText("");
        nameLabel.setText("");
        yomiLabel.setText("");
        sexLabel.setText("");
        birthLabel.setText("");
        remarksArea.setText("");
        groupTable.setItems(new String[0]);
        return;
      }
      
      // 抹消文字列
      if(record.psn_striked == 0) strikedLabel.setText("");
      else {
       // A non-zero psn_striked is used as an index into ChangeReason.labels, and the deletion
       // date is appended after a space. For example, psn_striked 2 shows labels[2], then a space,
       // then the date's toString.
       strikedLabel.setText(
         new StringBuilder(String.valueOf(ChangeReason.labels[record.psn_striked])).append(" ").append(record.psn_deleted_date).toString()); 
      }
      
      nameLabel.setText(record.psn_name);
      yomiLabel.setText(record.psn_yomi);
      sexLabel.setText(record.getSex().desc);
      birthLabel.setText(record.getBirthDayText());
      remarksArea.setText(record.psn_remarks);
      // Memberships come from the session's GroupMember store, which is cast to GroupMemberStore
      // so that findByPerson can be called.
      GroupMember.GroupMemberStore memberStore = (GroupMember.GroupMemberStore)session.getRecordStore(GroupMember.class);
      GroupMember[] recs = memberStore.findByPerson(record.f_id);
      ArrayList<String> data = new ArrayList<String>();
      // The table receives a flat array with two strings per membership, the group name and then
      // the title, matching the two columns set in initControls. Two memberships give four
      // strings.
      for(GroupMember rec: recs) {
        data.add(rec.getGroup().grp_name);
        data.add(rec.grm_title);
      }
      groupTable.setItems(data.toArray(new String[0]));
    }
  }
  
  // ===================================================================
  // 編集可能
  // ===================================================================  
  
  public static class PersonEditor extends PersonEditorBase {
    
    /** 抹消ラジオボタン */
    @FieldMarker public RowPanel strikedRadios;
    
    /** 抹消日ボタン */
    @FieldMarker public Button deleteDateButton;
    
    /** 個人名 */
    @FieldMarker public NameTextField nameEdit;
    /**
     * Name field whose modification events each call notifyNameChanged.
     */
    public class NameTextField extends TextInput {
      @Override
      protected void modifyText(ModifyEvent e) { notifyNameChanged(); }
    }
    
    /** よみ */
    @FieldMarker public MultiLineTextInput yomiEdit;
    /**
     * The Bind for yomiEdit names this class, so reading edits report through notifyNameChanged in
     * the same way as name edits.
     */
    public class YomiTextField extends MultiLineTextInput {
      @Override
      protected void modifyText(ModifyEvent e) { notifyNameChanged(); }
    }
    
    /** 個人メール */
    @FieldMarker public com.cm55.ui.TextInput mailEdit;
    
    /** 備考 */
    @FieldMarker public DefaultSizeItem remarksArea;
    
    @FieldMarker public ComboField sexCombo;
    
    /**
     * Not bound by name: it is created in the constructor and placed into the layout through
     * getItem.
     */
    private BirthDatePanel birthDatePicker;
    
    /** コンストラクタ */
    public PersonEditor() {
      
      // The phone, mail and birth-date sub-panels must exist before the layout below is built,
      // because the layout calls getItem on each of them.
      super(true);
      addPanel(phoneSelector  = new PhoneRecordPanel.PhoneEditPanel());
      addPanel(mailSelector = new MailEditPanel.AddressEditPanel());
      addPanel(birthDatePicker = new BirthDatePanel());
      
      // 抹消関係
      Item2 deleteItem = new Attachments.HorizontalAttachments(
          new RadioItem("strikedRadios", ChangeReason.labels, "strikedChange"),
          new UDButton("deleteDateButton", "", "changeDeleteDate"),
          null
        );
      
      // 個人情報
      Item2 basicInfo = new TextItem(null, "個人情報", new ItemGroup(
          // 個人情報
          new PairedGroup (
            new LabelItem(null,"抹消："), deleteItem, 
            new LabelItem(null,"名前："), new Bind("nameEdit",PersonEditor.NameTextField.class),
            new LabelItem(null,"よみ："), new Bind("yomiEdit",YomiTextField.class),
            new LabelItem(null,"性別："), new Bind("sexCombo", ComboField.class),
            new LabelItem(null,"誕生日："), birthDatePicker.getItem(),
            new LabelItem(null,"携帯："), phoneSelector.getItem(),
            new LabelItem(null, "個人メール："), mailSelector.getItem()
          ),
          // 備考
          new TextItem("備考", new Bind("remarksArea", DefaultSizeItem.class))        
        )
      );

      // The radio group and the date button refer to their handlers by the strings strikedChange
      // and changeDeleteDate, so renaming those methods breaks the link.
      panelItem = new ControllerItem(this, basicInfo);
    }

    @Override
    protected void refreshView() {
      super.refreshView();
      
      // This method reads record with no null check, so a record must already be loaded. The radio
      // index is the psn_striked code, where 0 means not struck, and buildResult reads the same
      // index back.
      strikedRadios.select(record.psn_striked);
      
      // 抹消日ボタン
      if(record.psn_striked == 0) {
        deleteDateButton.setEnabled(false);
      } else {
        deleteDateButton.setEnabled(true);
        deleteDateButton.setText(record.psn_deleted_date.toString());
      }
      
      nameEdit.setText(record.psn_name);
      yomiEdit.setText(record.psn_yomi);
      // The gender combo is refilled from Gender.descriptions on each refresh, and psn_sex is then
      // used as the selected index.
      sexCombo.setItems(Gender.descriptions);
      sexCombo.select(record.psn_sex);
      birthDatePicker.setDate(record.psn_birth_day);
      remarksArea.setText(record.psn_remarks);
    }
    
    @Override
    protected void updateEnabled() {
      // This override switches the name field, the reading field and the phone sub-panel according
      // to the enabled flag.
      nameEdit.setEnabled(enabled);
      yomiEdit.setEnabled(enabled);
      
      phoneSelector.setEnabled(enabled);
    }

    /** 世帯を指定する */
    public void setHouseholdId(Long household_id) {
      // Changes the loaded record in place; the value is saved when buildResult writes the record.
      record.psn_household_id = household_id;
    }
      
    @MethodAnnotation
    public void strikedChange(SelectionEvent e) {
      // Selecting index 0 disables and blanks the date button but leaves record.psn_deleted_date
      // unchanged; buildResult clears that date on save.
      if(strikedRadios.getSelectionIndex() == 0) {
        deleteDateButton.setEnabled(false);
        deleteDateButton.setText("");
        return;
      }
      // 抹消日
      if(record.psn_deleted_date == null) {
        record.psn_deleted_date = new EDate();
      }
      deleteDateButton.setEnabled(true);
      deleteDateButton.setText(record.psn_deleted_date.toString());
    }
    
    /** 抹消日決定 */
    @MethodAnnotation
    public void changeDeleteDate(SelectionEvent e) {
      
      // A null result from the picker leaves both the stored date and the button text unchanged.
      EDate newDate = DatePicker.select(getShell(), DatePicker.DatePickerMode.DONTCARE);
      if(newDate == null) return;
      record.psn_deleted_date = newDate;
      deleteDateButton.setText(record.psn_deleted_date.toString());
      
    }
    
    /**
     * データを書き込む
     */
    @Override
    public RecordResult buildResult() {

      if(log.isTraceEnabled()) log.trace("Editor.write");

      // 携帯・メールレコードを保存する
      RecordResult phoneResult = phoneSelector.buildResult();
      // The phone and mail results are built first because their ids are stored in the person
      // below; both results stay open until the person has been written.
      RecordResult mailResult = mailSelector.buildResult();

      // 個人データを保存する。
      record.psn_striked = strikedRadios.getSelectionIndex();
      // A zero reason clears the deletion date, so a date that was picked and then deselected is
      // not saved.
      if(record.psn_striked == 0) record.psn_deleted_date = null;
      record.psn_name = nameEdit.getText();
      record.setYomi(yomiEdit.getText());
      record.psn_phone_id = phoneResult.id;
      record.psn_mail_id = mailResult.id;
      record.psn_sex = sexCombo.getSelectionIndex();
      record.psn_remarks = TextUtil.nullIfBlank(remarksArea.getText());
      record.psn_birth_day = birthDatePicker.getDate();
      // The returned ExistingRecordResult carries record.f_id as read after this write.
      record.write(this);

      if(log.isTraceEnabled()) log.trace("targetRecord " + record);

      // 携帯・メールの結果をクローズする
      phoneResult.close();
      // Only the sub-results are closed here; the caller must close the returned result itself, as
      // PersonEditDialog.editOK does.
      mailResult.close();
      
      return new ExistingRecordResult(record.f_id);
    }
    
    /** 削除 */
    public void delete() {
      // A record still in the NEWLY state is skipped, so calling delete on an unsaved person does
      // nothing.
      if(record.getState() == Record.RecordState.NEWLY) return;
      record.delete(null);
    }
    
    /**
     * 名前または読みの変更をnotifyする。
     */
    protected void notifyNameChanged() {
      if(log.isTraceEnabled()) log.trace("nameYomiModified");
      // Builds a KanaName from the current text of both fields; PersonEditDialog listens for this
      // type and re-posts it.
      post(new KanaName(nameEdit.getText(), yomiEdit.getText()));
    }
  }

  
  // ===========================================================
  // 編集ダイアログ
  
  public static class PersonEditDialog extends SizedDialog implements DateConstants {
    
    /** メッセージラベル */
    @FieldMarker public Label messageLabel;

    /** 編集部パネル */
    protected PersonEditor editor = new PersonEditor();
    
    /** OKボタン */
    @FieldMarker public Button okButton;
    
    public PersonEditDialog(Control parentControl) { 
      super(parentControl, null, ModalType.PRIMARY_MODAL, true);
      
      // KanaName notices posted by the editor are routed by name to nameYomiModified.
      editor.addChildListener(KanaName.class, this, "nameYomiModified");
      
      // ダイアログ全体
      new Binder().bind(
        content,
        this,
        new MarginItem(
          new Attachments.VerticalAttachments(
            
             //メッセージラベル
             new LabelItem("messageLabel"),

             // 編集領域
             editor.getItem(),
             
             // ボタン
             new Attachments.HorizontalAttachments(
                 new UDButton(null, "ヘルプ", "help"), 
                 null, 
                 new ItemGroup(
                   new UDButton("okButton", "OK", "editOK"),
                   new UDButton(null, "キャンセル", "cancelEdit")
                 )
             )
           )
         )
      );
      setDefaultWidth(600);
    }
    
    @MethodAnnotation
    public void help(SelectionEvent e) {
      new HelpPage("window/common/PersonEdit.html").show();
    }
    
    /** 表示、編集 */
    public Person showPerson(Session session, Long person_id) {
      if(log.isTraceEnabled()) log.trace("EditDialog.show " + person_id);
      if(person_id == null) {
        getShell().setText("新規作成");
        messageLabel.setText("個人の新規作成");
      } else {
        getShell().setText("データ編集");
        messageLabel.setText("個人のデータ編集");
      }
      // The editor receives the session and shell before a record is loaded into it.
      editor.setup(session, getShell());
      // applyValue runs only if setRecordById succeeds. resultPerson is assigned only in editOK,
      // so it stays null if OK was never pressed.
      if(editor.setRecordById(person_id)) {
        applyValue(session);
      }
      return resultPerson;
    }    
    
    private Person resultPerson;
    
    @Override
    protected void onDisposed() {
      // The editor's session state is cleared before the dialog's own disposal continues.
      editor.onSessionClear();
      super.onDisposed();
    }

    /** ＯＫ */
    @MethodAnnotation
    public void editOK(SelectionEvent e) {
      
      if(log.isTraceEnabled()) log.trace("EditDialog.editOK");
      // The save point is taken from value. commit runs only if both buildResult and closing its
      // result succeed, and the finally block calls rollback in every case.
      Transaction savePt = value.savePoint();
      try {
        RecordResult result = editor.buildResult();
        result.close();
        savePt.commit();
      } finally {
        savePt.rollback();
      }
      // The edited record is kept so that showPerson can return it, and then the dialog closes.
      resultPerson = editor.record; 
      close();
    }
    
    /** キャンセル */
    @MethodAnnotation
    public void cancelEdit(SelectionEvent e) {
      close();
    }
    
    /** 氏名とよみの変更通知を受ける */
    @MethodAnnotation
    protected void nameYomiModified(KanaName name) {
      // Passes the editor's KanaName on to this dialog's listeners unchanged.
      post(name);
    }
  }
  
  // ===========================================================
  // 個人情報表示ページ
  
  public static class PersonInfoPage extends RecordSelectDialog<Person> implements SizedDialog.ValueConsumer {
    public PersonInfoPage(Control parentControl) {
      // Shows a read-only PersonViewer inside a record-select dialog for Person records.
      super(parentControl, "個人情報", Person.class, new PersonViewer());
    }
  }  
  
  /**
   * Creates a new dialog on each call and ignores the Person that showPerson returns.
   */
  public static void showPersonDialog(Control control, Session session, Long personId) {
    new PersonEditDialog(control).showPerson(session, personId);
  }
  
}
