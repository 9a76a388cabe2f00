/*
 * Defines the selectable table columns for Person records in the same shape as the Location
 * columns: a flat columnClasses array, a columnTree grouping them under 基本情報, and one nested
 * subclass per column that sets title and width and overrides extractValue. Values are reached
 * through the Person itself, through getCustomer for customer data, or through getBranch for
 * household address and phone data. A few columns keep transient per-instance caches built lazily
 * from the person's session on the first extractValue call: the location ClassTree and the JAN
 * generator. Their clearCache overrides drop them so that the next call rebuilds them. Because the
 * fields are transient, they are also dropped on serialization.
 */
package com.cm55.gs.gui.varcol;

import com.cm55.gs.db.RootNodeHolder;
import com.cm55.gs.db.ObjectTreeNode;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.GroupMember;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.misc.Alignment;
import com.cm55.gs.orm.Record;
import com.cm55.util.Bean;
import com.cm55.util.EDate;
import com.cm55.util.TextUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Base for every Person column; T is the value type extractValue returns, bounded by Comparable.
 */
@Bean
public abstract class PersonVarColumn<T extends Comparable<T>> extends VarColumn<Person, T> {

  private static final long serialVersionUID = 1L;

  /**
   * A raw Class array is cast unchecked because Java cannot create generic Class arrays. The
   * classes and their order match the leaves of columnTree exactly, so a new column must be added
   * to both lists.
   */
  @SuppressWarnings("unchecked") 
  public static final Class<VarColumn<Person, ?>>[] columnClasses = new Class[] {
    
    Code.class,
    StrikedType.class,
    DeletedDate.class,
    Name.class,
    Yomi.class,
    Remarks.class,
    InstoreJan.class,
    RewardsRegister.class,
    InhibitDM.class,
    ClosingDay.class,
    ZipCode.class,
    Address1.class,
    Address2.class,
    LocationPath.class,
    LocationNode.class,
    
    Phone.class,
    Fax.class,
    PersonPhone.class,
    PersonMail.class,
    
    Birthday.class,
    Age.class, 
    
    Sex.class,
    
    Groups.class,

  };

//すべての列を表すノード
  public static final RootNodeHolder columnTree = new RootNodeHolder(
    new ObjectTreeNode("ルート", 
      new ObjectTreeNode("基本情報", 
        new ObjectTreeNode(Code.class),
        new ObjectTreeNode(StrikedType.class),
        new ObjectTreeNode(DeletedDate.class),
        new ObjectTreeNode(Name.class),
        new ObjectTreeNode(Yomi.class),
        new ObjectTreeNode(Remarks.class),
        new ObjectTreeNode(InstoreJan.class),
        new ObjectTreeNode(RewardsRegister.class),
        new ObjectTreeNode(InhibitDM.class),
        new ObjectTreeNode(ClosingDay.class),
        new ObjectTreeNode(ZipCode.class),
        new ObjectTreeNode(Address1.class),
        new ObjectTreeNode(Address2.class),
        new ObjectTreeNode(LocationPath.class),
        new ObjectTreeNode(LocationNode.class),
        new ObjectTreeNode(Phone.class),
        new ObjectTreeNode(Fax.class),
        new ObjectTreeNode(PersonPhone.class),
        new ObjectTreeNode(PersonMail.class), 
        new ObjectTreeNode(Birthday.class),
        new ObjectTreeNode(Age.class), 
        new ObjectTreeNode(Sex.class),
        new ObjectTreeNode(Groups.class)
        )
      )
    ) { 
      // Only Class items are leaves; the String grouping nodes (ルート, 基本情報) act as branches.
      public boolean isLeaf(Object item) {
        return (item instanceof Class); 
      }
      // A leaf's label is the name in its VarColumnInfo annotation, for example 顧客コード for
      // Code.class. A listed class lacking that annotation would make info null and throw here.
      // Grouping nodes use toString.
      public String getLabel(Object item) {
        if (item instanceof Class) {
          Class<?> columnClass = (Class<?>)item;
          VarColumnInfo info = columnClass.getAnnotation(VarColumnInfo.class);
          return info.name();
        } else return item.toString();
      }
    };
   
    @Override
    protected Class<Person> getRecordClass() {
      return Person.class;
    }

    /**
     * Never meant to run, since each concrete column overrides it. With assertions on, this fails;
     * otherwise it returns null.
     */
    @Override
    protected T extractValue(Person person) { assert false; return null; }
    
    /**
     * Builds a new set containing only Person.class on each call, so callers may modify the result
     * freely.
     */
    @Override
    protected Set<Class<? extends Record>> getRecordTypes() {
        Set<Class<? extends Record>> set = new HashSet<>();
        set.add(Person.class);
        return set;
    }

    @VarColumnInfo(
        name = "所属グループ", 
        description = "個人の所属するグループ（複数）")
      @Bean
      public static class Groups extends PersonVarColumn<String> {
        
        private static final long serialVersionUID = 1L;
       
        public Groups() {
          title = "所属グループ";
          width = 200;
        }

        /**
         * Each call fetches the GroupMember store from the person's session and looks up group
         * labels by the person's f_id. Nothing is cached between rows. The labels are joined with
         * 、, so membership in groups A and B shows as A、B.
         */
        @Override
        protected String extractValue(Person person) {
          GroupMember.GroupMemberStore memberStore = person.getSession().getStore(GroupMember.class);
          return TextUtil.join(memberStore.findGroupLabels(person.f_id), "、");
        }
        
      }
    
    @VarColumnInfo(
        name = "誕生日", 
        description = "誕生日")
      @Bean
      public static class Birthday extends PersonVarColumn<String> {
        
        private static final long serialVersionUID = 1L;
       
        public Birthday() {
          title = "誕生日";
          width = 100;
        }

        /**
         * A null person or a missing birthday both give an empty string. Otherwise the text is
         * EDate's toString.
         */
        @Override
        protected String extractValue(Person person) {
          if (person == null || person.psn_birth_day == null) return "";
          return person.psn_birth_day.toString();
        }
        
      }
    
    @VarColumnInfo(
        name = "年齢", 
        description = "年齢")
      @Bean
      public static class Age extends PersonVarColumn<String> {
        
        private static final long serialVersionUID = 1L;
       
        /**
         * Created once on the first age calculation and reused, so every row this instance renders
         * is measured against the same date. There is no clearCache override for it, so it
         * persists until the instance is discarded or deserialized, since transient fields come
         * back null.
         */
        private transient EDate referenceDate;
        
        public Age() {
          title = "年齢";
          width = 60;
        }
        
        @Override
        public Alignment getAlignment() {
          return Alignment.RIGHT;
        }

        /**
         * Values are Strings, so any ordering through Comparable is textual, with 10 before 9. For
         * example, a person born on a given day who has turned 42 by referenceDate shows as 42.
         * Empty text means no birthday is known.
         */
        @Override
        protected String extractValue(Person person) {
          if (person == null || person.psn_birth_day == null) return "";
          {
            if (referenceDate == null) referenceDate = new EDate();
            return ""+person.psn_birth_day.ageAt(referenceDate);
          }
        }
        
      }
    
    @VarColumnInfo(
        name = "性別", 
        description = "性別")
      @Bean
      public static class Sex extends PersonVarColumn<String> {
        
        private static final long serialVersionUID = 1L;
       
        public Sex() {
          title = "性別";
          width = 100;
        }

        @Override
        protected String extractValue(Person person) {
          // Shows the desc text of the person's Sex value.
          return person.getSex().desc;
        }
        
      }
    
    @VarColumnInfo(
        name = "地域パス", 
        description = "地域分類での項目パス")
      @Bean
      public static class LocationPath extends PersonVarColumn<String> {
        
        private static final long serialVersionUID = 1L;
       
        /**
         * The LOCATION class tree, cached after the first lookup so that rows do not each reload
         * it from the session.
         */
        private transient ClassTree locationTree;
        
        public LocationPath() {
          title = "地域パス";
          width = 200;
        }

        /**
         * Dropping the tree forces the next extractValue to reload it, which picks up changes to
         * the location classification.
         */
        @Override
        protected void clearCache() {
          locationTree = null;
        }
        
        @Override
        protected String extractValue(Person person) {
          // The tree is fetched lazily through the session of the first person seen. Later rows
          // reuse it even if they come from another session, until clearCache runs.
          if (locationTree == null) {
            ClassTree.ClassTreeStore ctStore = person.getSession().getStore(ClassTree.class);
            locationTree = ctStore.getTree(ClassTree.LOCATION);
          }
          // The node is looked up by the f_id of the person's branch. A branch not present in the
          // tree gives an empty string. Otherwise the full path from the top is joined with ＞,
          // such as A＞B＞C.
          ClassTree.Node node = locationTree.findNode(person.getBranch().f_id);
          if (node == null) return "";
          return node.getPathString("＞");
        }
        
      }
    
    @VarColumnInfo(
      name = "地域項目", 
      description = "地域分類での項目パス")
    @Bean
    public static class LocationNode extends PersonVarColumn<String> {
      
      private static final long serialVersionUID = 1L;
     
      /**
       * Separate cache from LocationPath's, loaded the same way; each column instance holds its
       * own copy.
       */
      private transient ClassTree locationTree;
      
      public LocationNode() {
        title = "地域項目";
        width = 80;
      }

      @Override
      protected void clearCache() {
        locationTree = null;
      }
      
      /**
       * Same lazy tree load and branch lookup as LocationPath, but only the matched node's own
       * name is returned, such as C rather than A＞B＞C. A branch with no node gives an empty
       * string.
       */
      @Override
      protected String extractValue(Person person) {
        if (locationTree == null) {
          ClassTree.ClassTreeStore ctStore = person.getSession().getStore(ClassTree.class);
          locationTree = ctStore.getTree(ClassTree.LOCATION);
        }
        ClassTree.Node node = locationTree.findNode(person.getBranch().f_id);
        if (node == null) return "";
        return node.getName();
      }
      
    }
    
    @VarColumnInfo(
      name = "名称", 
      description = "個人名称")
    @Bean
    public static class Name extends PersonVarColumn<String> {
      
      private static final long serialVersionUID = 1L;
     
      public Name() {
       title = "名称";
       width = 100;
      }

      @Override
      protected String extractValue(Person person) {
        // Returns the person's psn_name field directly, with no null substitution.
        return person.psn_name;
      }
    
    }

    @VarColumnInfo(
      name = "よみ", 
      description = "個人名称のよみ")
    @Bean
    public static class Yomi extends PersonVarColumn<String> {
      
      private static final long serialVersionUID = 1L;
     
      public Yomi() {
       title = "よみ";
       width = 100;
      }

      @Override
      protected String extractValue(Person person) {
        // Returns psn_yomi directly, with no null substitution.
        return person.psn_yomi;
      }
    
    }

    @VarColumnInfo(
        name = "備考", 
        description = "個人の備考")
      @Bean
      public static class Remarks extends PersonVarColumn<String> {
        
        private static final long serialVersionUID = 1L;
       
        public Remarks() {
          title = "備考";
          width = 200;
        }

        /**
         * A null psn_remarks is shown as an empty string.
         */
        @Override
        protected String extractValue(Person person) {
          if (person.psn_remarks != null) return person.psn_remarks;
          return "";
        }
        
      }
    
    @VarColumnInfo(
        name = "DM不可", 
        description = "DM不可顧客")
      @Bean
      public static class InhibitDM extends PersonVarColumn<String> {
        
        private static final long serialVersionUID = 1L;
       
        public InhibitDM() {
          title = "DM×";
          width = 50;
        }

        @Override
        public Alignment getAlignment() {
          return Alignment.CENTER;
        }
        
        /**
         * The customer's cst_inhibit_dm flag becomes × when set and empty otherwise. It is
         * centred, as a marker column.
         */
        @Override
        protected String extractValue(Person person) {
          return person.getCustomer().cst_inhibit_dm ? "×":"";
        }
        
      }
    
    @VarColumnInfo(
        name = "ポイントカード", 
        description = "ポイントカード登録済顧客")
      @Bean
      public static class RewardsRegister extends PersonVarColumn<Boolean> {
        
        private static final long serialVersionUID = 1L;
       
        public RewardsRegister() {
          title = "ポ";
          width = 50;
        }

        @Override
        public Alignment getAlignment() {
          return Alignment.CENTER;
        }
        
        /**
         * Keeps the raw Boolean as the column value. Only the displayed text is replaced, by
         * valueToString below.
         */
        @Override
        protected Boolean extractValue(Person person) {
          return person.getCustomer().cst_rewards_register;
        }
        
        /**
         * Maps true to ☆ and false to an empty string for display.
         */
        @Override
        protected String valueToString(Boolean value) {
          if (value) return "☆";
          return "";
        }
        
       
      }
    
    @VarColumnInfo(
        name = "顧客コード", 
        description = "顧客のコード")
      @Bean
      public static class Code extends PersonVarColumn<Integer> {
        
        private static final long serialVersionUID = 1L;
       
        public Code() {
          title = "ｺｰﾄﾞ";
          width = 80;
        }

        /**
         * Customer code is numeric, so it is right-aligned.
         */
        @Override
        public Alignment getAlignment() {
          return Alignment.RIGHT;
        }
        
        /**
         * The value stays an Integer, so comparisons are numeric rather than textual.
         */
        @Override
        protected Integer extractValue(Person person) {
          return person.getCustomer().cst_code;
        }
        
      }
    
    @VarColumnInfo(
        name = "抹消タイプ", 
        description = "顧客の抹消タイプ")
      @Bean
      public static class StrikedType extends PersonVarColumn<String> {
        
        private static final long serialVersionUID = 1L;
       
        public StrikedType() {
          title = "抹消タイプ";
          width = 80;
        }

        /**
         * Shows the label of whatever getLocation returns on the person's customer.
         */
        @Override
        protected String extractValue(Person person) {
          return person.getCustomer().getLocation().label;
        }
        
      }
    
    @VarColumnInfo(
        name = "顧客締日", 
        description = "顧客の締日")
      @Bean
      public static class ClosingDay extends PersonVarColumn<String> {
        
        private static final long serialVersionUID = 1L;
       
        public ClosingDay() {
          title = "締日";
          width = 70;
        }

        @Override
        public Alignment getAlignment() {
          return Alignment.RIGHT;
        }
        
        /**
         * The closing day comes as ready-made text from the customer and is right-aligned like a
         * number.
         */
        @Override
        protected String extractValue(Person person) {
          return person.getCustomer().getClosingDayText();
        }
        
      }
    
    @VarColumnInfo(
        name = "抹消日", 
        description = "顧客の抹消日")
      @Bean
      public static class DeletedDate extends PersonVarColumn<String> {
        
        private static final long serialVersionUID = 1L;
       
        public DeletedDate() {
          title = "抹消日";
          width = 100;
        }

        /**
         * A customer with no deleted date gives an empty string; otherwise the text is EDate's
         * toString.
         */
        @Override
        protected String extractValue(Person person) {
          EDate date = person.getCustomer().getDeletedDate();
          if (date == null) return "";
          return date.toString();
        }
        
      }
    
    @VarColumnInfo(
        name = "インストアJAN", 
        description = "顧客コードから作成したインストアJAN")
      @Bean
      public static class InstoreJan extends PersonVarColumn<String> {
        
        private static final long serialVersionUID = 1L;
       
        public InstoreJan() {
          title = "インストアJAN";
          width = 100;
        }

        /**
         * The generator is built lazily from the InstoreJan configuration loaded through the first
         * person's session, then reused for later rows. Each value is generated from the
         * customer's cst_code. The config class is fully qualified because this nested column is
         * also named InstoreJan and would shadow it.
         */
        @Override
        protected String extractValue(Person person) {
          if (janGenerator == null)
            janGenerator = com.cm55.gs.db.config.InstoreJan.load(person.getSession()).createGenerator();
          return janGenerator.generate(person.getCustomer().cst_code);
        }

        /**
         * Discarding the generator makes the next row reload the configuration, so changed JAN
         * settings take effect.
         */
        @Override
        protected void clearCache() {
          janGenerator = null;
        }
        
        /**
         * Transient cache of the generator, rebuilt on demand after clearCache or deserialization.
         */
        private transient com.cm55.gs.db.config.InstoreJan.Generator janGenerator;
      }
    
    @VarColumnInfo(
      name = "郵便番号", 
      description = "世帯住所の郵便番号")
    @Bean
    public static class ZipCode extends PersonVarColumn<String> {
      
      private static final long serialVersionUID = 1L;
     
      public ZipCode() {
       title = "〒";
       width = 70;
      }

      /**
       * Household (branch) zip code, not one stored on the person.
       */
      @Override
      protected String extractValue(Person person) {
        return person.getBranch().getZipCode();
      }
    
    }

    @VarColumnInfo(
      name = "住所１", 
      description = "世帯住所１")
    @Bean
    public static class Address1 extends PersonVarColumn<String> {
      
      private static final long serialVersionUID = 1L;
     
      public Address1() {
       title = "住所1";
       width = 200;
      }

      /**
       * First address line of the person's branch.
       */
      @Override
      protected String extractValue(Person person) {
        return person.getBranch().getAddress1();
      }
    
    }

    @VarColumnInfo(
      name = "住所２", 
      description = "顧客住所２")
    @Bean
    public static class Address2 extends PersonVarColumn<String> {
      
      private static final long serialVersionUID = 1L;
     
      public Address2() {
       title = "住所2";
       width = 100;
      }

      /**
       * Second address line of the person's branch.
       */
      @Override
      protected String extractValue(Person person) {
        return person.getBranch().getAddress2();
      }
    
    }

    @VarColumnInfo(
      name = "電話", 
      description = "世帯電話番号")
    @Bean
    public static class Phone extends PersonVarColumn<String> {
      
      private static final long serialVersionUID = 1L;
     
      public Phone() {
       title = "電話";
       width = 100;
      }

      /**
       * Household telephone from the branch; PersonPhone below gives the person's own number
       * instead.
       */
      @Override
      protected String extractValue(Person person) {
        return person.getBranch().getPhoneNumber();
      }
    
    }

    @VarColumnInfo(
        name = "個人携帯", 
        description = "携帯電話番号")
      @Bean
      public static class PersonPhone extends PersonVarColumn<String> {
        
        private static final long serialVersionUID = 1L;
       
        public PersonPhone() {
          title = "個人携帯";
          width = 100;
        }

        /**
         * The person's own mobile number rather than the branch phone. A null person yields an
         * empty string.
         */
        @Override
        protected String extractValue(Person person) {
          if (person == null) return "";
          return person.getPhoneNumber();
        }
        
      }
    
    
    @VarColumnInfo(
      name = "FAX", 
      description = "世帯FAX番号")
    @Bean
    public static class Fax extends PersonVarColumn<String> {
      
      private static final long serialVersionUID = 1L;
     
      public Fax() {
       title = "FAX";
       width = 100;
      }

      /**
       * Fax number of the person's branch.
       */
      @Override
      protected String extractValue(Person person) {
        return person.getBranch().getFaxNumber();
      }
    
    }

    @VarColumnInfo(
      name = "個人メール", 
      description = "個人のメールアドレス")
    @Bean
    public static class PersonMail extends PersonVarColumn<String> {
      
      private static final long serialVersionUID = 1L;
     
      public PersonMail() {
       title = "個人メール";
       width = 100;
      }

      /**
       * The person's own mail address. A null person gives an empty string, while a null address
       * is passed through unchanged.
       */
      @Override
      protected String extractValue(Person person) {
        if (person == null) return "";
        return person.getMailAddress();
      }
    
    }


}
