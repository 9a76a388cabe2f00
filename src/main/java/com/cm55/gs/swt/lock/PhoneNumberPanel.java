/*
 * Grid of phone records and their owners that can be narrowed to a set of phone ids. bindSession
 * builds a Phone RecordQuery that starts with no ids, a DataSet that pairs it with an OwnerColumn,
 * and a two-column table, and routes grid selection to gridSelection. filterByIds and selection
 * handling both rely on those objects, so bindSession has to run first. A selection posts
 * SelectedPhoneUser carrying the owning Recipient, or null when no cell is selected.
 */
package com.cm55.gs.swt.lock;

import com.cm55.gs.db.br.OwnerColumn;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.br.Recipient;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.table.DataSet;
import com.cm55.gs.orm.table.DataSource;
import com.cm55.gs.orm.table.TableData;
import com.cm55.gs.orm.table.ColumnSpec;
import com.cm55.gs.orm.table.column.FieldColumn;
import com.cm55.gs.orm.table.query.RecordQuery;
import com.cm55.gs.swt.list.TableDataGrid;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.util.EventBus2;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PhoneNumberPanel extends EventBus2
{
  private static final Log log = LogFactory.getLog(PhoneNumberPanel.class);

  @FieldMarker
  public TableDataGrid tableDataGrid;

  protected Item2 panelItem
    = new ControllerItem(this, new Bind("tableDataGrid", TableDataGrid.class));

  protected Session session;

  protected RecordQuery phoneQuery;

  protected DataSet dataSet;

  protected OwnerColumn ownerColumn;

  public Item2 getPanelItem()
  {
    return panelItem;
  }

  public void bindSession(Session session)
  {
    this.session = session;
    /* 電話番号ソース */
    phoneQuery = new RecordQuery<Phone>(Phone.class, new Long[0]);

    /* データセット */
    dataSet = new DataSet(session, new DataSource[] { phoneQuery, ownerColumn = new OwnerColumn(phoneQuery) });

    /* テーブルデータ */
    TableData tableData = new TableData(dataSet, new ColumnSpec[] {
                                     new FieldColumn("番号", phoneQuery, "phn_number"),
                                     ownerColumn.new Column("所有者")
    });

    /* グリッドイベント */
    tableDataGrid.addChildListener(GridSelectionEvent.class, this, "gridSelection");

    /* 設定 */
    tableDataGrid.setTableData(tableData);

  }

  @MethodAnnotation
  protected void gridSelection(GridSelectionEvent event)
  {
    Recipient phoneUser = null;
    // A negative row or column means no cell is selected, and a null owner is posted.
    if (event.row >= 0 && event.col >= 0) {
      phoneUser = (Recipient) dataSet.getRow(event.row, 1).getValues(ownerColumn)[0];
    }
    post(new SelectedPhoneUser(phoneUser));
  }

  public void filterByIds(Set<Long> idSet)
  {
    // Replaces the query's id list; an empty set leaves it with no ids.
    phoneQuery.setRecordIds(idSet.toArray(new Long[0]));
  }

  public static class SelectedPhoneUser
  {
    public com.cm55.gs.db.br.Recipient phoneUser;

    protected SelectedPhoneUser(com.cm55.gs.db.br.Recipient phoneUser)
    {
      this.phoneUser = phoneUser;
    }
  }
}
