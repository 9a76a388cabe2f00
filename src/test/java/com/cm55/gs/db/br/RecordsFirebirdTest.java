/*
 * Integration tests against a fresh Firebird database. Most tests write records in one session,
 * commit, and read them back in a new session, so each check sees what was stored rather than
 * objects still held in memory. One database is created before all tests and dropped after them,
 * so every test shares it; each test makes its own records and looks them up by the ids it kept.
 * The checks cover classification trees with their nodes and items, the maker and goods trees,
 * staff counting, groups made from persons, inventory quantities, phone search, household contact
 * and address fields, and customer merging.
 */
package com.cm55.gs.db.br;

import static org.junit.jupiter.api.Assertions.*;

import com.cm55.gs.bl.billing.CustomerMerger;
import com.cm55.gs.bl.billing.RewardsModel;
import com.cm55.gs.bl.pricing.TreeObtainers;
import com.cm55.gs.db.TableRegistry;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.DepotInventory;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.person.PersonGroupBuilder;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Server;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.table.DataSet;
import com.cm55.gs.orm.table.query.RecordQuery;
import com.cm55.util.ProgressTracker;

import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Firebird上で、分類ツリーと値を持つレコードを保存し、別のセッションで読み戻す。
 */
public class RecordsFirebirdTest {

  /**
   * Shared by every test in the class; it holds the temporary folder and file that dropDatabase
   * removes.
   */
  private static DatabaseCreatorTest.FreshDatabase fresh;
  private static Database database;

  @BeforeAll
  static void createDatabase() throws Exception {
    // Creates the database once for the class and keeps its Database for opening the sessions the
    // tests use.
    database = (fresh = new DatabaseCreatorTest.FreshDatabase("rec")).database;
  }

  @AfterAll
  static void dropDatabase() {
    fresh.drop();
  }

  /** ノード階層と項目はツリーのレコードに保存され、別のセッションで同じ形に読み戻される */
  @Test
  void classTreeNodesAndItemsRoundTrip() {
    // Declared outside the try so the id outlives the first session and can be looked up in the
    // later ones.
    Long treeId;
    Session session = database.getSession();
    try {
      ClassTree.ClassTreeStore store = session.getStore(ClassTree.class);
      ClassTree tree = store.newRecord();
      tree.ctr_target_table = 1;
      tree.setName("地域");
      ClassTree.Node east = new ClassTree.Node(tree);
      east.setName("東");
      // Builds root, then east, then north under east, so north's path later reads east and north
      // joined by the separator, without the root.
      tree.getRoot().addChild(east);
      ClassTree.Node north = new ClassTree.Node(tree);
      north.setName("北");
      east.addChild(north);
      // Items 10 and 11 go to north and 12 to east; 10 and 11 keep the order given here.
      tree.addItems(new ClassTree.Item[] { new ClassTree.Item(tree, 10L), new ClassTree.Item(tree, 11L) }, north, -1, false);
      tree.addItems(new ClassTree.Item[] { new ClassTree.Item(tree, 12L) }, east, -1, false);
      tree.write(null);
      session.commit();
      // The tree id is taken after the commit and used to find the same record in the later
      // sessions.
      treeId = tree.f_id;
    } finally {
      session.close();
    }

    session = database.getSession();
    try {
      ClassTree.ClassTreeStore store = session.getStore(ClassTree.class);
      ClassTree tree = store.findRecord(treeId);
      assertEquals("地域", tree.ctr_name);
      // findNode returns the node that holds item 11, which is north.
      ClassTree.Node north = tree.findNode(11L);
      assertEquals("東＞北", north.getPath("＞"));
      // The node read back points to the tree instance that loaded it.
      assertSame(tree, north.getTree());
      // Counts the items of the root and all its descendants: 10 and 11 under north plus 12 under
      // east gives 3.
      assertEquals(3, tree.getRoot().countAllItems());
      // 重複不可のツリーでは、項目を別のノードに加えると元のノードから外れる
      tree.addItems(new ClassTree.Item[] { new ClassTree.Item(tree, 12L) }, north, 0, false);
      // 12 was in east; after it is added to north, only one node holds it, so it moved rather
      // than being copied.
      assertEquals(1, tree.findNodes(12L).length);
      // Position 0 puts 12 in front of the existing 10 and 11.
      assertArrayEquals(new Long[] { 12L, 10L, 11L }, north.getIds());
      // 画面の編集（ノードの追加、クリップ取得）は変更の通知とともに書き込まれ、コミットで残る
      ClassTree.Node south = new ClassTree.Node(tree);
      south.setName("南");
      // This child is added through the tree rather than through the node, and item 13 is added
      // with the last flag set to true; the third session checks that both were kept.
      tree.addChild(tree.getRoot(), south);
      tree.addItems(new ClassTree.Item[] { new ClassTree.Item(tree, 13L) }, south, -1, true);
      // One commit stores both the move of 12 and the new south node with item 13.
      session.commit();
    } finally {
      session.close();
    }

    session = database.getSession();
    try {
      ClassTree tree = ((ClassTree.ClassTreeStore) session.getStore(ClassTree.class)).findRecord(treeId);
      assertEquals("南", tree.findNode(13L).getName());
      // The order 12, 10, 11 set in the second session is read back from storage.
      assertArrayEquals(new Long[] { 12L, 10L, 11L }, tree.findNode(11L).getIds());
    } finally {
      session.close();
    }
  }

  /** メーカー分類：どの分類にも無いメーカーはルートに立ち、分類へ移したメーカーはコミット後もそこにある */
  @Test
  void makerClassTreeHoldsEveryMakerAndKeepsMoves() {
    Long kaoId, lionId;
    Session session = database.getSession();
    try {
      Maker.MakerStore makers = session.getStore(Maker.class);
      // Two makers created with a null argument; neither is placed in any class.
      kaoId = makers.createWithGroup(null).f_id;
      lionId = makers.createWithGroup(null).f_id;
      ClassTree tree = ((ClassTree.ClassTreeStore) session.getStore(ClassTree.class)).getTree(TableRegistry.makerCategoryOne);
      // A maker that is in no class appears as an item of the root, so the root's items are
      // exactly these two ids.
      assertEquals(Set.of(kaoId, lionId), tree.getRoot().getItemIds());
      ClassTree.Node soap = new ClassTree.Node(tree);
      soap.setName("洗剤");
      tree.addChild(tree.getRoot(), soap);
      // Moves only the first maker from the root into the new node; the second stays unclassified.
      tree.moveItems(tree.getRoot(), new Long[] { kaoId }, soap, -1);
      session.commit();
    } finally {
      session.close();
    }

    session = database.getSession();
    try {
      ClassTree tree = ((ClassTree.ClassTreeStore) session.getStore(ClassTree.class)).getTree(TableRegistry.makerCategoryOne);
      assertEquals("洗剤", tree.findNode(kaoId).getName());
      // The unmoved maker is still found at the root itself.
      assertSame(tree.getRoot(), tree.findNode(lionId));
    } finally {
      session.close();
    }
  }

  /** スタッフ一覧の新規：最初のスタッフを保存すると、スタッフ選択（StaffManager.chooseStaff）が見る数は1になる */
  @Test
  void firstStaffIsCounted() {
    Session session = database.getSession();
    try {
      Staff.StaffStore staffs = session.getStore(Staff.class);
      // No other test in this class calls the staff helper.
      assertEquals(0, staffs.countAll());
      DatabaseCreatorTest.FreshDatabase.staff(session, DatabaseCreatorTest.FreshDatabase.person(session, "店員　花子"));
      // The new staff is counted within the same session, before any commit.
      assertEquals(1, staffs.countAll());
    } finally {
      session.close();
    }
  }

  /** 商品分類の新規分類で作ったツリーは、別のセッションの分類選択にも出て、分類とその商品、どの分類にも無い商品をルートに示す */
  @Test
  void userMadeGoodsTreeIsOfferedWithItsClassesAndGoods() {
    Long teaId, breadId;
    Session session = database.getSession();
    try {
      teaId = DatabaseCreatorTest.FreshDatabase.goods(session, 5001).f_id;
      // The first goods is put into a class; the second is left out to check that it shows at the
      // root.
      breadId = DatabaseCreatorTest.FreshDatabase.goods(session, 5002).f_id;
      // 新規分類作成（ViewEditPanel.NewClassDialog）と同じく作る
      ClassTree tree = ((ClassTree.ClassTreeStore) session.getStore(ClassTree.class)).newRecord();
      tree.setName("用途分類");
      // Ties the tree to the goods table through the goods mapping's class index.
      tree.ctr_target_table = EntityMapping.getMapping(Goods.class).getClassIndex();
      tree.write(null);
      ClassTree.Node drinks = new ClassTree.Node(tree);
      drinks.setName("飲料");
      tree.addChild(tree.getRoot(), drinks);
      tree.addItems(new ClassTree.Item[] { new ClassTree.Item(tree, teaId) }, drinks, -1, true);
      session.commit();
    } finally {
      session.close();
    }

    session = database.getSession();
    try {
      ClassTree found = null;
      // Walks the trees the obtainer offers in a fresh session and keeps the one with the
      // user-made name; if several trees had that name, the last one would be kept.
      for (ClassTree tree : TreeObtainers.createUniqueTreeObtainer(false).obtain(session)) {
        if (tree.getName().equals("用途分類")) found = tree;
      }
      assertNotNull(found);
      assertEquals("飲料", found.findNode(teaId).getName());
      // The goods placed in no class is found at the root.
      assertSame(found.getRoot(), found.findNode(breadId));
    } finally {
      session.close();
    }
  }

  /** ｸﾞﾙｰﾌﾟ変換した個人それぞれのグループは、組織ツリーにその個人を持つノード一つとして立ち、ノードを削除するとその顧客とともに消える */
  @Test
  void personsMadeIntoGroupsHaveOneNodeEachAndGoWithTheirCustomer() {
    String[] names = { "高橋工務店", "鈴木商店" };
    Long[] personIds = new Long[names.length];
    Session session = database.getSession();
    try {
      for (int i = 0; i < names.length; i++) {
        // Each person comes with its own new household.
        Person person = DatabaseCreatorTest.FreshDatabase.person(session, "個人" + i);
        personIds[i] = person.f_id;
        PersonGroupBuilder builder = new PersonGroupBuilder(person);
        builder.groupName = names[i];
        builder.groupYomi = builder.personName = builder.personYomi = "";
        // Both flags are set to true; with them, the test expects each person to stay an item of
        // its group's node.
        builder.keepPersonInfo = builder.eachIsGroupMember = true;
        builder.createGroup();
      }
      session.commit();
    } finally {
      session.close();
    }

    session = database.getSession();
    try {
      ClassTree tree = ((ClassTree.ClassTreeStore) session.getStore(ClassTree.class)).getTree(ClassTree.GROUP_TREE);
      for (int i = 0; i < names.length; i++) {
        String name = names[i];
        // Collects every node anywhere under the root whose name equals the group name; exactly
        // one must match for each group.
        ClassTree.Node[] nodes = tree.getRoot().descendants().stream().filter(n -> name.equals(n.getName())).toArray(ClassTree.Node[]::new);
        assertEquals(1, nodes.length, name);
        assertTrue(nodes[0].hasItem(personIds[i]), name);
      }

      // ｸﾞﾙｰﾌﾟ・個人編集の項目・グループ削除（TreePanel.deleteSelected）：グループはその顧客とともに消え、構成員の個人は残る
      ClassTree.Node node = tree.getRoot().descendants().stream().filter(n -> names[0].equals(n.getName())).findFirst().get();
      // The node id is read before the delete and is then used as the group's record id and as its
      // customer's group id.
      Long groupId = node.id;
      node.delete();
      // After the delete, the handler is told that the root's nodes changed and the tree fires its
      // change, as the panel's delete does, all before the commit.
      tree.getHandler().nodesChanged(tree.getRoot());
      tree.fireChanged();
      session.commit();
      // The group record and the customer pointing at it are both gone after the commit, while the
      // member person's record remains.
      assertEquals(0, session.queryInt("select count(*) from br_group where f_id=?", groupId));
      assertEquals(0, session.queryInt("select count(*) from gs_customer where cst_group_id=?", groupId));
      assertEquals(1, session.queryInt("select count(*) from br_person where f_id=?", personIds[0]));
    } finally {
      session.close();
    }
  }

  /** 数量の列は小数を含めて保存され、デポと商品で読み戻される */
  @Test
  void quantityColumnRoundTrip() {
    Long depotId, goodsId;
    Session session = database.getSession();
    try {
      // Builds a server, a depot under it, and a system goods, so the inventory row has real depot
      // and goods ids.
      Server server = ((Server.ServerFactory)session.getStore(Server.class)).newRecord();
      server.srv_number = 0;
      server.srv_name = "センタ";
      server.insert(null);
      Depot depot = ((Depot.DepotStore)session.getStore(Depot.class)).newRecord();
      depot.dpt_server_id = server.f_id;
      depot.dpt_number = 1;
      depot.dpt_name = "本店";
      depot.insert(null);
      goodsId = ((Goods.GoodsStore)session.getStore(Goods.class)).ensureSystemGoods(Goods.DiscountType.values()[0]).f_id;
      DepotInventory.DepotInventoryStore invs = session.getStore(DepotInventory.class);
      DepotInventory inv = invs.newRecord();
      inv.div_depot_id = depotId = depot.f_id;
      inv.div_goods_id = goodsId;
      // 2.5 checks that a fraction survives the column, not only whole numbers.
      inv.div_quantity = new GsQuantity(2.5);
      inv.insert(null);
      session.commit();
    } finally {
      session.close();
    }

    session = database.getSession();
    try {
      DepotInventory.DepotInventoryStore invs = session.getStore(DepotInventory.class);
      assertTrue(invs.findByDepotAndGoods(depotId, goodsId).div_quantity.isSame(new GsQuantity(2.5)));
      // An id 1000 above the goods id is taken to be absent; the lookup for a missing depot and
      // goods pair gives null.
      assertNull(invs.findByDepotAndGoods(depotId, goodsId + 1000));
    } finally {
      session.close();
    }
  }

  /** 電話番号の一部（4桁以上）で電話が見つかり、その電話を携帯に持つ個人が持ち主になる */
  @Test
  void phoneSearchFindsOwner() {
    Session session = database.getSession();
    try {
      Phone phone = ((Phone.PhoneStore)session.getStore(Phone.class)).newRecord();
      phone.phn_number = "090-1234-5678";
      phone.insert(null);
      Person person = ((Person.PersonStore)session.getStore(Person.class)).newRecord();
      person.psn_name = "山田";
      // The phone is set as the person's mobile, which makes the person its owner.
      person.psn_phone_id = phone.f_id;
      person.insert(null);

      PhoneIndex.PhoneIndexStore index = session.getStore(PhoneIndex.class);
      // Three digits are below the four-digit minimum, so nothing is found.
      assertTrue(index.searchTarget("123").isEmpty());
      // The eight digits match the stored number across its hyphen and find exactly that phone.
      Set<Long> ids = index.searchTarget("12345678");
      assertEquals(Set.of(phone.f_id), ids);

      RecordQuery<Phone> query = new RecordQuery<Phone>(Phone.class, ids.toArray(new Long[0]));
      OwnerColumn owners = new OwnerColumn(query);
      new DataSet(session, query, owners).load();
      // Row 0 is the only phone; its owner cell reads 携帯, a full-width colon, and then the
      // person's name.
      assertEquals("携帯：山田", owners.new Column("所有者").getCellText(0));
    } finally {
      session.close();
    }
  }
  /** 個人検索・顧客検索の世帯電話・世帯FAX欄は、世帯の所在の電話とFAXを示す */
  @Test
  void householdPhoneAndFaxOfPerson() {
    Session session = database.getSession();
    try {
      Phone.PhoneStore phones = session.getStore(Phone.class);
      Phone phone = phones.newRecord();
      phone.phn_number = "03-1111-2222";
      phone.insert(null);
      Phone fax = phones.newRecord();
      fax.phn_number = "03-1111-2223";
      fax.insert(null);
      // createWithLocation gives the household a location, and the location holds the phone and
      // fax ids.
      Household household = ((Household.HouseholdStore)session.getStore(Household.class)).createWithLocation();
      Location location = household.getLocation();
      location.loc_phone_id = phone.f_id;
      location.loc_fax_id = fax.f_id;
      location.write(null);
      Person person = ((Person.PersonStore)session.getStore(Person.class)).newRecord();
      person.psn_name = "山田";
      person.psn_household_id = household.f_id;
      person.insert(null);
      // getHouseholdYomi is expected to return the location's phone number, and getHouseholdKana
      // its fax number.
      assertEquals("03-1111-2222", person.getHouseholdYomi());
      assertEquals("03-1111-2223", person.getHouseholdKana());
    } finally {
      session.close();
    }
  }

  /** 売掛返品伝票の顧客欄（Customer.getZipCode）は、個人の顧客でもグループの顧客と同じく所在の郵便番号と住所を示す */
  @Test
  void customerAddressOfPersonIsItsHouseholds() {
    Session session = database.getSession();
    try {
      Household household = ((Household.HouseholdStore)session.getStore(Household.class)).createWithLocation();
      Location location = household.getLocation();
      location.loc_zip_code = "1500001";
      location.loc_address1 = "東京都渋谷区";
      location.loc_address2 = "神宮前1-2-3";
      location.write(null);
      Person person = ((Person.PersonStore)session.getStore(Person.class)).newRecord();
      person.psn_name = "佐藤";
      person.psn_household_id = household.f_id;
      person.insert(null);
      // The zip code, address1 and address2 of the household's location are joined with no
      // separator.
      assertEquals("1500001東京都渋谷区神宮前1-2-3", person.getCustomer().getZipCode());
    } finally {
      session.close();
    }
  }

  /** 顧客削除の付け替え（CustomerMerger）：削除する顧客を指す記録は残す顧客を指すようになり、他の顧客の記録はそのまま */
  @Test
  void mergedCustomersRecordsPointAtTheKeptCustomer() {
    Session session = database.getSession();
    try {
      // Each person made by the helper also gets a customer, giving three distinct customers.
      Customer deleted = DatabaseCreatorTest.FreshDatabase.person(session, "合併　一郎").getCustomer();
      Customer kept = DatabaseCreatorTest.FreshDatabase.person(session, "合併　二郎").getCustomer();
      Customer other = DatabaseCreatorTest.FreshDatabase.person(session, "他人　三郎").getCustomer();
      // 30 goes to the customer that will be deleted and 50 to an unrelated one; the kept customer
      // starts with none.
      new RewardsModel(deleted).addRewards(new GsMoney(30));
      new RewardsModel(other).addRewards(new GsMoney(50));
      session.commit();
      CustomerMerger merger = new CustomerMerger(session);
      merger.setSrcCustomer(deleted);
      merger.setDstCustomer(kept);
      // A null error means the pair was accepted as source and destination.
      assertNull(merger.getError());
      merger.merge(new ProgressTracker());
      session.commit();
      // The kept customer had no rewards of its own, so its sum equals the 30 moved over.
      assertEquals(30, session.queryInt("select sum(crd_amount) from gs_cust_rewards where crd_customer_id=?", kept.f_id));
      assertEquals(50, session.queryInt("select sum(crd_amount) from gs_cust_rewards where crd_customer_id=?", other.f_id));
      // The source customer's row itself is gone, while the other customer's 50 above is
      // untouched.
      assertEquals(0, session.queryInt("select count(*) from gs_customer where f_id=?", deleted.f_id));
    } finally {
      session.close();
    }
  }
}
