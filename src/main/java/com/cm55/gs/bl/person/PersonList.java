/*
 * Holds the ids of all persons in br_person, loaded on the first size or getSlot call and ordered
 * by reading, name and then id. Rows can be added, removed along with their customer data in one
 * transaction, or replaced wholesale from an id array; reset drops the list so the next access
 * reloads it. Each PersonSlot keeps only an id and looks up the Person and its related records
 * through the shared session.
 */
package com.cm55.gs.bl.person;

import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.ArrayConverter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class PersonList {
  
  private static final Logger LOG = LogFactory2.getLogger(PersonList.class);
  private Session session;
  
  private List<PersonSlot> slots;
  
  public PersonList(Session session) {
    this.session = session;
  }
  
  public int size() {
    load();
    return slots.size();
  }

  public PersonSlot getSlot(int row) {
    load();
    return slots.get(row);
  }
  
  /**
   * A linear search that does not call load, so the list must already be loaded; it returns -1
   * when the id is absent.
   */
  public int indexOfPerson(Long personId) {
    for (int i = 0; i < slots.size(); i++) {
      if (slots.get(i).personId.equals(personId)) return i;
    }
    return -1;
  }
  
  public void reset() {
    slots = null;
  }
  
  private void load() {
    if (slots != null) return;
    // f_id as the last key makes the order fixed for persons who share both reading and name.
    Long[] ids = session.queryValues(Long.class, "select f_id from br_person order by psn_yomi,psn_name,f_id");
    slots = new ArrayConverter<Long,PersonSlot>(PersonSlot.class) {
      public PersonSlot convert(Long id) {
        return new PersonSlot(id);
      }
    }.convertToArrayList(ids);
  }
  
  /**
   * Appends at the end without re-sorting and returns the new row; for example, it returns 5 when
   * the list held 5 entries.
   */
  public int addPerson(Long personId) {
    slots.add(new PersonSlot(personId));
    return slots.size() - 1;
  }
  
  public boolean removePerson(int row) {
    Person person = getSlot(row).getPerson();
    // The person's customer rows and the person itself are deleted in one transaction, so either
    // both go or neither does.
    Transaction savept = session.beginTransaction();
    try {
      Customer.CustomerStore storeCust = session.getStore(Customer.class);
      storeCust.deleteForPerson(person.f_id);
      person.deleteRecord(null);
      savept.commit();
      // The row is removed only after the commit, so a DbException leaves the list unchanged and
      // the method returns false.
      slots.remove(row);
      return true;
    } catch (DbException e) {
      savept.rollback();
      return false;
    }
  }

  /**
   * Returns the ids in current row order, the same form setPersonIds accepts.
   */
  public Long[] getPersonIds() {
    return new ArrayConverter<PersonSlot,Long>(Long.class) {
      public Long convert(PersonSlot item) {
        return item.personId;
      }
    }.convertCollection(slots);
  }
  
  /**
   * Replaces the list without querying; because slots is then non-null, a later load keeps this
   * list.
   */
  public void setPersonIds(Long[] personIds) {
    PersonSlot[] slaus = new ArrayConverter<Long, PersonSlot>(PersonSlot.class) {
      public PersonSlot convert(Long id) {return new PersonSlot(id);}
    }.convertToArray(personIds);
    slots = new ArrayList<>(slaus.length);
    for (int i = 0; i < slaus.length; i++) slots.add(slaus[i]);
  }
  
  public class PersonSlot {
    
    public final Long personId;
    
    private PersonSlot(Long personId) {
      this.personId = personId;
    }
    
    public Person getPerson() {
      return session.getRecord(personId);
    }

    public Location getPersonInfo() {
      return getPerson().getBranch();
    }
          
    public Customer getCustomer() {
      return getPerson().getCustomer();
    }
    
  }
  
}
