/*
 * Wraps a person, a household with its members, a group, or nothing as list items, and each item's
 * toString gives the label that is shown for it.
 */
package com.cm55.gs.db.br;

/**
 * 世帯・グループ・個人の項目
 */
public class MailUser {
  
  public static class PersonItem extends MailUser {
    public Person person;
    public PersonItem(Person person) { this.person = person; }
    /**
     * The label is a fixed prefix followed by the person's name.
     */
    public String toString() { return "個人："+person.psn_name; }
  }
  
  public static class HouseholdItem extends MailUser {
    public Household household;
    public Person[] members;
    public HouseholdItem(Household household, Person[] members) {
      this.household = household; this.members = members;
    }
    /**
     * Member names are joined with the Japanese comma after the prefix; when members is null, only
     * the prefix is returned.
     */
    public String toString() {
      StringBuilder b = new StringBuilder();
      b.append("世帯メール：");
      if (members != null) {
        for (int i = 0; i < members.length; i++) {
          if (i > 0) b.append("、");
          b.append(members[i].psn_name);
        }
      }
      return b.toString();
    }
  }
  
  public static class GroupItem extends MailUser {
    public Group2 group;
    public GroupItem(Group2 group) {
      this.group = group;
    }
    public String toString() {
      StringBuilder b = new StringBuilder();
      b.append("グループメール：");
      b.append(group.grp_name);      
      return b.toString();
    }    
  }

  /**
   * Package-private item whose label is an empty string.
   */
  static class EmptyItem extends MailUser {
    public String toString() { return ""; }
  }
  
}
