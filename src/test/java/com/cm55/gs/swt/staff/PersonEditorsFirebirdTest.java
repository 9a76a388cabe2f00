/*
 * Builds staff, customer and group editor panels on a shell against one session, types values into
 * their nested child panels, calls buildResult and commits. Each test then reloads the records
 * through a second session to check what was stored. A single fresh database is created once for
 * the class and dropped after all tests. Each test closes its writing session and disposes the
 * shell in finally before opening the session that reads back, so the checks see only committed
 * data.
 */
package com.cm55.gs.swt.staff;

import static com.cm55.gs.db.setup.DatabaseCreatorTest.FreshDatabase.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.customer.CustomerEditPanel;
import com.cm55.gs.swt.group.GroupPanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.lock.MailEditPanel;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.lock.PhoneRecordPanel;
import com.cm55.gs.swt.person.PersonEditorBase;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * スタッフ編集と顧客編集（個人一覧の新規・編集）が、個人の名前・携帯・メールを書き込むこと。
 * 画面と同じくパネルを作り、入力してbuildResultし、別のセッションで読み直す。Needs a display (CI runs it under Xvfb).
 */
public class PersonEditorsFirebirdTest {

  private static DatabaseCreatorTest.FreshDatabase fresh;

  @BeforeAll
  static void createDatabase() throws Exception {
    fresh = new DatabaseCreatorTest.FreshDatabase("persons");
  }

  @AfterAll
  static void dropDatabase() {
    fresh.drop();
  }

  /** パネルをシェルに作ってレコードを開き、個人の項目を入力する */
  private static PersonEditorBase.PersonEditor open(Shell shell, Session session, RecordPanel<?> panel, Long id,
      PersonEditorBase.PersonEditor person, String name, String phone, String mail) {
    // The panel must be created, bound to the session and given its record in this order before
    // the person editor's fields can be filled, and setRecordById must succeed. Phone and mail go
    // to whichever direct children of the person editor are phone or mail address editors, and
    // children of other types are left alone.
    panel.createControl(shell);
    panel.bindSession(session, shell);
    assertTrue(panel.setRecordById(id));
    person.nameEdit.setText(name);
    for (BasePanel child : person.getChildren()) {
      if (child instanceof PhoneRecordPanel.Editor) ((PhoneRecordPanel.Editor) child).numberEdit.setText(phone);
      if (child instanceof MailEditPanel.AddressEditPanel) ((MailEditPanel.AddressEditPanel) child).addressEdit.setText(mail);
    }
    return person;
  }

  /**
   * Compares the name, phone and mail as read back from the stored person.
   */
  private static void assertPerson(Person person, String name, String phone, String mail) {
    assertEquals(name, person.psn_name);
    assertEquals(phone, person.getPhoneNumber());
    assertEquals(mail, person.getMailAddress());
  }

  @Test
  void staffAndPersonEditorsSaveThePerson() {
    Shell shell = new Shell(Display.getDefault());
    Session session = fresh.database.getSession();
    Long staffId, customerId;
    try {
      // スタッフ一覧の新規と同じ記録を作り、スタッフ編集で名前等を入れ、アクティブを外す
      Staff staff = staff(session, person(session, ""));
      StaffEditBase.StaffEditPanel staffPanel = new StaffEditBase.StaffEditPanel();
      // staffId is assigned inline so that the id is still available after the try block for the
      // reload.
      open(shell, session, staffPanel, staffId = staff.f_id, (PersonEditorBase.PersonEditor) staffPanel.editPanel,
          "山田　花子", "090-1111-2222", "hanako@example.com");
      staffPanel.activeCheck.setSelection(false);
      // The result of buildResult is closed at once; the stored values are checked only after the
      // commit and the reload.
      staffPanel.buildResult().close();

      // 個人一覧の新規と同じく世帯ごと作った個人を、顧客編集（世帯あり）で名前等を入れる
      Person other = person(session, "");
      CustomerEditPanel.EditorPanel customerPanel = new CustomerEditPanel.EditorPanel(true);
      // Depth-first search for the first PersonEditor in the customer panel's child tree, which is
      // needed because the panel nests it. It returns null when the tree holds none.
      PersonEditorBase.PersonEditor editor = new Object() {
        PersonEditorBase.PersonEditor find(BasePanel p) {
          if (p instanceof PersonEditorBase.PersonEditor) return (PersonEditorBase.PersonEditor) p;
          PersonEditorBase.PersonEditor found = null;
          for (BasePanel c : p.getChildren()) if (found == null) found = find(c);
          return found;
        }
      }.find(customerPanel);
      // The panel is opened with the customer's id, not the person's.
      open(shell, session, customerPanel, customerId = other.getCustomer().f_id, editor,
          "鈴木　次郎", "080-3333-4444", "jiro@example.com");
      // The id from buildResult must be the customer that was opened, so editing did not create
      // another customer.
      assertEquals(customerId, customerPanel.buildResult().id);
      session.commit();
    } finally {
      session.close();
      shell.dispose();
    }

    // A fresh session reads back only what was committed above.
    session = fresh.database.getSession();
    try {
      Staff staff = session.load(staffId);
      assertFalse(staff.stf_active);
      assertPerson(staff.getPerson(), "山田　花子", "090-1111-2222", "hanako@example.com");
      assertPerson(((Customer) session.load(customerId)).getPerson(),
          "鈴木　次郎", "080-3333-4444", "jiro@example.com");
    } finally {
      session.close();
    }
  }

  /** 仕入先・メーカーのグループ情報の編集は、グループの所在の電話とFAXを書き込む */
  @Test
  void groupEditorSavesPhoneAndFax() {
    Shell shell = new Shell(Display.getDefault());
    Session session = fresh.database.getSession();
    Long groupId;
    try {
      GroupPanel.GroupEditor panel = new GroupPanel.GroupEditor();
      panel.createControl(shell);
      panel.bindSession(session, shell);
      // A null id opens a new, unsaved group.
      panel.setRecordById(null);
      panel.nameEdit.setText("山田商事");
      // The first child holds the location's phone editors: its first editor is read back as the
      // phone number and its second as the fax number.
      BasePanel location = panel.getChildren().get(0);
      ((PhoneRecordPanel.Editor) location.getChildren().get(0)).numberEdit.setText("03-1234-5678");
      ((PhoneRecordPanel.Editor) location.getChildren().get(1)).numberEdit.setText("03-1234-5679");
      RecordPanel.RecordResult result = panel.buildResult();
      result.close();
      // The id is taken from the result after closing and used to reload the new group.
      groupId = result.id;
      session.commit();
    } finally {
      session.close();
      shell.dispose();
    }
    session = fresh.database.getSession();
    try {
      Group2 group = session.load(groupId);
      assertEquals("03-1234-5678", group.getPhoneNumber());
      assertEquals("03-1234-5679", group.getFaxNumber());
    } finally {
      session.close();
    }
  }
}
