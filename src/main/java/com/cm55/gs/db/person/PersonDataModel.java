/*
 * Imports rows of people into the database. checkTemplate requires a name column. checkDuplicates
 * looks up existing people by the main name and by every joint name, and stores the matching ids
 * on each row. prepareYomiConversion collects the names into one flat list, together with a map
 * from list position back to (yomi column, row), so the converted readings can be written into the
 * right cells. importRow then creates a location with optional phone and fax, a household, the
 * primary person linked to a customer code, and one ordered person per joint name.
 */
package com.cm55.gs.db.person;

import com.cm55.gs.bl.search.PersonSearcher;
import com.cm55.gs.db.br.BrMail;
import com.cm55.gs.db.br.BrMail.BrMailStore;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Household.HouseholdStore;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Location.LocationStore;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.br.Person.PersonStore;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.br.Phone.PhoneStore;
import com.cm55.gs.db.customer.CustomerColumnFunc;
import com.cm55.gs.db.imp.ColumnFunc;
import com.cm55.gs.db.imp.ImportModel;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.Pair;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 住民インポートデータモデル
 *
 */
public class PersonDataModel extends ImportModel<PersonDataModel.PersonRow> {

  public PersonDataModel() {
    // The extra column count is one more than the number of joint-name columns; with three joint
    // names it would be 4.
    extraColumnCount = 1 + PersonColumnFunc.jointNameFuncs.length;
  }

  @Override
  public String checkTemplate() {
    // Returns null when the template is usable, otherwise a message for the user.
    if (template == null) {
      return "読込設定がありません";
    }
    if (!template.hasFunc(PersonColumnFunc.Name.class)) {
      return "少なくとも名前を指定してください";
    }
    return null;
  }

  @Override
  public void checkDuplicates(ProgressTracker childTracker) {
    // A null tracker is replaced so that the progress calls below need no null checks.
    if (childTracker == null) {
      childTracker = new ProgressTracker();
    }

    // There are two steps: the code check and the name check. When there is no code column, inc()
    // still counts the first step so the total of 2 is reached.
    ProgressTracker t = childTracker.createChild(null, 2);

    /* 顧客コードに対する重複チェック */
    if (template.hasFunc(CustomerColumnFunc.Code.class)) {
      super.checkCodeDuplicates(t.createChild(null, 1));
    } else {
      t.inc();
    }

    // One searcher is reused for every name, so getFoundIds must be read right after each search,
    // before the next search replaces its results.
    PersonSearcher nameSearcher = new PersonSearcher(session);

    /* 名前に対する重複チェック */
    ProgressTracker t2 = t.createChild(null, rows.length);

    for (PersonRow r: rows) {
      t2.inc();

      // The set merges ids, so a person found by both the main name and a joint name is listed
      // only once.
      Set<Long> duplicateSet = new HashSet<>();

      /* 主名前 */
      String name = r.getString(PersonColumnFunc.Name.class);
      if (name != null) {
        nameSearcher.search(null, name);
        duplicateSet.addAll(nameSearcher.getFoundIds());
      }

      /* 世帯名前 */
      for (int i = 0; i < PersonColumnFunc.jointNameFuncs.length; i++) {
        name = r.getString(PersonColumnFunc.jointNameFuncs[i]);
        if (name != null) {
          nameSearcher.search(null, name);
          duplicateSet.addAll(nameSearcher.getFoundIds());
        }
      }

      // Every row gets an array, which is empty when nothing matched.
      r.setDuplicateIds(duplicateSet.toArray(new Long[0]));
    }

    childTracker.done();
  }

  private static final Logger log = LogFactory2.getLogger(PersonDataModel.class);;

  /**
   * 名前列からよみを求めるための変換要求を作る。
   */
  @Override
  public ImportResult prepareYomiConversion() {
    final ImportTemplate template = getTemplate();

    final List<String> warningList = new ArrayList<>();

    /* 名前と読み列は必須とする */
    if (!template.hasFunc(PersonColumnFunc.Name.class) ||
        !template.hasFunc(PersonColumnFunc.Yomi.class)) {
      // An ImportResult that overrides only getError marks the request as failed.
      return new ImportResult() {
        @Override
        public String getError() {
          return "「名前」あるいは「よみ」列が指定されていません";
        }
      };
    }
    /* 世帯名は名前があれば読みも必要とする */
    for (int i = 0; i < PersonColumnFunc.jointNameFuncs.length; i++) {
      // A joint name without a name column is ignored. One with a name column but no yomi column
      // only adds a warning, and its names are then left out of the conversion at the check below.
      if (!template.hasFunc(PersonColumnFunc.jointNameFuncs[i])) {
        continue;
      }
      if (!template.hasFunc(PersonColumnFunc.jointYomiFuncs[i])) {
        warningList.add(ColumnFunc.getNameOf(PersonColumnFunc.jointNameFuncs[i]) + "に対するよみ列がありません。");
      }
    }

    /* よみを求める名前のリスト */
    final List<String> dataList = new ArrayList<>();
    /* 変換後のインデックスと、読み列があるとき、どの名前列に対応しているかを表す。 */
    final Map<Integer, Pair<Class<? extends ColumnFunc>, Integer>> convIndexToRow = new HashMap<>();

    // row is advanced for every row, including rows without a name, so it stays equal to the index
    // getRow expects.
    int row = 0;
    for (PersonRow r: rows) {

      /* 主よみ */
      String name = r.getString(PersonColumnFunc.Name.class);
      if (name != null) {
        // The key is dataList.size() before the add, which is the index the name is about to get.
        // For example, row 0 with a main name and a first joint name gives 0→(Yomi,0) and
        // 1→(jointYomiFuncs[0],0), and row 1 with a main name only gives 2→(Yomi,1).
        convIndexToRow.put(dataList.size(), new Pair<>(PersonColumnFunc.Yomi.class, row));
        dataList.add(name);
      }

      /* 世帯よみ */
      for (int i = 0; i < PersonColumnFunc.jointNameFuncs.length; i++) {
        if (!template.hasFunc(PersonColumnFunc.jointNameFuncs[i]) ||
            !template.hasFunc(PersonColumnFunc.jointYomiFuncs[i])) {
          continue;
        }

        name = r.getString(PersonColumnFunc.jointNameFuncs[i]);
        if (name != null) {
          convIndexToRow.put(dataList.size(), new Pair<>(PersonColumnFunc.jointYomiFuncs[i], row));
          dataList.add(name);
        }
      }
      row++;
    }

    // If no row has any name, there is nothing to convert and an error is returned.
    if (dataList.size() == 0) {
      return new ImportResult() {
        @Override
        public String getError() {
          return "ふりがなをつけるべきものがありません。";
        }
      };
    }

    // Any existing yomi values will be overwritten by the conversion results.
    if (hasData(PersonColumnFunc.Yomi.class)) {
      warningList.add("「よみ」列にデータがありますが無視されます。");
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
        // Result i belongs to dataList entry i. The assert only runs when assertions are enabled.
        assert(result.length == dataList.size());
        for (int i = 0; i < result.length; i++) {
          Pair<Class<? extends ColumnFunc>, Integer> xx = convIndexToRow.get(i);
          if (log.isTraceEnabled()) {
            log.trace("result " + i + " = " + result[i] + ", row " + xx);
          }
          // Writes the reading into the yomi column named in the pair, on the row it came from.
          getRow(xx.second).setValue(xx.first, result[i]);
        }
      }
    };
  }

  /**
   * 個人、世帯などを生成する。
   */
  @Override
  protected void importRow(PersonRow row) {
    /* 名前がないものはスキップ */
    String name = row.getString(PersonColumnFunc.Name.class);
    // A row without a main name creates no records at all, including its joint names.
    if (name == null) return;

    PersonStore personStore = session.getStore(Person.class);
    HouseholdStore householdStore = session.getStore(Household.class);
    LocationStore locationStore = session.getStore(Location.class);
    BrMailStore mailStore = session.getStore(BrMail.class);
    PhoneStore phoneStore = session.getStore(Phone.class);

    /* 各カラムを読み込む */
    Integer cstCode = row.getInteger(CustomerColumnFunc.Code.class);
    String yomi = row.getString(PersonColumnFunc.Yomi.class);
    String zipCode = row.getString(PersonColumnFunc.ZipCode.class);
    String address1 = row.getString(PersonColumnFunc.Address1.class);
    String address2 = row.getString(PersonColumnFunc.Address2.class);
    String phone1 = row.getString(PersonColumnFunc.HouseholdPhone.class);
    String fax1 = row.getString(PersonColumnFunc.HouseholdFax.class);
    String phone2 = row.getString(PersonColumnFunc.PersonPhone.class);
    String mail = row.getString(PersonColumnFunc.PersonMail.class);

    /* 世帯が所在する場所を登録する */
    Location location = locationStore.newRecord();
    if (zipCode != null) location.loc_zip_code = zipCode;
    if (address1 != null) location.loc_address1 = address1;
    if (address2 != null) location.loc_address2 = address2;

    if (phone1 != null) {
      Phone phone = phoneStore.newRecord();
      phone.phn_number = phone1;
      // Each phone is written before it is linked, so that its f_id exists to store on the
      // location.
      phone.write(null);
      location.loc_phone_id = phone.f_id;
    }

    if (fax1 != null) {
      Phone fax = phoneStore.newRecord();
      fax.phn_number = fax1;
      fax.write(null);
      location.loc_fax_id = fax.f_id;
    }
    // The location is written only after the phone and fax ids are set, so the write includes
    // them.
    location.write(null);

    /* 世帯を登録する */
    Household household = householdStore.newRecord();
    // Uses the location id assigned by the write above. The household is written before any
    // person, because every person needs its f_id.
    household.hsh_location_id = location.f_id;
    household.write(null);

    /* 主名前を永続化する */
    Person primary = personStore.newRecord();
    primary.psn_household_id = household.f_id;
    if (name != null) primary.psn_name = name;
    if (yomi != null) primary.setYomi(yomi);

    if (phone2 != null) {
      Phone phone = phoneStore.newRecord();
      phone.phn_number = phone2;
      phone.write(null);
      primary.psn_phone_id = phone.f_id;
    }

    if (mail != null) {
      BrMail m = mailStore.newRecord();
      m.mal_address = mail;
      m.write(null);
      primary.psn_mail_id = m.f_id;
    }
    // The primary person is saved with the customer code, which may be null when the column is
    // absent or empty.
    personStore.saveWithCustomer(this, primary, cstCode);

    /* 世帯名前を列挙する */
    int ord = 1;
    for (int i = 0; i < PersonColumnFunc.jointNameFuncs.length; i++) {
      name = row.getString(PersonColumnFunc.jointNameFuncs[i]);
      if (name == null) continue;

      Person secondary = personStore.newRecord();
      secondary.psn_name = name;
      String jointYomi = row.getString(PersonColumnFunc.jointYomiFuncs[i]);
      if (jointYomi != null) secondary.setYomi(jointYomi);
      secondary.psn_order = (short)(ord++);
      secondary.psn_household_id = household.f_id;
      secondary.write(null);
    }
  }

  @Override
  protected PersonRow[] newRowArray(int size) {
    return new PersonRow[size];
  }

  @Override
  protected PersonRow newRow(int size) {
    return new PersonRow(this, size);
  }

  /**
   * setDuplicateIds is private, so only the enclosing model can set a row's duplicate ids.
   */
  public class PersonRow extends ImportRow<PersonDataModel> {

    private PersonRow(PersonDataModel dataModel, int cellCount) {
      super(dataModel, cellCount);
    }

    private void setDuplicateIds(Long[] duplicateIds) {
      this.duplicateIds = duplicateIds;
    }

  }
}
