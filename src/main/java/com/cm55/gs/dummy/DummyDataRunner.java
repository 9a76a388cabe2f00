/*
 * Runs every dummy-data step in a fixed order on one shared session. The company name generator is
 * built first because the person and group name updaters both draw from it. Then general names,
 * person names, group names, addresses and phone numbers are updated, debit-note data is cleared
 * and mail addresses are erased. Each step gets its own child tracker of weight 1 under one
 * parent, and the root is marked done at the end.
 */
package com.cm55.gs.dummy;

import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

public class DummyDataRunner {

  private static final Logger log = LogFactory2.getLogger(DummyDataRunner.class);

  private Session session;

  public DummyDataRunner(Session session) {
    this.session = session;
  }

  public void execute(ProgressTracker progRoot) {
    if (progRoot == null) progRoot = new ProgressTracker();
    ProgressTracker progArray = progRoot.createChild(null, 9);

    // 会社名ジェネレータを初期化
    CompanyNameGenerator companyNameGenerator = new CompanyNameGenerator(session, progArray.createChild("グループ名称ジェネレータ", 1));

    // 一般名称処理
    new GeneralNameUpdater(session).execute(progArray.createChild("一般名称等", 1));

    // 個人名称処理
    new PersonNameUpdater(session, companyNameGenerator).execute(progArray.createChild("個人名称", 1));

    // グループ名称処理
    new GroupNameUpdater(session, companyNameGenerator).execute(progArray.createChild("グループ名称", 1));

    // 住所処理
    new AddressUpdater(session).execute(progArray.createChild("住所", 1));

    // 電話番号
    new PhoneNumberUpdater(session).execute(progArray.createChild("電話番号", 1));

    // 顧客請求書プレビュー Clear
    new ClearDebitNoteData(session).execute(progArray.createChild("顧客請求書プレビュー削除", 1));

    // メールアドレス削除
    new MailAddressEraser(session).execute(progArray.createChild("メールアドレス削除", 1));

    progRoot.done();
  }


}
