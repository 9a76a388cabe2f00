/*
 * Wraps the three kinds of message destination: a person by mobile, a household by phone or fax,
 * and a group by phone or fax. Each subclass's toString builds the display text from a prefix and
 * the name or names.
 */
package com.cm55.gs.db.br;

/**
 * 受信者一覧の親クラス.
 */
public class Recipient {

    /** 携帯 */
    public static class PersonRecipient extends Recipient {

        public Person person;

        public PersonRecipient(Person person)
        {
            this.person = person;
        }

        @Override
        public String toString()
        {
            // The person's name follows a fixed mobile prefix.
            return "携帯：" + person.psn_name;
        }
    }

    /** 世帯 */
    public static class HouseholdRecipient extends Recipient {

        public HouseholdRecipient(Household household, boolean fax, Person[] members)
        {
            this.household = household;
            this.fax = fax;
            this.members = members;
        }
        /** 世帯 */
        public Household household;

        public boolean fax;

        public Person[] members;

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            // The fax flag alone picks the prefix, for households and groups alike.
            if (fax) builder.append("FAX：");
            else builder.append("電話：");

            // With null members only the prefix remains, for example "FAX：". Names are otherwise
            // joined by "、".
            if (members != null) {
                for (int i = 0; i < members.length; i++) {
                    if (i > 0) builder.append("、");
                    builder.append(members[i].psn_name);
                }
            }
            return builder.toString();
        }
    }

    /** グループ */
    public static class GroupRecipient extends Recipient {

        public GroupRecipient(Group2 group, boolean fax)
        {
            this.group = group;
            this.fax = fax;
        }

        public Group2 group;

        public boolean fax;

        @Override
        public String toString()
        {
             StringBuilder builder = new StringBuilder();
             if (fax) builder.append("FAX：");
             else builder.append("電話：");
             // Only the group name follows the prefix, and members are not listed.
             builder.append(group.grp_name);
             return builder.toString();

        }
    }
}
