/*
 * Shows mail addresses and their users in one grid and turns row selection into a Selection event
 * posted on this bus. bindSession needs the tableDataGrid field already filled from panelItem,
 * since it attaches the listener and the table data to that grid. It builds a mail table, a user
 * cache derived from it and a DataList over both; filterByIds then chooses which addresses are
 * shown and reloads the list.
 */
package com.cm55.gs.swt.lock;

import com.cm55.gs.db.br.BrMail;
import com.cm55.gs.db.br.MailUser;
import com.cm55.gs.db.br.MailUserListCache;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.list.DataCache;
import com.cm55.gs.orm.list.DataList;
import com.cm55.gs.orm.list.ListFormer;
import com.cm55.gs.orm.list.ListTable;
import com.cm55.gs.orm.table.TableColumn;
import com.cm55.gs.orm.table.TableData;
import com.cm55.gs.orm.table.column.FieldColumn;
import com.cm55.gs.swt.list.TableDataGrid;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.util.EventBus2;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.Set;

/**
 * Grid of mail addresses with their users (person, household or group). Selecting a row posts
 * {@link Selection}.
 */
public class MailUserPanel extends EventBus2 {

  @FieldMarker
  public TableDataGrid tableDataGrid;

  protected com.cm55.ui.Item2 panelItem = new ControllerItem(this, new Bind("tableDataGrid", TableDataGrid.class));

  protected Session session;

  /** メールアドレスの表 */
  protected ListTable<BrMail> mailTable;

  /** メールアドレスの利用者 */
  protected MailUserListCache userCache;

  protected DataList dataList;

  public com.cm55.ui.Item2 getPanelItem() {
    return panelItem;
  }

  public void bindSession(Session session) {
    this.session = session;

    mailTable = new ListTable<BrMail>(BrMail.class);
    // The override writes an empty user array when the mail data is null or empty, instead of
    // running the normal build.
    userCache = new MailUserListCache(mailTable) {
      @Override
      protected void buildData(DataCache dataCache) {
        // メールアドレスが無ければ利用者も無い
        Object[] mails = dataCache.getData((ListFormer) originTable);
        if (mails == null || mails.length == 0) {
          dataCache.putData(this, new MailUser[0]);
          return;
        }
        super.buildData(dataCache);
      }
    };
    // The user cache is built from the mail table's data, so it is listed after the mail table.
    dataList = new DataList(session, new ListFormer[] { mailTable, userCache });

    TableData tableData = new TableData(dataList, new TableColumn[] {
      new FieldColumn("メールアドレス", mailTable, "mal_address"),
      userCache.new MailUserColumn("利用者")
    });

    // The listener is registered by method name, so gridSelection must keep that name and its
    // event parameter.
    tableDataGrid.addChildListener(GridSelectionEvent.class, this, "gridSelection");
    tableDataGrid.setTableData(tableData);
  }

  @MethodAnnotation
  protected void gridSelection(GridSelectionEvent event) {
    MailUser item = null;
    // A negative row or column means no cell, and then a null item is posted.
    if (event.row >= 0 && event.col >= 0) {
      // Takes the first value the user cache holds for the selected row.
      item = (MailUser) dataList.getRow(event.row, 1).getValues(userCache)[0];
    }
    post(new Selection(item));
  }

  /** 表示するメールアドレスのIDを指定し直す。空ならば何も表示しない */
  public void filterByIds(Set<Long> idSet) {
    // The ids are copied into an array and the list is reloaded at once, so the grid follows each
    // call; a null set throws.
    mailTable.setIds(idSet.toArray(new Long[0]));
    dataList.load();
  }

  /** 利用者が選択された。選択が無ければitemはnull */
  public static class Selection {
    public final MailUser item;

    protected Selection(MailUser item) {
      this.item = item;
    }
  }
}
