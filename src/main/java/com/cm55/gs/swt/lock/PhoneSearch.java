/*
 * Takes phone number text, asks the PhoneIndexStore for matching ids, and hands the id set to a
 * PhoneNumberPanel that narrows its list. Every text change or Enter key reruns the search.
 * bindSession sets focus on the bound phoneText, so it must follow control creation.
 * PhoneSearchDialog embeds this panel and listens for SelectedPhoneUser events from the number
 * panel. It shows the chosen owner on a notebook page by type and opens the matching editor from
 * the edit button.
 */
package com.cm55.gs.swt.lock;

import com.cm55.gs.db.br.PhoneIndex;
import com.cm55.gs.db.br.PhoneIndex.PhoneIndexStore;
import com.cm55.gs.db.br.Recipient;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.group.GroupPanel;
import com.cm55.gs.swt.household.HouseholdEditorBase;
import com.cm55.gs.swt.person.PersonEditorBase;
import com.cm55.ui.Bind;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.ListGroup;
import com.cm55.ui.MarginItem;
import com.cm55.ui.Notebook;
import com.cm55.ui.TextInput;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WaitCursor;
import com.cm55.ui2.DialogShell.ModalType;
import com.cm55.util.EventBus2;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 電話番号検索パネル。入力のたびに番号の一部で電話を検索し、電話と持ち主の一覧を絞り込む。
 */
public class PhoneSearch extends EventBus2 {

  private static final Log log = LogFactory.getLog(PhoneSearch.class);

  @FieldMarker
  public PhoneText phoneText;

  @FieldMarker
  public Label statusLabel;

  protected com.cm55.ui.Item2 panelItem;

  protected Session session;

  protected PhoneIndexStore indexStore;

  /**
   * Created with the field so that the constructor can place its panel item in the layout.
   */
  protected PhoneNumberPanel phoneNumberPanel = new PhoneNumberPanel();

  public PhoneSearch() {
    // The input field and status label are on top, and the number panel fills the area below.
    panelItem = new ControllerItem(this,
      new VerticalAttachments(
        new ItemList(new com.cm55.ui.Item2[] {
          new Bind("phoneText", PhoneText.class),
          new LabelItem("statusLabel", "")
        }),
        phoneNumberPanel.getPanelItem(),
        null
      )
    );
  }

  public com.cm55.ui.Item2 getPanelItem() {
    return panelItem;
  }

  /** パネルのコントロールが作られた後に呼ぶ */
  public void bindSession(Session session) {
    this.session = session;
    // Casts the DAO returned for PhoneIndex to PhoneIndexStore to reach searchTarget.
    indexStore = (PhoneIndexStore) session.getDao(PhoneIndex.class);
    phoneNumberPanel.bindSession(session);
    phoneText.setFocus();
  }

  /** 電話番号で検索 */
  public void searchPhoneNumber() {
    String text = phoneText.getText();
    if (log.isTraceEnabled()) log.trace("searching:" + text);
    // Cleared first so that a message from the previous search does not linger.
    statusLabel.setText("");
    /* 4桁以上で */
    if (text.length() < 4) {
      statusLabel.setText("4桁以上の入力で検索します");
      phoneNumberPanel.filterByIds(new HashSet<Long>());
      return;
    }
    // The wait cursor is disposed in finally, even if the search throws.
    WaitCursor waitCursor = new WaitCursor(phoneText.getControl());
    try {
      Set<Long> idSet = indexStore.searchTarget(text);
      // For example, a set of 3 ids shows "3 件みつかりました", and an empty set shows "見つかりません".
      if (idSet.size() == 0) statusLabel.setText("見つかりません");
      else statusLabel.setText(idSet.size() + " 件みつかりました");
      phoneNumberPanel.filterByIds(idSet);
    } finally {
      waitCursor.dispose();
    }
  }

  /** 電話番号の入力。入力のたびに検索する。IMEは使わない */
  public class PhoneText extends TextInput {
    public PhoneText() {
      fieldFlags = 0;
    }

    @Override
    public Control createControl(Composite parent) {
      Control result = super.createControl(parent);
      result.addListener(SWT.Traverse, e -> {
        // Enter reruns the search even when the text has not changed.
        if (e.detail == SWT.TRAVERSE_RETURN) searchPhoneNumber();
      });
      return result;
    }

    @Override
    protected void modifyText(ModifyEvent e) {
      // Runs on every keystroke; input shorter than 4 characters returns early inside
      // searchPhoneNumber.
      searchPhoneNumber();
    }
  }

  /**
   * 電話番号検索ダイアログ。選択された持ち主（個人、世帯、グループ）を表示し、編集できる。
   */
  public static class PhoneSearchDialog extends SizedDialog {

    protected PhoneSearch searchPanel = new PhoneSearch();

    @FieldMarker
    public Notebook notebook;

    protected PersonEditorBase personPanel;

    protected HouseholdEditorBase householdPanel;

    protected GroupPanel groupPanel;

    @FieldMarker
    public Button editButton;

    protected Recipient selected;

    public PhoneSearchDialog(Control parentControl) {
      super(parentControl, "電話番号検索", ModalType.PRIMARY_MODAL, true);

      // The handler is bound by the method name "phoneUserSelected".
      searchPanel.phoneNumberPanel.addListener(PhoneNumberPanel.SelectedPhoneUser.class, this, "phoneUserSelected");

      personPanel = new PersonEditorBase.PersonViewer();
      householdPanel = new HouseholdEditorBase.HouseholdViewer(true);
      groupPanel = new GroupPanel.GroupViewer();

      com.cm55.ui.Item2 controlItems = new VerticalAttachments(null, null,
        new ItemList(new com.cm55.ui.Item2[] {
          new UDButton("editButton", "編集(&E)", "edit"),
          new UDButton(null, "閉じる(&C)", "close")
        }));

      // ページの順は 0:個人、1:世帯、2:グループ
      com.cm55.ui.Item2 notebookItem = new ListGroup("notebook", new com.cm55.ui.Item2[] { personPanel.getPanelItem(),
        householdPanel.getPanelItem(), groupPanel.getPanelItem() });

      // Search panel on top, the notebook framed as "内容表示" below it, and the button column beside
      // them.
      new Binder().bind(content, this,
        new MarginItem(
          new BorderAttachments(null, null,
            new VerticalAttachments(
              null,
              searchPanel.getPanelItem(),
              new TextItem(null, "内容表示", notebookItem)
            ),
            controlItems,
            null
          )
        ));
    }

    public void bindSession(Session session) {
      searchPanel.bindSession(session);
      personPanel.bindSession(session, getShell());
      householdPanel.bindSession(session, getShell());
      groupPanel.bindSession(session, getShell());
      // Stays disabled until phoneUserSelected receives a recognised owner.
      editButton.setEnabled(false);
      applyValue(session);
    }

    @MethodAnnotation
    public void phoneUserSelected(PhoneNumberPanel.SelectedPhoneUser e) {
      // The owner's type picks both the notebook page and the panel that loads the record by id.
      // An unrecognised type clears selected and deselects the notebook page, which disables
      // editing.
      selected = e.phoneUser;
      if (selected instanceof Recipient.PersonRecipient) {
        notebook.select(0);
        personPanel.setRecordById(((Recipient.PersonRecipient) selected).person.f_id);
      } else if (selected instanceof Recipient.HouseholdRecipient) {
        notebook.select(1);
        householdPanel.setRecordById(((Recipient.HouseholdRecipient) selected).household.f_id);
      } else if (selected instanceof Recipient.GroupRecipient) {
        notebook.select(2);
        groupPanel.setRecordById(((Recipient.GroupRecipient) selected).group.f_id);
      } else {
        selected = null;
        notebook.select(-1);
      }
      editButton.setEnabled(selected != null);
    }

    @MethodAnnotation
    public void edit(SelectionEvent e) {
      // Dispatches on the same three types as phoneUserSelected; with selected null, no branch
      // runs.
      Shell shell = editButton.getShell();
      if (selected instanceof Recipient.PersonRecipient) {
        new PersonEditorBase.PersonEditDialog(shell).showPerson(value, ((Recipient.PersonRecipient) selected).person.f_id);
      } else if (selected instanceof Recipient.HouseholdRecipient) {
        HouseholdEditorBase.editHousehold(shell, value, ((Recipient.HouseholdRecipient) selected).household.f_id);
      } else if (selected instanceof Recipient.GroupRecipient) {
        new RecordPanel.RecordEditDialog<GroupPanel>(shell, "グループ編集", new GroupPanel.GroupEditor())
          .showAndGetId(value, ((Recipient.GroupRecipient) selected).group.f_id);
      }
    }

    @MethodAnnotation
    public void close(SelectionEvent e) {
      // Delegates to the inherited no-argument close.
      close();
    }
  }
}
