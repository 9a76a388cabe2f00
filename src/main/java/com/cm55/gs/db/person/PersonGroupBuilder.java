/*
 * Turns a person, and possibly their household, into a group. The caller sets the public fields,
 * may show buildGroupMessage as a confirmation, and then calls createGroup. createGroup works in
 * one transaction: it creates the group with a copied address and moves the person's customer
 * record to the group. It then either deletes the person or renames them and gives them the
 * group's customer record. Both methods use the same member count: when the person is discarded,
 * one is subtracted, and a count of zero means the household is deleted.
 */
package com.cm55.gs.db.person;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeStore;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Group2.GroupNodeFactory;
import com.cm55.gs.db.br.Group2.GroupStore;
import com.cm55.gs.db.br.GroupMember;
import com.cm55.gs.db.br.GroupMember.GroupMemberStore;
import com.cm55.gs.db.br.HouseholdTrack;
import com.cm55.gs.db.br.HouseholdTrack.HouseholdTrackStore;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Household.HouseholdStore;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Location.LocationStore;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.Customer.CustomerStore;
import com.cm55.gs.db.customer.CustomerRank;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.TradeStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PersonGroupBuilder {

  private static final Log log = LogFactory.getLog(PersonGroupBuilder.class);

  protected Session session;

  protected Person person;
  protected Household household;

  public String groupName;
  public String groupYomi;
  public boolean keepPersonInfo;
  public String personName;
  public String personYomi;

  /**
   * When true and members remain, the household's members are added as items under the group's
   * node in the group class tree.
   */
  public boolean eachIsGroupMember;

  public PersonGroupBuilder(Person person) {
    this.session = person.getSession();
    this.person = person;
    this.household = person.getHousehold();
  }

  public int getMemberCount() {
    // A person without a household counts as zero members.
    if (household == null) return 0;
    return household.countMembers();
  }

  public String buildGroupMessage() {
    StringBuilder buf = new StringBuilder();

    buf.append(person.psn_name + " さんのデータを使って新しいグループを作成します。\n");
    buf.append("グループ名は " + groupName + "/" + groupYomi + " になります。\n\n");
    if (keepPersonInfo) {
      buf.append(person.psn_name + " さんの個人情報は残されます。\n");
      buf.append("個人名は " + personName + "/" + personYomi + " になります。\n\n");
    } else {
      buf.append(person.psn_name + " さんの個人情報は消去されます。\n\n");
    }

    int count = getMemberCount();
    // A discarded person no longer counts. For example, a household of 1 becomes 0, and the
    // message says the household will be removed.
    if (!keepPersonInfo) count--;
    if (count > 0) {
      if (eachIsGroupMember) {
        buf.append("各個人はグループメンバーとなります。\n");
      } else {
        buf.append("各個人はグループメンバーとはなりません。\n");
      }
    } else {
      buf.append("個人情報が無くなるので、世帯も消去されます。\n");
    }
    return buf.toString();

  }

  public Group2 createGroup() {

    int count = getMemberCount();

    // トランザクションを開始する
    Transaction savePt = session.beginTransaction();
    try {
      LocationStore locStore = session.getStore(Location.class);
      /* 世帯からグループを生成するときは住所を複写する */
      Long newLocationId = household == null ? null : locStore.copyLocation(household.hsh_location_id);


      /* グループを生成する */
      GroupStore groupStore = session.getStore(Group2.class);
      // The group takes the copied location id, or null when the person has no household.
      Group2 group = groupStore.newRecord();
      group.grp_name = groupName;
      group.setYomi(groupYomi);
      group.grp_location_id = newLocationId;
      group.write(null);

      Customer newCustomer = null;
      CustomerStore customerStore = session.getStore(Customer.class);
      {
        /* グループに紐づいているCustomerレコードを取得する */
        newCustomer = customerStore.findByGroupId(group.f_id);

        /* もし、個人情報を残すのならば、グループと関連が無い状態とする。
         * 個人情報を残さないならば、直ちにCustomerレコードを削除する。
         */
        if (keepPersonInfo) {
          // When the person is kept, the customer found for the new group is unlinked from it here
          // and later given to the person. Otherwise it is deleted.
          newCustomer.cst_group_id = null;
          newCustomer.write(null);
        } else {
          newCustomer.delete(null);
        }
      }

      /*
       * 元のPersonに関連づいているCustomerレコードを見つける。
       * なければ生成する
       */
      Customer oldCustomer = customerStore.findByPersonId(person.f_id);
      // A person with no customer gets a new one with a fresh code and the NORMAL rank, so the
      // group always ends up with a customer.
      if (oldCustomer == null) {
        oldCustomer = customerStore.newRecord();
        oldCustomer.cst_code = customerStore.newCustomerCode();
        oldCustomer.cst_rank_id = CustomerRank.getOrCreate(session, CustomerRank.CustomerRankSystem.NORMAL).f_id;
      }

      /* 元のCustomerレコードはPersonから切り離し、グループに関連させる */
      oldCustomer.cst_group_id = group.f_id;
      // The old customer record moves to the group and keeps its code.
      oldCustomer.cst_person_id = null;
      oldCustomer.write(null);

      HouseholdTrackStore trackStore = session.getStore(HouseholdTrack.class);
      GroupMemberStore memberStore = session.getStore(GroupMember.class);
      /* 個人情報が残らない場合、履歴を抹消し、個人を消去する。*/
      if (!keepPersonInfo) {
        // The person's history and group memberships, and the in-charge links on trades, are
        // cleared before the person is deleted.
        trackStore.deleteForPerson(person.f_id);
        memberStore.deleteByPerson(person.f_id);

        /* この個人が担当の取引は担当を外す */
        TradeStore tradeStore = session.getStore(CustomerTrade.class);
        for (CustomerTrade c: tradeStore.getRecordsWhere(null, "ctd_in_charge_id=" + person.f_id)) {
          c.ctd_in_charge_id = null;
          c.write(null);
        }
        person.delete(null);
        // Mirrors the subtraction in buildGroupMessage, so the household is removed exactly when
        // the message said it would be.
        count--;
      } else {
        // The kept person is renamed and takes the new customer record, with the rank copied from
        // the old one.
        person.psn_name = personName;
        person.setYomi(personYomi);
        person.write(null);
        newCustomer.cst_person_id = person.f_id;
        newCustomer.cst_rank_id = oldCustomer.cst_rank_id;
        newCustomer.write(null);
      }

      /* 世帯メンバーがいなければ世帯を削除する */
      if (count == 0 && household != null) {
        /* 世帯履歴は抹消する */
        trackStore.onHouseholdDelete(household.f_id);

        /* 世帯レコードを削除する。 */
        HouseholdStore houseStore = session.getStore(Household.class);
        // The group uses the id returned by copyLocation, not the household's location id.
        houseStore.deleteWithLocation(household.f_id);
      }

      if (count > 0 && eachIsGroupMember) {
        ClassTreeStore ctStore = session.getStore(ClassTree.class);
        ClassTree ct = ctStore.getTree(ClassTree.GROUP_TREE);

        /* グループノードを取得するか生成する */
        Node node = ct.findNode(group.f_id);
        // An existing node for the group is reused. Otherwise one is created under the root with
        // the group name.
        if (node == null) {
          node = ((GroupNodeFactory)ct.getNodeFactory()).createNode();
          node.id = group.f_id;
          node.setName(groupName);
          ct.addChild(ct.getRootNode(), node);
        }

        /* 世帯メンバーを連れてくる */
        for (Long pid: household.getMemberIds()) {
          Item memberItem = ct.createItem();
          memberItem.id = pid;
          ct.addItems(new Item[]{memberItem}, node, -1, false);
        }
        // The tree is written once, after all the member items have been added.
        ct.write(null);
      }
      // トランザクション完了
      savePt.commit();
      // Commits before returning the new group.
      return group;
    } finally {
      savePt.rollback();
    }
  }

}
