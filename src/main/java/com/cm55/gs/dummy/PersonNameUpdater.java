/*
 * Replaces every person's name and reading in two progress steps. First it reads all br_person
 * rows and collects the distinct family and given halves of the names that split. It then writes
 * each person a random family half joined to a random given half, or a company name from the
 * generator when the name does not split. Second, it rebuilds the search index for Person and
 * commits. A name and its reading stay matched because each half is taken as a whole NameYomi.
 */
package com.cm55.gs.dummy;

import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.br.SearchIndexHolder;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.Pair;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 個人名を、既存の姓と名を無作為に組み合わせた名前に変更する。姓と名に分けられない名前は会社名にする。
 * その後、個人名の検索インデックスを作り直す。
 */
public class PersonNameUpdater {

  private static final Logger log = LogFactory2.getLogger(PersonNameUpdater.class);

  private Session session;
  private CompanyNameGenerator companyNameGenerator;

  public PersonNameUpdater(Session session, CompanyNameGenerator companyNameGenerator) {
    this.session = session;
    this.companyNameGenerator = companyNameGenerator;
  }

  public void execute(ProgressTracker progRoot) {
    if (progRoot == null) progRoot = new ProgressTracker();
    // Two children of weight 1 each: scrambling first, then index creation.
    ProgressTracker progArray = progRoot.createChild(null, 2);

    updatePersonNames(progArray.createChild("スクランブル", 1));

    // インデックスを作成
    ProgressTracker info = progArray.createChild("インデックス作成", 1);
    SearchIndexHolder.SearchIndexHolderStore store = session.getStore(SearchIndexHolder.class);
    store.createIndex(info, new Class[] { Person.class });
    session.commit();
    info.done();

    progRoot.done();
  }

  private void updatePersonNames(ProgressTracker progRoot) {
    // 全個人の名前と、姓・名の候補を集める
    List<Long> ids = new ArrayList<>();
    List<Pair<NameYomi, NameYomi>> names = new ArrayList<>();
    // LinkedHashSet drops repeated halves (same name and same reading), so each distinct half has
    // equal odds of being picked.
    Set<NameYomi> familySet = new LinkedHashSet<>();
    Set<NameYomi> givenSet = new LinkedHashSet<>();
    QueryResult qr = session.executeQuery("select f_id, psn_name, psn_yomi from br_person");
    try {
      while (qr.next()) {
        Pair<NameYomi, NameYomi> split = NameYomi.splitName(qr.getString(1), qr.getString(2));
        // The id is added even when the split fails, which keeps ids and names aligned by index; a
        // null entry marks a name that did not split.
        ids.add((Long)qr.getObject(0));
        names.add(split);
        if (split == null) continue;
        familySet.add(split.first);
        givenSet.add(split.second);
      }
    } finally {
      // The result set is closed before any update runs, even if reading fails.
      qr.close();
    }
    NameYomi[] families = familySet.toArray(new NameYomi[0]);
    NameYomi[] givens = givenSet.toArray(new NameYomi[0]);

    ProgressTracker counter = progRoot.createChild(null, ids.size());
    for (int i = 0; i < ids.size(); i++) {
      counter.inc();
      String name, yomi;
      // A company name is used when this person's name did not split or when no name split at all.
      // Each successful split adds to both sets, so givens is never empty when families is not,
      // and pick never gets an empty array.
      if (names.get(i) == null || families.length == 0) {
        NameYomi company = companyNameGenerator.pickCompanyName();
        name = company.name;
        yomi = company.yomi;
      } else {
        NameYomi family = pick(families);
        NameYomi given = pick(givens);
        // The halves are joined with a full-width space, which splitName also accepts, so a
        // rewritten name splits again the same way.
        name = family.name + "　" + given.name;
        yomi = family.yomi + "　" + given.yomi;
      }
      session.executeUpdate("update br_person set psn_name=?, psn_yomi=? where f_id=?", name, yomi, ids.get(i));
    }
    session.commit();
    progRoot.done();
  }

  private static NameYomi pick(NameYomi[] values) {
    int index = (int)(Math.random() * values.length);
    // The clamp keeps the index within 0 to length-1. For example, length 5 and a random value of
    // 0.99 give 4.
    return values[Math.min(values.length - 1, Math.max(index, 0))];
  }
}
