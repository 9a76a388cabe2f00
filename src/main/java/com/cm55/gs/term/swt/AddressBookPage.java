/*
 * Defines the address-book tab page, a menu of buttons grouped under people and groups, makers and
 * suppliers, customers, customer contacts and points. Each button names a handler method of this
 * class. The handler runs its work through the inherited runChecked or runInSession, which hands
 * it a Session. With that Session it opens the matching dialog, window or editor on the shell that
 * MainForm assigns to the page. The area button is the only one that carries its own handler
 * object.
 */
package com.cm55.gs.term.swt;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.area.AreaEditor;
import com.cm55.gs.swt.customer.CustomerSearch.CustomerSearchTab;
import com.cm55.gs.swt.customer.CustomerDeletePanel.CustomerDeleteDialog;
import com.cm55.gs.swt.customer.ops.CustomerPanel;
import com.cm55.gs.swt.customer.contact.ContactListPanel;
import com.cm55.gs.swt.customer.contact.ContactSetListEditPanel;
import com.cm55.gs.swt.customer.contact.ContactKindPanel;
import com.cm55.gs.swt.customer.rank.RankListWindow;
import com.cm55.gs.swt.customer.counting.analysis.CustomerAnalysis;
import com.cm55.gs.swt.customer.rewards.OpeKindListPanel;
import com.cm55.gs.swt.customer.rewards.RewardsCountPanel;
import com.cm55.gs.swt.customer.rewards.RewardsOpeHistoryPanel;
import com.cm55.gs.swt.label.CustomerLabelPage;
import com.cm55.gs.swt.lock.MailSearchPanel;
import com.cm55.gs.swt.lock.PhoneSearch;
import com.cm55.gs.swt.maker.MakerClassTree;
import com.cm55.gs.swt.maker.MakerCodeList;
import com.cm55.gs.swt.maker.MakerList;
import com.cm55.gs.swt.maker.MakerRetirement;
import com.cm55.gs.swt.maker.MakerSupplier;
import com.cm55.gs.swt.lock.person.GroupPersonEditor;
import com.cm55.gs.swt.person.PersonList;
import com.cm55.gs.swt.person.PersonSearch;
import com.cm55.gs.swt.staff.StaffList;
import com.cm55.gs.swt.supplier.SupplierListPanel;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;

class AddressBookPage extends TermMenu {

  /**
   * Only fills the page name and the item tree; the inherited shell field is still unset here,
   * because MainForm assigns it after construction, so nothing in this constructor may touch
   * shell.
   */
  AddressBookPage() {
    super("名簿");
    // Five titled groups, each an ItemList of buttons and label items; the third UDButton argument
    // is the name of a public @MethodAnnotation method below taking a SelectionEvent, so renaming
    // a handler requires changing its string here too.
    this.items = new Item2[] {
        new TextItem(null, "個人・グループ"
        , new ItemList(new Item2[] {
            new UDButton(null, "個人一覧", "personList")
            

            , new UDButton(null, "地域分類", new Object() {
              // The area-classification button passes this anonymous object instead of a method
              // name; its processEvent takes no event argument and carries the same annotation as
              // the named handlers.
              @MethodAnnotation
              public void processEvent() {
                // Uses false as the first argument, like every handler in the people/group and
                // contact groups, unlike the maker, supplier, customer and point handlers, which
                // pass true.
                runChecked(false, new DbAction() {
                  public void perform(Session session) {
                    // Looks up the class-tree store from the session and fetches the tree rooted
                    // at ClassTree.root, which the area dialog edits.
                    ClassTree.ClassTreeStore store = session.getStore(ClassTree.class);
                    ClassTree root = store.getTree(ClassTree.root);
                    // shell is read here at click time, by which point MainForm has already set it
                    // on this page.
                    AreaEditor.AreaDialog dialog = new AreaEditor.AreaDialog(shell);
                    // The dialog is built first and only then given the session and root through
                    // init; it is not bound through bindSession like most other windows on this
                    // page.
                    dialog.init(session, root);
                  }
                });
              }
            })
            
            , new UDButton(null, "ｸﾞﾙｰﾌﾟ・個人編集", "groupPersonEdit")

            , new LabelItem(null, "")

            , new UDButton(null, "個人検索", "personSearch")
            
            ,new UDButton(null, "電話番号検索", "searchByPhone")
              
            ,new UDButton(null, "ﾒｰﾙｱﾄﾞﾚｽ検索", "searchByMail")
          
            , new LabelItem(null, "")

            , new UDButton(null, "スタッフ一覧", "staffList")
        })
        )

        , new TextItem(null, "ﾒｰｶｰ・仕入先", new ItemList(new Item2[] {
            new UDButton(null, "仕入先一覧", "supplierList")

            , new UDButton(null, "ﾒｰｶｰ一覧", "makerList")

            , new UDButton(null, "ﾒｰｶｰ分類", "makerClassTree")

            , new LabelItem(null, "")

            , new UDButton(null, "ﾒｰｶｰ/仕入先対応", "makerSupplier")

            , new LabelItem(null, "")

            , new UDButton(null, "ﾒｰｶｰｺｰﾄﾞ一覧", "makerCodeList")

            , new UDButton(null, "ﾒｰｶｰ整理", "makerRetirement")
        }))

        , new TextItem(null, "顧客"
        , new ItemList(new Item2[] {
            new UDButton(null, "ランク設定", "customerRank")
            ,new com.cm55.ui.LabelItem(null, "")
            ,new UDButton(null, "顧客分類", "custTree")
            
            ,new UDButton(null, "*顧客検索", "custSearch")

            ,new UDButton(null, "顧客削除", "custDelete")

            ,new com.cm55.ui.LabelItem(null, "")

            ,new UDButton(null, "顧客抽出", "custAnaly")
            ,new com.cm55.ui.LabelItem(null, "")
            , new UDButton(null, "*ラベル印刷", "customerBarcode")
        }))

        , new TextItem(null, "顧客コンタクト", new ItemList(new Item2[] {

            new UDButton(null, "ｺﾝﾀｸﾄ区分", "contactKind")

            , new UDButton(null, "一括ｺﾝﾀｸﾄ", "contactSet")

            , new UDButton(null, "個別ｺﾝﾀｸﾄ", "indivContactList")
        }))

        , new TextItem(null, "ポイント", new ItemList(new Item2[] {

            new UDButton(null, "ﾎﾟｲﾝﾄ操作区分", "rewardsOpeKind")
            ,new com.cm55.ui.LabelItem(null, "")

            , new UDButton(null, "ﾎﾟｲﾝﾄ集計表", "rewardsCount")

            , new UDButton(null, "ﾎﾟｲﾝﾄ操作履歴", "rewardsOperation")

        }))
    };

  }

  /**
   * Each handler below follows one pattern: build a DbAction whose perform receives a Session, and
   * pass it to runChecked or runInSession with a boolean flag; the window is created on shell and
   * then attached to that session.
   */
  @MethodAnnotation
  public void personList(SelectionEvent event) {
    runChecked(false, new DbAction() {
      public void perform(Session session) {
        new PersonList.Factory(shell).bindSession(session);
      }
    });
  }

  @MethodAnnotation
  public void personSearch(SelectionEvent event) {
    runChecked(false, new DbAction() {
      public void perform(Session session) {
        new PersonSearch.PersonSearchDialog(shell).bindSession(session);
      }
    });
  }

  @MethodAnnotation
  public void groupPersonEdit(SelectionEvent event) {
    runChecked(false, new DbAction() {
      public void perform(Session session) {
        // Group/person editing goes through a static entry point that takes shell and session
        // together, instead of constructing a dialog and calling bindSession.
        GroupPersonEditor.edit(shell, session);
      }
    });
  }

  @MethodAnnotation
  public void searchByPhone(SelectionEvent event) {
    runChecked(false, new DbAction() {
      public void perform(Session session) {
        new PhoneSearch.PhoneSearchDialog(shell).bindSession(session);
      }
    });
  }

  @MethodAnnotation
  public void searchByMail(SelectionEvent event) {
    runChecked(false, new DbAction() {
      public void perform(Session session) {
        new MailSearchPanel.MailSearchDialog(shell).bindSession(session);
      }
    });
  }

  @MethodAnnotation
  public void staffList(SelectionEvent event) {
    runChecked(false, new DbAction() {
      public void perform(Session session) {
        new StaffList.StaffListWindow(shell).bindSession(session);
      }
    });
  }

  
  @MethodAnnotation
  public void contactKind(SelectionEvent event) {
    runChecked(false, new DbAction() {
      public void perform(Session session) {
        new ContactKindPanel.ContactKindDialog(shell).bindSession(session);
      }
    });
  }

  @MethodAnnotation
  public void contactSet(SelectionEvent event) {
    runChecked(false, new DbAction() {
      public void perform(Session session) {
        new ContactSetListEditPanel.ContactSetListWindow(shell).bindSession(session);
      }
    });
  }

  @MethodAnnotation
  public void indivContactList(SelectionEvent event) {
    runChecked(false, new DbAction() {
      public void perform(Session session) {
        new ContactListPanel.ContactListWindow(shell).bindSession(session);
      }
    });
  }

  /**
   * From here on, the maker, supplier, customer and point handlers pass true instead of false as
   * the first runChecked argument.
   */
  @MethodAnnotation
  public void supplierList(SelectionEvent event) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        new SupplierListPanel.SupplierListFactory(shell).bindSession(session);
      }
    });
  }

  @MethodAnnotation
  public void makerList(SelectionEvent event) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        new MakerList.MakerListFactory(shell).bindSession(session);
      }
    });
  }

  @MethodAnnotation
  public void makerClassTree(SelectionEvent event) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        new MakerClassTree.MakerClassTreeDialog(shell).bindSession(session);
      }
    });
  }

  @MethodAnnotation
  public void makerSupplier(SelectionEvent event) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        new MakerSupplier.MakerSupplierPanel(shell).bindSession(session);
      }
    });
  }

  @MethodAnnotation
  public void makerCodeList(SelectionEvent event) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        new MakerCodeList.MakerCodeListFactory(shell).bindSession(session);
      }
    });
  }

  @MethodAnnotation
  public void makerRetirement(SelectionEvent event) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        // Like groupPersonEdit, maker retirement is opened through a static method receiving shell
        // and session.
        MakerRetirement.show(shell, session);
      }
    });
  }

  @MethodAnnotation
  public void customerRank(SelectionEvent event) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        new RankListWindow.RankListEditor(shell).bindSession(session);
      }
    });
  }

  @MethodAnnotation
  public void custTree(SelectionEvent event) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        // Customer classification also opens through a static method, CustomerPanel.open, rather
        // than a constructed window.
        CustomerPanel.open(shell, session);
      }
    });

  }

  @MethodAnnotation
  public void custSearch(SelectionEvent event) {
    // Unlike its neighbours this handler calls runInSession instead of runChecked; the search tab
    // receives the session through open rather than bindSession.
    runInSession(true, new DbAction() {
      public void perform(Session session) {
        new CustomerSearchTab(shell).open(session);
      }
    });

  }

  @MethodAnnotation
  public void custDelete(SelectionEvent event) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        // The delete dialog is likewise handed the session through open(session).
        new CustomerDeleteDialog(shell).open(session);
      }
    });
  }

  @MethodAnnotation
  public void custAnaly(SelectionEvent event) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        new CustomerAnalysis(shell).bindSession(session);
      }
    });
  }

  @MethodAnnotation
  public void rewardsOpeKind(SelectionEvent event) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        new OpeKindListPanel.OpeKindListDialog(shell).bindSession(session);
      }
    });
  }

  @MethodAnnotation
  public void rewardsOperation(SelectionEvent event) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        new RewardsOpeHistoryPanel.RewardsOpeHistoryDialog(shell).bindSession(session);
      }
    });
  }
  
  @MethodAnnotation
  public void rewardsCount(SelectionEvent event) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        new RewardsCountPanel.RewardsCountDialog(shell).bindSession(session);
      }
    });
  }
  
  @MethodAnnotation
  public void customerBarcode(SelectionEvent event) {
    // Also uses runInSession instead of runChecked; the label window constructor takes an extra
    // true argument alongside shell.
    runInSession(true, new DbAction() {
      public void perform(Session session) {
        new CustomerLabelPage.CustomerLabelWindow(shell, true).bindSession(session);
      }
    });
  }


}
