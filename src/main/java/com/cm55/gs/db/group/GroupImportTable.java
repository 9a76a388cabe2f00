/*
 * Imports group rows from a loaded table into the database. checkTemplate reports whether a
 * template with a Name column is set, and the later steps read template without a null check.
 * checkDuplicates stores on each row the IDs of existing records that NameSearcher finds for its
 * name, and first runs a code duplicate check when a customer code column is present.
 * prepareYomiConversion hands the names to a converter and writes the returned readings into the
 * Yomi column. importRow writes one row as a Location with optional Phone, fax and BrMail records,
 * plus a Group2 inserted with the customer code.
 */
package com.cm55.gs.db.group;

import com.cm55.gs.bl.search.NameSearcher;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.br.BrMail;
import com.cm55.gs.db.customer.CustomerColumnFunc;
import com.cm55.gs.db.imp.ImportModel;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupImportTable extends ImportModel<GroupImportTable.GroupImportRow> {

  /**
   * コンストラクタ。
   */
  public GroupImportTable() {
    extraColumnCount = 1;
  }

  private static final Logger logger = LogFactory2.getLogger(GroupImportTable.class);

  /** エラーを得る */
  @Override
  public String checkTemplate() {
    // Returns null when the template is usable, otherwise a message to show. Name is the only
    // required column because duplicate checking and yomi conversion both work from it.
    if (template == null) {
      return "読込設定がありません";
    }
    if (!template.hasFunc(GroupColumnFunc.Name.class)) {
      return "少なくとも名前を指定してください";
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void checkDuplicates(ProgressTracker progRoot) {
    // A local tracker lets callers pass null without every later createChild call needing a check.
    if (progRoot == null) {
      progRoot = new ProgressTracker();
    }

    // 顧客と紐付ける場合には、子処理を行う
    ProgressTracker progArray = progRoot.createChild(null, 2);
    if (template.hasFunc(CustomerColumnFunc.Code.class)) {
      super.checkCodeDuplicates(progArray.createChild(null, 1));
    } else {
      // 紐付けない場合は進捗を進めるだけ
      progArray.inc();
    }

    NameSearcher searcher = new NameSearcher(session);
    // There is one child step per row, so a row skipped for lacking a name must call inc() itself
    // to keep the count whole.
    ProgressTracker progCounter = progArray.createChild(null, rows.length);

    for (GroupImportRow row : rows) {
      String name = row.getString(GroupColumnFunc.Name.class);
      if (name == null) {
        progCounter.inc();
        // An empty array, rather than a search, records that a row without a name matched nothing.
        row.setMatchedIds(new Long[0]);
        continue;
      }

      // 検索処理
      searcher.search(progCounter.createChild(null, 1), name);
      if (logger.isTraceEnabled()) {
        logger.trace(" " + name);
      }
      // 取得したIDをセットしておく
      row.setMatchedIds(searcher.getResultIds().toArray(new Long[0]));
    }
    progRoot.done();

  }

  /** よみ付けの準備をする */
  @Override
  public ImportResult prepareYomiConversion() {

    final List<String> warningList = new ArrayList<>();

    // Conversion needs both columns, Name as the source and Yomi as the destination; otherwise the
    // error result at the end is returned.
    if (template.hasFunc(GroupColumnFunc.Name.class) && template.hasFunc(GroupColumnFunc.Yomi.class)) {

      // 名前列の存在する行だけを対象とし、値を配列に保持
      final List<String> dataList = new ArrayList<>();

      // 配列の要素番号から行番号(rowsへのインデックス)へのマッピングテーブル
      final Map<Integer, Integer> convIndexToRow = new HashMap<>();
      // Rows without a name are skipped, so list indices can fall behind row numbers. For example,
      // if row 1 has no name, rows 0 and 2 become entries 0 and 1, and convIndexToRow holds 0→0
      // and 1→2.
      int row = 0;
      for (GroupImportRow r : rows) {
        String name = r.getString(GroupColumnFunc.Name.class);
        if (name != null) {
          int arrayIndex = dataList.size();
          convIndexToRow.put(arrayIndex, row);
          dataList.add(name);
        }
        row++;
      }

      // With no names at all, an error result is returned instead of an empty conversion.
      if (dataList.size() == 0) {
        return new ImportResult() {

          @Override
          public String getError() {
            return "ふりがなをつけるべきものがありません";
          }

        };
      }

      // Existing readings will be overwritten, so a warning asks the user to confirm.
      if (hasData(GroupColumnFunc.Yomi.class)) {
        warningList.add("「よみ」列にデータがありますが、無視してよいのですね？");
      }

      return new ImportResult() {

        @Override
        public String[] getWarningMessages() {
          return warningList.toArray(new String[0]);
        }

        @Override
        public String[] getConvertSources() {
          return dataList.toArray(new String[0]);
        }

        @Override
        public void setConvertResults(String[] result) {
          // Results must come back in the same count and order as getConvertSources, and the
          // assert only runs when assertions are enabled. Result i goes to the row that
          // convIndexToRow maps i to, so in the example above result 1 lands in row 2.
          assert result.length == dataList.size();
          for (int i = 0; i < result.length; i++) {
            Integer row = convIndexToRow.get(i);
            if (logger.isTraceEnabled()) {
              logger.trace("result " + i + " = " + result[i] + ", row " + row);
            }
            getRow(row).setValue(GroupColumnFunc.Yomi.class, result[i]);
          }
        }

      };
    }
    return new ImportResult() {

      @Override
      public String getError() {
        return "「名前」あるいは「よみ」列が指定されていません";
      }

    };
  }

  @Override
  protected void importRow(GroupImportRow row) {
    Group2.GroupStore groupStore = session.getStore(Group2.class);
    Household.HouseholdStore hhStore = session.getStore(Household.class);

    Location.LocationStore locStore = session.getStore(Location.class);
    BrMail.BrMailStore mailStore = session.getStore(BrMail.class);
    Phone.PhoneStore phoneStore = session.getStore(Phone.class);

    Integer code = row.getInteger(CustomerColumnFunc.Code.class);

    String name = row.getString(GroupColumnFunc.Name.class);
    String yomi = row.getString(GroupColumnFunc.Yomi.class);

    String zipCode = row.getString(GroupColumnFunc.ZipCode.class);
    String address1 = row.getString(GroupColumnFunc.Address1.class);
    String address2 = row.getString(GroupColumnFunc.Address2.class);

    String phoneNumber = row.getString(GroupColumnFunc.Phone.class);
    String faxNumber = row.getString(GroupColumnFunc.Fax.class);
    String mailAddress = row.getString(GroupColumnFunc.Mail.class);
    String url = row.getString(GroupColumnFunc.URL.class);

    // The Location is written even when every address and contact column is empty, so every
    // imported group gets a location ID.
    Location loc = locStore.newRecord();

    if (zipCode != null)
      loc.loc_zip_code = zipCode;
    if (address1 != null)
      loc.loc_address1 = address1;
    if (address2 != null)
      loc.loc_address2 = address2;

    if (phoneNumber != null) {
      Phone phone = phoneStore.newRecord();
      phone.phn_number = phoneNumber;
      // The phone is written first so that its f_id can be copied into the location; fax and mail
      // below follow the same order.
      phone.write(null);
      loc.loc_phone_id = phone.f_id;
    }

    if (faxNumber != null) {

      Phone fax = phoneStore.newRecord();
      fax.phn_number = faxNumber;
      fax.write(null);
      loc.loc_fax_id = fax.f_id;
    }

    if (mailAddress != null) {
      BrMail mail = mailStore.newRecord();
      mail.mal_address = mailAddress;
      mail.write(null);
      loc.loc_mail_id = mail.f_id;
    }

    if (url != null)
      loc.loc_url = url;

    // Written after the phone, fax and mail IDs are set on it, and before the group reads its
    // f_id.
    loc.write(null);

    Group2 group = groupStore.newRecord();
    if (name != null)
      group.grp_name = name;
    if (yomi != null)
      group.setYomi(yomi);

    group.grp_location_id = loc.f_id;
    // All group fields, including the location ID, must be set before this call, because the store
    // inserts the record together with this table and the customer code.
    groupStore.insertWithCustomer(this, group, code);
  }

  /** 行の配列を作成する */
  @Override
  protected GroupImportRow[] newRowArray(int count) {
    return new GroupImportRow[count];
  }

  /** 行を作成する */
  @Override
  protected GroupImportRow newRow(int count) {
    return new GroupImportRow(this, count);
  }

  /** 行。紐付くIDを含む */
  public class GroupImportRow extends ImportModel.ImportRow<GroupImportTable> {

    /**
     * コンストラクタ。
     */
    private GroupImportRow(GroupImportTable p, int count) {
      super(p, count);
    }

    /** 紐付いたグループIDを設定する */
    private void setMatchedIds(Long[] ids) {
      // Stored in the inherited duplicateIds field; checkDuplicates sets it for every row, with an
      // empty array when the row has no name.
      duplicateIds = ids;
    }


  }



}
