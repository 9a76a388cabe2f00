/*
 * Grid showing the names and readings for a set of person ids. initialize must be called first: it
 * builds a one-table RecordSource over an initially empty id array, attaches two text columns and
 * fetches the person store. setSelectedIds replaces the id array. getSelectedPerson maps the
 * selected row back through the same array to a record.
 */
package com.cm55.gs.swt.person;

import com.cm55.gs.db.br.Person;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.table.ColumnModel;
import com.cm55.gs.orm.table.TableColumn;
import com.cm55.gs.orm.table.IdTable;
import com.cm55.gs.orm.table.RecordSource;
import com.cm55.gs.orm.table.TableModel;
import com.cm55.gs.orm.table.TableRef;
import com.cm55.gs.swt.list.TableDataGrid;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.Set;

public class PersonTable extends TableDataGrid {
  
  static private final Logger log = LogFactory2.getLogger(PersonTable.class);

  private Person.PersonStore personStore;
  private IdTable.ByArray personModel;
  private RecordSource dataModel;
  private TableModel tableModel;

  public void initialize(Session session) {
    
    // The IdTable is kept in personModel so the later methods can change and read its ids.
    dataModel = new RecordSource(session, new TableRef[] {
        personModel = new IdTable.ByArray(Person.class, new Long[0])
    });
    
    tableModel = new TableModel(dataModel, new TableColumn[] {
        new ColumnModel.TextColumn("名前", personModel, "psn_name"),
        new ColumnModel.TextColumn("よみ", personModel, "psn_yomi"),
    });
    
    setTableData(tableModel);
    
    personStore = (Person.PersonStore)session.getStore(Person.class);
    
    
  }
  
  /** 個人IDを設定します。 */
  public void setSelectedIds(Set<Long> ids) {
    // A null set is treated as empty, leaving the grid with no rows.
    if (ids == null) {
      personModel.setIds(new Long[0]);
      return;
    }
    // Rows follow the set's iteration order, so a HashSet gives no name ordering.
    Long[] idArray = ids.toArray(new Long[0]);
    personModel.setIds(idArray);
  }

  /** 選択された個人を返します。選択されていないときnull。 */
  public Person getSelectedPerson() {
    int row = getSelectedRow();
    if (row < 0) return null;
    // The row indexes the id array directly, so grid rows match the array order set by
    // setSelectedIds.
    Long id = personModel.getIds()[row];
    return personStore.findRecord(id);
  }
  
  
}
