/*
 * Stores an employee row with an active flag and a link to a Person record, which supplies the
 * name. Its store answers whether any staff is active, finds staff by person ID and builds a tree
 * of active staff persons grouped through Gojuon.
 */
package com.cm55.gs.db.staff;

import com.cm55.gs.db.ObjectTreeNode;
import com.cm55.gs.db.br.Gojuon;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.br.Person.PersonStore;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import java.util.ArrayList;
import java.util.List;

/**
 * 従業員
 */
@TableMapping(tableName = "gs_staff", keyClass = Staff.StaffStore.class, sequenceName = "stf")
public class Staff extends Record {

	/** アクティブかどうか */
	@Column(label="アクティブ")
	public boolean stf_active = true;
	
	/** 個人情報ID */
	@Column(label="個人情報ID", indexed=true, refClass=Person.class)
	public Long stf_person_id;
	
	/**
	 * 個人情報の名前を取得する
	 */
	public String getName() {
	  // Goes through getPerson, so each call looks up the Person by stf_person_id in its store.
	  return getPerson().psn_name;
	}
	
	public Person getPerson() {
	  PersonStore ps = getSession().getStore(Person.class);
	  return ps.findRecord(stf_person_id);
	}
	
  /**
   * 従業員ストア
   */
  public static final class StaffStore extends RecordStore<Staff> {

    public StaffStore(Session session, EntityMapping emap) {
      super(session, emap);
    }

    public boolean isAnyActive() {
      // Counts active rows; any count above zero means true.
      long l = session.queryInt("select count(*) from gs_staff where stf_active=1");
      if (l > 0) return true;
      return false;
    }
    
    public Staff findByPersonId(Long personId) {
      Staff[] staves = getRecordsWhere(null, "stf_person_id="+personId);
      if (staves.length == 0) return null;
      // Each person is expected to link to at most one staff row; with assertions off the first
      // match is returned.
      assert staves.length == 1;
      return staves[0];
    }
    
    /**
     * 従業員ツリーを構築する。
     */
    public ObjectTreeNode buildTree() {
      
      // 個人情報ストアを取得。
      PersonStore ps = getSession().getStore(Person.class);
      
      // 個人情報を取得するクエリ
      QueryResult qr = getSession().query("select B.* from gs_staff A left outer join br_person B on A.stf_person_id=B.f_id where A.stf_active=1");
      
      // 個人情報を取得する
      List<Person> list = new ArrayList<Person>();
      while (qr.next()) {
        // Rows come from the person table through the join, and the record kept is the one
        // cacheRecord returns.
        Person person = ps.readRecord(qr);
        person = ps.cacheRecord(person);
        list.add(person);
      }
      
      // 個人情報リストからツリーを構成する
      ObjectTreeNode root = Gojuon.buildTree(list.toArray(new Person[0]), "スタッフ");
      return root;
    }
  }
	
  /**
   * Static shortcut that gets the StaffStore from the session and asks isAnyActive.
   */
  public static boolean hasActiveStaff(Session session) {
    StaffStore ss = session.getStore(Staff.class);
    return ss.isAnyActive();
  }
}
