/*
 * Searches mail users by address and shows the matches. MailSearchPanel puts a text field and a
 * status line above a MailUserPanel: every edit, or Return, runs searchMailAddress, which asks the
 * mail index store for matching ids and filters the user list with them. bindSession must run
 * before any search, because it fills the stores and wires the field to the grid. MailSearchDialog
 * embeds the panel, listens for the list's Selection events to show the chosen person, household
 * or group in a notebook page, and opens the matching editor from its Edit button.
 */
package com.cm55.gs.swt.lock;

import com.cm55.gs.db.br.BrMail;
import com.cm55.gs.db.br.BrMail.BrMailStore;
import com.cm55.gs.db.br.BrMailIndex;
import com.cm55.gs.db.br.BrMailIndex.BrMailIndexStore;
import com.cm55.gs.db.br.MailUser;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.group.GroupPanel;
import com.cm55.gs.swt.household.HouseholdEditorBase;
import com.cm55.gs.swt.person.PersonEditorBase;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Binder;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.ListGroup;
import com.cm55.ui.MarginItem;
import com.cm55.ui.Notebook;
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
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class MailSearchPanel extends EventBus2
{
  private static final Log log = LogFactory.getLog(MailSearchPanel.class);

  @FieldMarker
  public MailAddressText mailAddressText;

  protected com.cm55.ui.Item2 panelItem;

  @FieldMarker
  public Label statusLabel;

  /**
   * session and both stores are set only in bindSession; searchMailAddress uses addressDao, so it
   * must not run before binding.
   */
  protected Session session;

  protected BrMailStore mailDao;
  protected BrMailIndexStore addressDao;

  protected MailUserPanel mailUserPanel;

  /**
   * mailUserPanel is built first because its panel item is part of this panel's layout below.
   */
  public MailSearchPanel() {
    mailUserPanel = new MailUserPanel();
    panelItem = new ControllerItem(this,
      new VerticalAttachments(
        new ItemList(new com.cm55.ui.Item2[] {
          new Bind("mailAddressText", MailAddressText.class),
          new LabelItem("statusLabel", "")
        }),
        mailUserPanel.getPanelItem(),
        null
      )
    );
  }

  public com.cm55.ui.Item2 getPanelItem() {
    return panelItem;
  }

  /**
   * The casts expect the session to hand back the concrete store classes for BrMail and
   * BrMailIndex.
   */
  public void bindSession(Session session) {
    this.session = session;
    mailDao = (BrMailStore) session.getDao(BrMail.class);
    addressDao = (BrMailIndexStore) session.getDao(BrMailIndex.class);
    mailUserPanel.bindSession(session);
    // After binding, the field is tied to the user grid and takes focus so typing can start at
    // once.
    mailAddressText.setScrollTarget(mailUserPanel.tableDataGrid);
    mailAddressText.setFocus();
  }

  /**
   * The text argument is not used; searchMailAddress reads the field again. The old status is
   * cleared first so a stale count never shows beside new input.
   */
  private void onTextModified(String text) {
    if (log.isTraceEnabled()) log.trace("textModified");
    statusLabel.setText("");
    searchMailAddress();
  }

  /**
   * メールアドレスで検索
   */
  public void searchMailAddress() {
    String text = mailAddressText.getText();
    if (log.isTraceEnabled()) log.trace("searching:"+text);
    /* 4文字以上で */
    if (text.length() < 4) {
      statusLabel.setText("4文字以上の入力で検索します");
      // Example: "abc" has 3 characters, so the hint is shown and the list gets an empty id set;
      // "abcd" goes on to the search.
      mailUserPanel.filterByIds(new HashSet<Long>());
      return;
    }

    /* レコード検索 */
    WaitCursor waitCursor = new WaitCursor(mailAddressText.getControl());
    try {
      Set<Long> idSet = addressDao.searchMailIds(text);
      if (idSet.size() == 0) statusLabel.setText("見つかりません");
      else statusLabel.setText(idSet.size() + " 件みつかりました");
      mailUserPanel.filterByIds(idSet);
    } finally {
      waitCursor.dispose();
    }
  }

  /**
   * An inner, non-static class, so it can call back into the enclosing panel's search.
   */
  public class MailAddressText extends AddressTextField
  {
    public MailAddressText()
    {
      // With notifyModify false, edits are not reported through notifyModified; the search reacts
      // through modifyText instead.
      notifyModify = false;
    }

    @Override
    public Control createControl(Composite parent)
    {
      Control result = super.createControl(parent);
      result.addTraverseListener(new TraverseListener()
      {
        @Override
        public void keyTraversed(TraverseEvent e)
        {
          // Only Return triggers a search here, which lets the user rerun it without changing the
          // text; other traversals are left alone.
          if (e.detail != SWT.TRAVERSE_RETURN)
            return;
          searchMailAddress();
        }

      });

      return result;
    }

    @Override
    protected void modifyText(ModifyEvent e) {
      MailSearchPanel.this.onTextModified(this.getText());
    }
  }

  /**
   * メールアドレス検索ダイアログ
   */
  public static class MailSearchDialog extends SizedDialog
  {
    /**
     * Created in the field initializer, so mailUserPanel exists when the constructor adds its
     * listener.
     */
    protected MailSearchPanel addressPanel = new MailSearchPanel();

    @FieldMarker
    public Notebook notebook;

    protected PersonEditorBase personPanel;

    protected HouseholdEditorBase householdPanel;

    protected GroupPanel groupPanel;

    @FieldMarker
    public Button editButton;

    protected MailUser selectedItem;

    public MailSearchDialog(Control parentControl)
    {
      super(parentControl, "メールアドレス検索", ModalType.PRIMARY_MODAL, true);

      // Selection events from the user list are delivered to mailUserSelected by method name.
      addressPanel.mailUserPanel.addListener(MailUserPanel.Selection.class, this, "mailUserSelected");

      // パネル３種
      personPanel = new PersonEditorBase.PersonViewer();
      householdPanel = new HouseholdEditorBase.HouseholdViewer(true);
      groupPanel = new GroupPanel.GroupViewer();

      com.cm55.ui.Item2 controlItems = new VerticalAttachments(null, null,
        new ItemList(new com.cm55.ui.Item2[] {
          new UDButton("editButton", "編集(&E)", "edit"),
          new UDButton(null, "閉じる(&C)", "close")
        }));

      // Pages are in the order person, household, group; mailUserSelected and edit select indexes
      // 0, 1 and 2 to match.
      com.cm55.ui.Item2 notebookItem = new ListGroup("notebook", new com.cm55.ui.Item2[] { personPanel.getPanelItem(),
        householdPanel.getPanelItem(), groupPanel.getPanelItem() });

      Binder binder = new Binder();

      binder.bind(content, this,
        new MarginItem(
          new BorderAttachments(null, null,
            new VerticalAttachments(
              null,
              addressPanel.getPanelItem(),
              new TextItem(null, "内容表示", notebookItem)
            ),
            controlItems,
            null
          )
        ));
    }

    /**
     * Every viewer is bound to the same session and the dialog's shell, and Edit stays disabled
     * until a user is chosen.
     */
    public void bindSession(Session session)
    {
      addressPanel.bindSession(session);
      personPanel.bindSession(session, getShell());
      householdPanel.bindSession(session, getShell());
      groupPanel.bindSession(session, getShell());
      editButton.setEnabled(false);

      // apply
      applyValue(session);
    }

    /**
     * A null item shows no page (-1) and disables Edit; otherwise the item's type picks the page
     * and that viewer loads the record by id. Any other item type fails the assertion.
     */
    @MethodAnnotation
    public void mailUserSelected(MailUserPanel.Selection e)
    {
      selectedItem = e.item;

      if (selectedItem == null) {
        notebook.select(-1);
        editButton.setEnabled(false);
      } else {
        if (selectedItem instanceof MailUser.PersonItem) {
          notebook.select(0);
          MailUser.PersonItem personal = (MailUser.PersonItem) selectedItem;
          personPanel.setRecordById(personal.person.f_id);
        } else if (selectedItem instanceof MailUser.HouseholdItem) {
          notebook.select(1);
          MailUser.HouseholdItem household = (MailUser.HouseholdItem) selectedItem;
          householdPanel.setRecordById(household.household.f_id);
        } else if (selectedItem instanceof MailUser.GroupItem) {
          notebook.select(2);
          MailUser.GroupItem group = (MailUser.GroupItem) selectedItem;
          groupPanel.setRecordById(group.group.f_id);
        } else
          assert false;

        editButton.setEnabled(true);
      }
    }

    /**
     * Opens the editor that matches the selected item's type, passing the dialog's value and the
     * record id; does nothing when nothing is selected.
     */
    @MethodAnnotation
    public void edit(SelectionEvent e)
    {
      Shell shell = editButton.getShell();
      if (selectedItem == null)
        return;
      if (selectedItem instanceof MailUser.PersonItem) {
        MailUser.PersonItem personal = (MailUser.PersonItem) selectedItem;
        new PersonEditorBase.PersonEditDialog(shell).showPerson(value, personal.person.f_id);
      } else if (selectedItem instanceof MailUser.HouseholdItem) {
        MailUser.HouseholdItem household = (MailUser.HouseholdItem) selectedItem;
        HouseholdEditorBase.editHousehold(shell, value, household.household.f_id);
      } else if (selectedItem instanceof MailUser.GroupItem) {
        notebook.select(2);
        MailUser.GroupItem group = (MailUser.GroupItem) selectedItem;
        new RecordPanel.RecordEditDialog<GroupPanel>(shell, "グループ編集", new GroupPanel.GroupEditor()).showAndGetId(value, group.group.f_id);
      } else
        assert false;
    }

    @MethodAnnotation
    public void close(SelectionEvent e)
    {
      close();
    }

  }
}
