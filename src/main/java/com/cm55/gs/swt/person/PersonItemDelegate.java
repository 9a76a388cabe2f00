/*
 * Supplies the person rows of a table view. It adds two columns for name and reading, fills each
 * cell by looking up the Person whose id is on the row's tree item, and puts a person icon in the
 * first column. It also builds the row's action group, whose edit action opens PersonEditDialog
 * for the row's person and then refreshes that row.
 */
package com.cm55.gs.swt.person;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.tree.ActionGroup;
import com.cm55.gs.swt.lock.tree.delegate.ObjectItemDelegate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class PersonItemDelegate extends ObjectItemDelegate {
  static private final Log log = LogFactory.getLog(PersonItemDelegate.class);
  
  public PersonItemDelegate() {
    if(log.isTraceEnabled()) log.trace("PersonItemDelegate created");
  }
  
  /** 表にカラムを追加する */
  @Override
  public void createTableColumns(Table table) {
    if(log.isTraceEnabled()) log.trace("createTableColumns");
    TableColumn nameColumn = new TableColumn(table, SWT.LEFT);
    nameColumn.setText("個人名");
    nameColumn.setWidth(200);
    TableColumn yomiColumn = new TableColumn(table, SWT.LEFT);
    yomiColumn.setText("個人名よみ");
    yomiColumn.setWidth(200);
  }

  /** セルの文字列を返す */
  @Override
  public String getColumnText(int row, int column, boolean duplicated) {
    
    // Each call fetches the Person from the panel's record store by the id on the row's item;
    // columns other than 0 and 1 get an empty string.
    ClassTree.Item nodeItem = items[row];
    RecordStore targetStore = panel.getRecordStore();
    Person p = (Person)targetStore.findRecord(nodeItem.id);
    
    switch(column) {
      case 0:
        return p.psn_name;
      case 1:
        return p.psn_yomi;
    }
    return "";
  }

  /**
   * 先頭カラムにアイコンを付加する
   */
  @Override
  public Image getColumnImage(int row, int column, boolean duplicated) {
    if(column != 0) return null;
    // Only column 0 gets an icon; the red variant marks rows flagged as duplicated.
    if(duplicated) return Icons.personRedIcon;
    return Icons.personIcon;
  }

  @Override
  public ActionGroup getActionGroup() {
    Object[] list;
    // Non-editable panels get only the edit action, without the separator and object menu.
    if(panel.isEditable()) list = new Object[] {new EditAction(), new Separator(), new ObjectMenuAction()};
    else list = new Object[] {new EditAction()};
    ActionGroup g = new ActionGroup(list);
    return g;
  }
  
  /**
   * データの編集を行う。
   */
  public class EditAction extends ObjectItemDelegate.ObjectAction<Person> {

    @Override
    protected String getLabel(Person person) {
      // A null person gives the plain edit label.
      if(person == null) return "編集";
      return new StringBuilder("編集 ： ").append(target.psn_name).toString();
    }

    /**
     * ダイアログを開いて編集し、ツリービューにも反映させる。
     */
    public void run() {
      // Does nothing without a target; once showPerson returns, the row at rowIndex is refreshed
      // so the edits appear.
      if(target == null) return;
      new PersonEditorBase.PersonEditDialog(panel.getTable()).showPerson(panel.getSession(), target.f_id);
      panel.refresh(rowIndex);
    }
  }
}
