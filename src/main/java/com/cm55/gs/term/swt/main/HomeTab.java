/*
 * Defines the 名簿 tab as a set of static MenuAction fields. Each is a NamedFunc with a key, a title
 * and a permission, and its execute calls runDbAction with a DbAction that opens one screen on
 * ShellHolder.shell using the Session it is handed. The constructor sets the tab title and
 * arranges those same action objects into five FuncGroups, with FuncSeparators splitting some
 * groups. Because the actions are static, every HomeTab instance and any other code that refers to
 * them share the same objects. The first argument to runDbAction is false for the person, area,
 * group, search, staff and contact actions, and true for the rest.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.db.main.MenuAction;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.area.AreaEditor;
import com.cm55.gs.swt.customer.CustomerDeletePanel.CustomerDeleteDialog;
import com.cm55.gs.swt.customer.CustomerSearch.CustomerSearchTab;
import com.cm55.gs.swt.customer.contact.ContactKindPanel;
import com.cm55.gs.swt.customer.contact.ContactListPanel;
import com.cm55.gs.swt.customer.contact.ContactSetListEditPanel;
import com.cm55.gs.swt.customer.counting.analysis.CustomerAnalysis;
import com.cm55.gs.swt.customer.ops.CustomerPanel;
import com.cm55.gs.swt.customer.rank.RankListWindow;
import com.cm55.gs.swt.customer.rewards.OpeKindListPanel;
import com.cm55.gs.swt.customer.rewards.RewardsCountPanel;
import com.cm55.gs.swt.customer.rewards.RewardsOpeHistoryPanel;
import com.cm55.gs.swt.label.CustomerLabelPage;
import com.cm55.gs.swt.lock.MailSearchPanel;
import com.cm55.gs.swt.lock.PhoneSearch;
import com.cm55.gs.swt.lock.person.GroupPersonEditor;
import com.cm55.gs.swt.person.PersonSearch;
import com.cm55.gs.swt.maker.MakerClassTree;
import com.cm55.gs.swt.maker.MakerCodeList;
import com.cm55.gs.swt.maker.MakerList;
import com.cm55.gs.swt.maker.MakerRetirement;
import com.cm55.gs.swt.maker.MakerSupplier;
import com.cm55.gs.swt.person.PersonList;
import com.cm55.gs.swt.staff.StaffList;
import com.cm55.gs.swt.supplier.SupplierListPanel;
import com.cm55.gs.term.swt.DbAction;

/**
 * 名簿タブ。個人・スタッフ・仕入先・メーカー・顧客・ポイントの機能。
 */
public class HomeTab extends MainTab {

  /**
   * Opens the person list through its Factory. The screen is created inside the DbAction, so it
   * binds the session runDbAction supplies.
   */
  public static MenuAction personListFunc = new NamedFunc("personList", "個人一覧", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(false, new DbAction() {
        public void perform(Session session) {
          new PersonList.Factory(ShellHolder.shell).bindSession(session);
        }
      });
    }
  };

  /**
   * Registered with Permission.ROOT, like every action here except custSearchFunc and
   * customerBarcodeFunc, which use Permission.NONE.
   */
  public static MenuAction personSearchFunc = new NamedFunc("personSearch", "個人検索", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(false, new DbAction() {
        public void perform(Session session) {
          new PersonSearch.PersonSearchDialog(ShellHolder.shell).bindSession(session);
        }
      });
    }
  };

  /** 地域分類 */
  public static MenuAction areaTreeFunc = new NamedFunc("areaTree", "地域分類", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(false, new DbAction() {
        public void perform(Session session) {
          // Fetches the tree for ClassTree.root from the session's ClassTree store before the
          // dialog exists, because dialog.init needs both the session and that root node.
          ClassTree.ClassTreeStore store = session.getStore(ClassTree.class);
          ClassTree root = store.getTree(ClassTree.root);
          // Unlike most actions here, this dialog is set up with init after construction instead
          // of bindSession.
          AreaEditor.AreaDialog dialog = new AreaEditor.AreaDialog(ShellHolder.shell);
          dialog.init(session, root);
        }
      });
    }
  };

  public static MenuAction groupPersonEditFunc = new NamedFunc("groupPersonEdit", "ｸﾞﾙｰﾌﾟ・個人編集", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(false, new DbAction() {
        public void perform(Session session) {
          // Group and person editing goes through a static helper that takes the shell and session
          // directly, with no dialog constructed here.
          GroupPersonEditor.edit(ShellHolder.shell, session);
        }
      });
    }
  };

  public static MenuAction searchByPhoneFunc = new NamedFunc("searchByPhone", "電話番号検索", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(false, new DbAction() {
        public void perform(Session session) {
          // The phone number search dialog binds the supplied session, in the same way as the
          // person search.
          new PhoneSearch.PhoneSearchDialog(ShellHolder.shell).bindSession(session);
        }
      });
    }
  };

  public static MenuAction searchByMailFunc = new NamedFunc("searchByMail", "ﾒｰﾙｱﾄﾞﾚｽ検索", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(false, new DbAction() {
        public void perform(Session session) {
          // The mail address search dialog is constructed and bound the same way as the phone
          // search.
          new MailSearchPanel.MailSearchDialog(ShellHolder.shell).bindSession(session);
        }
      });
    }
  };

  public static MenuAction staffListFunc = new NamedFunc("staffList", "スタッフ一覧", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(false, new DbAction() {
        public void perform(Session session) {
          // The staff list window is the last person-group entry, placed after a separator in the
          // constructor.
          new StaffList.StaffListWindow(ShellHolder.shell).bindSession(session);
        }
      });
    }
  };

  public static MenuAction contactKindFunc = new NamedFunc("contactKind", "ｺﾝﾀｸﾄ区分", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(false, new DbAction() {
        public void perform(Session session) {
          // The contact kind dialog belongs to the 顧客コンタクト group, yet still passes false to
          // runDbAction like the person actions.
          new ContactKindPanel.ContactKindDialog(ShellHolder.shell).bindSession(session);
        }
      });
    }
  };

  public static MenuAction contactSetFunc = new NamedFunc("contactSet", "一括ｺﾝﾀｸﾄ", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(false, new DbAction() {
        public void perform(Session session) {
          // The bulk contact list window is bound to the supplied session.
          new ContactSetListEditPanel.ContactSetListWindow(ShellHolder.shell).bindSession(session);
        }
      });
    }
  };

  public static MenuAction indivContactListFunc = new NamedFunc("indivContactList", "個別ｺﾝﾀｸﾄ", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(false, new DbAction() {
        public void perform(Session session) {
          // The individual contact list window is the third and last entry of the contact group.
          new ContactListPanel.ContactListWindow(ShellHolder.shell).bindSession(session);
        }
      });
    }
  };

  public static MenuAction supplierListFunc = new NamedFunc("supplierList", "仕入先一覧", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      // This action and every action below it in the file pass true to runDbAction, while those
      // above pass false.
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          new SupplierListPanel.SupplierListFactory(ShellHolder.shell).bindSession(session);
        }
      });
    }
  };

  public static MenuAction makerListFunc = new NamedFunc("makerList", "ﾒｰｶｰ一覧", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          // The maker list opens through its own Factory class, as the supplier list does.
          new MakerList.MakerListFactory(ShellHolder.shell).bindSession(session);
        }
      });
    }
  };

  public static MenuAction makerClassTreeFunc = new NamedFunc("makerClassTree", "ﾒｰｶｰ分類", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          // The maker classification dialog is listed third in the maker and supplier group.
          new MakerClassTree.MakerClassTreeDialog(ShellHolder.shell).bindSession(session);
        }
      });
    }
  };

  public static MenuAction makerSupplierFunc = new NamedFunc("makerSupplier", "ﾒｰｶｰ/仕入先対応", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          // The maker and supplier mapping panel sits alone between two separators in the
          // constructor.
          new MakerSupplier.MakerSupplierPanel(ShellHolder.shell).bindSession(session);
        }
      });
    }
  };

  public static MenuAction makerCodeListFunc = new NamedFunc("makerCodeList", "ﾒｰｶｰｺｰﾄﾞ一覧", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          // The maker code list opens through its Factory and binds the supplied session.
          new MakerCodeList.MakerCodeListFactory(ShellHolder.shell).bindSession(session);
        }
      });
    }
  };

  public static MenuAction makerRetirementFunc = new NamedFunc("makerRetirement", "ﾒｰｶｰ整理", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          // Maker retirement uses a static show method that takes the shell and session, with no
          // object created here.
          MakerRetirement.show(ShellHolder.shell, session);
        }
      });
    }
  };

  public static MenuAction customerRankFunc = new NamedFunc("customerRank", "ランク設定", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          // The rank editor is the first entry of the customer group.
          new RankListWindow.RankListEditor(ShellHolder.shell).bindSession(session);
        }
      });
    }
  };

  public static MenuAction custTreeFunc = new NamedFunc("custTree", "顧客分類", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          // Customer classification opens through CustomerPanel.open, a static call taking the
          // shell and session.
          CustomerPanel.open(ShellHolder.shell, session);
        }
      });
    }
  };

  /**
   * Registered with Permission.NONE, unlike most actions in this tab.
   */
  public static MenuAction custSearchFunc = new NamedFunc("custSearch", "顧客検索", MenuAction.Permission.NONE) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          // The search tab receives the session through open rather than bindSession.
          new CustomerSearchTab(ShellHolder.shell).open(session);
        }
      });
    }
  };

  public static MenuAction custDeleteFunc = new NamedFunc("custDelete", "顧客削除", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          // The delete dialog is also handed the session through open.
          new CustomerDeleteDialog(ShellHolder.shell).open(session);
        }
      });
    }
  };

  public static MenuAction custAnalyFunc = new NamedFunc("custAnaly", "顧客抽出", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          // The customer extraction screen is constructed on the shell and bound to the session.
          new CustomerAnalysis(ShellHolder.shell).bindSession(session);
        }
      });
    }
  };

  public static MenuAction rewardsOpeKindFunc = new NamedFunc("rewardsOpeKind", "ﾎﾟｲﾝﾄ操作区分", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          // The point operation kind dialog heads the ポイント group.
          new OpeKindListPanel.OpeKindListDialog(ShellHolder.shell).bindSession(session);
        }
      });
    }
  };

  public static MenuAction rewardsOperationFunc = new NamedFunc("rewardsOperation", "ﾎﾟｲﾝﾄ操作履歴", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          // The operation history is declared before the tally but listed after it in the
          // constructor.
          new RewardsOpeHistoryPanel.RewardsOpeHistoryDialog(ShellHolder.shell).bindSession(session);
        }
      });
    }
  };

  public static MenuAction rewardsCountFunc = new NamedFunc("rewardsCount", "ﾎﾟｲﾝﾄ集計表", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          // The point tally dialog appears second in the ポイント group.
          new RewardsCountPanel.RewardsCountDialog(ShellHolder.shell).bindSession(session);
        }
      });
    }
  };

  /**
   * Registered with Permission.NONE. The label window is constructed with true as its second
   * argument.
   */
  public static MenuAction customerBarcodeFunc = new NamedFunc("customerBarcode", "ラベル印刷", MenuAction.Permission.NONE) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          new CustomerLabelPage.CustomerLabelWindow(ShellHolder.shell, true).bindSession(session);
        }
      });
    }
  };

  /**
   * The FuncHolder captions repeat the NamedFunc titles. Groups and entries follow the order given
   * here, which differs from the field order, for example in the point group, where the tally
   * comes before the history.
   */
  HomeTab() {
    title = "名簿";
    setGroups(new FuncGroup[] {
      new FuncGroup("個人・グループ",
        new FuncHolder("個人一覧", personListFunc),
        new FuncHolder("地域分類", areaTreeFunc),
        new FuncHolder("ｸﾞﾙｰﾌﾟ・個人編集", groupPersonEditFunc),
        new FuncSeparator(),
        new FuncHolder("個人検索", personSearchFunc),
        new FuncHolder("電話番号検索", searchByPhoneFunc),
        new FuncHolder("ﾒｰﾙｱﾄﾞﾚｽ検索", searchByMailFunc),
        new FuncSeparator(),
        new FuncHolder("スタッフ一覧", staffListFunc)),
      new FuncGroup("ﾒｰｶｰ・仕入先",
        new FuncHolder("仕入先一覧", supplierListFunc),
        new FuncHolder("ﾒｰｶｰ一覧", makerListFunc),
        new FuncHolder("ﾒｰｶｰ分類", makerClassTreeFunc),
        new FuncSeparator(),
        new FuncHolder("ﾒｰｶｰ/仕入先対応", makerSupplierFunc),
        new FuncSeparator(),
        new FuncHolder("ﾒｰｶｰｺｰﾄﾞ一覧", makerCodeListFunc),
        new FuncHolder("ﾒｰｶｰ整理", makerRetirementFunc)),
      new FuncGroup("顧客",
        new FuncHolder("ランク設定", customerRankFunc),
        new FuncHolder("顧客分類", custTreeFunc),
        new FuncHolder("顧客検索", custSearchFunc),
        new FuncHolder("顧客削除", custDeleteFunc),
        new FuncHolder("顧客抽出", custAnalyFunc),
        new FuncHolder("ラベル印刷", customerBarcodeFunc)),
      new FuncGroup("顧客コンタクト",
        new FuncHolder("ｺﾝﾀｸﾄ区分", contactKindFunc),
        new FuncHolder("一括ｺﾝﾀｸﾄ", contactSetFunc),
        new FuncHolder("個別ｺﾝﾀｸﾄ", indivContactListFunc)),
      new FuncGroup("ポイント",
        new FuncHolder("ﾎﾟｲﾝﾄ操作区分", rewardsOpeKindFunc),
        new FuncHolder("ﾎﾟｲﾝﾄ集計表", rewardsCountFunc),
        new FuncHolder("ﾎﾟｲﾝﾄ操作履歴", rewardsOperationFunc))
    });
  }
}
