/*
 * Defines the columns a customer list can show, one nested subclass per column, each turning a
 * Customer into one display value through computeValue, which extractValue forwards to.
 * columnClasses holds the column classes in a fixed order, and columnGroups arranges column
 * classes under named headings as a tree whose leaf labels come from each class's VarColumnInfo
 * annotation. Several columns keep a lookup object in a transient field, built from the first
 * customer's session on first use and dropped by clearCache. getRecordTypes tells the caller that
 * Customer is the only record type these columns read.
 */
package com.cm55.gs.gui.varcol;

import com.cm55.gs.db.ObjectTreeNode;
import com.cm55.gs.db.RootNodeHolder;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.GroupMember;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.misc.Alignment;
import com.cm55.gs.orm.Record;
import com.cm55.util.Bean;
import com.cm55.util.EDate;
import com.cm55.util.TextUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * 顧客のVarColumn.
 */
@Bean
public abstract class CustomerVarColumn<T extends Comparable<T>>  extends VarColumn<Customer, T> {
  private static final long serialVersionUID = 1;

  /** 
   * 顧客列のリスト. 
   */
  public static final Class<VarColumn<Customer,?>>[] columnClasses = 
    new Class[] {
      
      /* 基本情報 */
      
      Kind.class,
      StrikedType.class,
      DeletedDate.class,
      Code.class,
      InstoreJan.class,
      Name.class, Yomi.class,
      
      
      /* 取引情報 */
      
      RewardsRegister.class,
      InhibitDM.class, 
      ClosingDay.class,
      
      /* 所在情報 */
      
      ZipCode.class, Address1.class, Address2.class, LocationPath.class,
      LocationNode.class,
      
      /* 個人情報 */
      
      PersonPhone.class,
      PersonMail.class,
      Birthday.class, Age.class, 
      Sex.class, 
      PersonGroups.class,
      
      /* グループ情報 */
      
      IsMaker.class, IsSupplier.class
  };
  
  
  /** 列クラスを葉とし、その表示名を注釈から得る列グループのツリー. */
  public static final RootNodeHolder columnGroups 
  = new RootNodeHolder(   new ObjectTreeNode("ルート",new ObjectTreeNode[] {
        new ObjectTreeNode("基本情報", new ObjectTreeNode[] {
          new ObjectTreeNode(Kind.class),
          new ObjectTreeNode(StrikedType.class),
          new ObjectTreeNode(DeletedDate.class),
          new ObjectTreeNode(Code.class),
          new ObjectTreeNode(InstoreJan.class),
          new ObjectTreeNode(Name.class),
          new ObjectTreeNode(Yomi.class),
        }),
        new ObjectTreeNode("所在情報", new ObjectTreeNode[] {
          new ObjectTreeNode(ZipCode.class),
          new ObjectTreeNode(Address1.class),
          new ObjectTreeNode(Address2.class),
          new ObjectTreeNode(LocationPath.class),
          new ObjectTreeNode(LocationNode.class),
          new ObjectTreeNode(Phone.class),
          new ObjectTreeNode(Fax.class),
        }),
        new ObjectTreeNode("取引情報", new ObjectTreeNode[] {
          new ObjectTreeNode(RewardsRegister.class),
          new ObjectTreeNode(InhibitDM.class),
          new ObjectTreeNode(ClosingDay.class),
        }),
        new ObjectTreeNode("個人情報", new ObjectTreeNode[] {
          new ObjectTreeNode(PersonPhone.class),
          new ObjectTreeNode(PersonMail.class),
          new ObjectTreeNode(Birthday.class),
          new ObjectTreeNode(Age.class),
          new ObjectTreeNode(Sex.class),
          new ObjectTreeNode(PersonGroups.class),
          
        }),
        new ObjectTreeNode("グループ情報", new ObjectTreeNode[] {
          new ObjectTreeNode(IsMaker.class),
          new ObjectTreeNode(IsSupplier.class),
        }),
      })
    ) {

    // Only Class objects are leaves, so the heading nodes such as 基本情報 are treated as branches
    // while every column class below them is a leaf.
    @Override
    public boolean isLeaf(Object object) {
      return object instanceof Class;
    }
    
    @Override
    public String getLabel(Object object) {
      // A column class is labelled by its VarColumnInfo name, for example Kind.class gives 顧客種類;
      // every leaf class must carry that annotation because vci is used without a null check.
      // Heading nodes fall back to toString.
      if (object instanceof Class) {
        VarColumnInfo vci = 
          ((Class<VarColumn<?,?>>)object).getAnnotation(VarColumnInfo.class);
        return vci.name();
      }
      return object.toString();
    }
  };
  
  /** 顧客のクラス. */
  @Override
  protected Class<Customer> getRecordClass() {
    return Customer.class;
  }
  
  /**
   * 基本列.
   *
   */
  @VarColumnInfo(name="顧客種類",description="顧客の種類")
  @Bean
  public static class Kind extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1;
    public Kind() {
      title = "種類";
      width = 60;
    }
    /**
     * Person is tested before group, so a customer that has both reports 個人, and one that has
     * neither reports 不明.
     */
    protected String computeValue(Customer customer) {
      if (customer.getPerson() != null) return "個人";
      if (customer.getGroup() != null) return "グループ";
      return "不明";
    }   
  }
  
  @VarColumnInfo(name="抹消タイプ", description="顧客の抹消タイプ")
  @Bean
  public static class StrikedType extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1;
    public StrikedType() {
      title = "抹消タイプ";
      width = 80;
    }
    protected String computeValue(Customer customer) {
      // Reads the label of getLocation() with no null check, so every customer shown must have a
      // non-null location.
      return customer.getLocation().label;
    }
  }
  
  @VarColumnInfo(name="抹消日", description="顧客の抹消日")
  @Bean 
  public static class DeletedDate extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1;
    public DeletedDate() {
      title = "抹消日";
      width = 100;
    }
    protected String computeValue(Customer customer) {
      EDate date = customer.getDeletedDate();
      // Customers without a deleted date show an empty cell instead of a date string.
      if (date == null) return "";
      return date.toString();
    }
    
  }
  
  @VarColumnInfo(name="顧客コード",description="顧客のコード")
  @Bean
  public static class Code extends CustomerVarColumn<Integer> {
    private static final long serialVersionUID = 1;
    public Code() {
      title = "ｺｰﾄﾞ";
      width = 80;
    }
    /**
     * Right alignment suits the numeric code; because T is Integer, rows sort by numeric value
     * rather than by text.
     */
    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }
    protected Integer computeValue(Customer customer) {
      return customer.cst_code;
    }
  }
  
  @VarColumnInfo(name="インストアJAN",description="顧客コードから作成したインストアJAN")
  @Bean
  public static class InstoreJan extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1;
    public InstoreJan() {
      title = "インストアJAN";
      width = 100;
    }
    /**
     * Built from the session's InstoreJan configuration on first use and reused for later rows
     * until clearCache sets it back to null; being transient, it is also rebuilt after
     * deserialization.
     */
    private transient com.cm55.gs.db.config.InstoreJan.Generator janGenerator;
    protected String computeValue(Customer customer) {
      if (janGenerator == null) {
        // The generator comes from the first customer's session, so every customer passed to the
        // same column instance should belong to that session.
        janGenerator = com.cm55.gs.db.config.InstoreJan.load(customer.getSession()).createGenerator();
      }
      // The JAN string is derived only from the customer's numeric code by the configured
      // generator.
      return janGenerator.generate(customer.cst_code);
    }
    protected void clearCache() {
      janGenerator = null;
    }
  }
  
  @VarColumnInfo(name="顧客名称", description="顧客の名称")
  @Bean
  public static class Name extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1;
    public Name() {
      title = "名称";
      width = 200;
    }
    protected String computeValue(Customer customer) {
      return customer.getName();
    }
  }
  
  @VarColumnInfo(name="顧客名称よみ", description="顧客名称のよみ")
  @Bean
  public static class Yomi extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1;
    public Yomi() {
      title = "よみ";
      width = 200;
    }
    protected String computeValue(Customer customer) {
      return customer.getYomi();
    }
  }
  
  /* 所在情報 */
  
  @VarColumnInfo(name="郵便番号", description="顧客住所の郵便番号")
  @Bean
  public static class ZipCode extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1;
    public ZipCode() {
      title = "〒";
      width = 70;
    }
    protected String computeValue(Customer customer) {
      // getArea() is used with no null check, so each customer must have an area; the same holds
      // for the other address, phone and fax columns.
      return customer.getArea().getZipCode();
    }
  }
  
  @VarColumnInfo(name="住所１", description="顧客住所１")
  @Bean
  public static class Address1 extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1;
    public Address1() {
      title = "住所1";
      width = 100;
    }
    protected String computeValue(Customer customer) {
      return customer.getArea().getAddress1();
    }
  }
  
  @VarColumnInfo(name="住所２", description="顧客住所２")
  @Bean
  public static class Address2 extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1;
    public Address2() {
      title = "住所2";
      width = 100;
    }
    protected String computeValue(Customer customer) {
      return customer.getArea().getAddress2();
    }
  }
  
  @VarColumnInfo(name="地域パス",description="地域分類での項目パス")
  @Bean
  public static class LocationPath extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1;
    public LocationPath() {
      title = "地域パス";
      width = 200;
    }
    
    /**
     * Cached LOCATION classification tree, loaded once through the session's ClassTree store and
     * reset by clearCache so the next row reloads it.
     */
    private transient ClassTree locationTree;
    @Override
    protected void clearCache() {
      locationTree = null;
    }
    @Override
    protected String computeValue(Customer customer) {
      if (locationTree == null) {
        ClassTree.Store ctStore = customer.getSession().getStore(ClassTree.class);
        locationTree = ctStore.getTree(ClassTree.LOCATION);
      }
      // The customer's area id is looked up in the location tree; an area that is not in the tree
      // yields an empty cell.
      ClassTree.Node node = locationTree.findNode(customer.getArea().f_id);
      if (node == null) return "";
      // Shows the node's whole path with ＞ as the separator, whereas LocationNode shows only the
      // node's own name.
      return node.getPathString("＞");
    }    
  }
  
  @VarColumnInfo(name="地域項目",description="地域分類での該当項目")
  @Bean
  public static class LocationNode extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1;
    public LocationNode() {
      title = "地域項目";
      width = 80;
    }
    
    private transient ClassTree locationTree;
    @Override
    protected void clearCache() {
      locationTree = null;
    }
    @Override
    protected String computeValue(Customer customer) {
      // Same lazy load as LocationPath, but kept in this instance's own field, so each column
      // loads the tree separately.
      if (locationTree == null) {
        ClassTree.Store ctStore = customer.getSession().getStore(ClassTree.class);
        locationTree = ctStore.getTree(ClassTree.LOCATION);
      }
      ClassTree.Node node = locationTree.findNode(customer.getArea().f_id);
      if (node == null) return "";
      // Only the matched node's own name is returned, without its ancestors.
      return node.getName();
    }
  }
  
  
  @VarColumnInfo(name="電話", description="顧客電話番号")
  @Bean
  public static class Phone extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1;
    public Phone() {
      title = "電話";
      width = 100;
    }
    protected String computeValue(Customer customer) {
      return customer.getArea().getPhoneNumber();
    }
  }
  
  @VarColumnInfo(name="FAX",description="顧客FAX番号")
  @Bean   
  public static class Fax extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1;
    public Fax() {
      title = "FAX";
      width = 100;
    }
    protected String computeValue(Customer customer) {
      return customer.getArea().getFaxNumber();
    }
  }
  
  /* 取引情報 */

  @VarColumnInfo(name="ポイントカード",description="ポイントカード登録済顧客")
  @Bean  
  public static class RewardsRegister extends CustomerVarColumn<Boolean> {
    private static final long serialVersionUID = 1;
    public RewardsRegister() {
      title = "ポ";
      width = 50;
    }
    /**
     * Centred because the cell holds a single mark rather than text.
     */
    public Alignment getAlignment() {
      return Alignment.CENTER;
    }
    protected Boolean computeValue(Customer customer) {
      return customer.cst_rewards_register;
    }
    @Override
    protected String valueToString(Boolean column) {
      // True shows ☆ and false shows an empty cell; the value is unboxed here, so computeValue
      // must not return null.
      if (column) return "☆";
      return "";
    }
    
  }
  
  @VarColumnInfo(name="DM不可",description="DM不可顧客")
  @Bean  
  public static class InhibitDM extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1;
    public InhibitDM() {
      title = "DM×";
      width = 50;
    }
    public Alignment getAlignment() {
      return Alignment.CENTER;
    }
    protected String computeValue(Customer customer) {
      // The flag becomes a string at compute time, so the cell holds either × or empty, and
      // sorting compares those two strings.
      return customer.cst_inhibit_dm? "×":"";
    }
  }
  
  @VarColumnInfo(name="顧客締日",description="顧客の締日")
  @Bean    
  public static class ClosingDay extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1;
    public ClosingDay() {
      title = "締日";
      width = 70;
    }
    @Override
    public Alignment getAlignment() {
      // The closing-day label is right-aligned like the numeric columns.
      return Alignment.RIGHT;
    }
    protected String computeValue(Customer customer) {
      return customer.getClosingDayLabel();
    }
  }
  
  /* 個人情報 */

  @VarColumnInfo(name="個人携帯",description="顧客が個人の場合の携帯電話番号")
  @Bean  
  public static class PersonPhone extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1;
    public PersonPhone() {
      title = "個人携帯";
      width = 100;
    }
    @Override
    protected String computeValue(Customer customer) {
      // Group customers have no Person, so they get an empty cell rather than a phone number.
      Person person = customer.getPerson();
      if (person == null) return "";
      return person.getPhoneNumber();
    }  
    
  }
  
  @VarColumnInfo(name="個人メール", description="顧客が個人の場合のメールアドレス")
  @Bean  
  public static class PersonMail extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1;
    public PersonMail() {
      title = "個人メール";
      width = 100;
    }
    @Override
    protected String computeValue(Customer customer) {
      // As with the phone column, a customer without a Person shows an empty mail cell.
      Person person = customer.getPerson();
      if (person == null) return "";
      return person.getMailAddress();
    }  
    
  }
  
  @VarColumnInfo(name="誕生日", description="顧客が個人の場合の誕生日")
  @Bean    
  public static class Birthday extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1;
    public Birthday() {
      title = "誕生日";
      width = 100;
    }
    protected String computeValue(Customer customer) {
      Person person = customer.getPerson();
      // Blank both for non-person customers and for persons whose birth day is not recorded.
      if (person == null || person.psn_birth_day == null) return "";
      return person.psn_birth_day.toString();
    }
  }
  
  @VarColumnInfo(name="年齢", description="顧客が個人の場合の年齢")
  @Bean      
  public static class Age extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1;
    public Age() {
      title = "年齢";
      width = 60;
    }
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }
    /**
     * Captured on the first computed row and kept for the life of this column object, since this
     * column does not override clearCache; every row is therefore aged against that same day.
     */
    private transient EDate today;
    protected String computeValue(Customer customer) {
      Person person = customer.getPerson();
      if (person == null || person.psn_birth_day == null) return "";
      if (today == null) {
        today = new EDate();
      }
      // The age is turned into a String, so values compare as text: 10 orders before 9.
      return person.psn_birth_day.ageAt(today) + "";
    }
    
  }
  
  @VarColumnInfo(name="性別", description="顧客が個人の場合の性別")
  @Bean        
  public static class Sex extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1;
    public Sex() {
      title = "性別";
      width = 100;
    }
    protected String computeValue(Customer customer) {
      Person person = customer.getPerson();
      // Customers that are groups get an empty cell; for persons the cell shows the desc text of
      // the sex value.
      if (person == null) return "";
      return person.getSex().desc;
    }
  }
  
  @VarColumnInfo(name="個人所属", description="顧客が個人の場合の所属するグループ（複数）")
  @Bean        
  public static class PersonGroups extends CustomerVarColumn<String> {
    private static final long serialVersionUID = 1;
    public PersonGroups() {
      title = "個人所属";
      width = 200;
    }
    protected String computeValue(Customer customer) {
      Person person = customer.getPerson();
      if (person == null) return "";
      // The member store comes from the person's own session and is fetched again for each row,
      // since this column keeps no cache.
      GroupMember.GroupMemberStore memberStore = person.getSession().getStore(GroupMember.class);
      // All group labels found for the person's id are joined with 、 between them, so membership
      // in two groups shows both labels in one cell.
      return TextUtil.join(memberStore.findGroupLabels(person.f_id), "、");
    }
  }
  
  /* グループ情報 */
  
  @VarColumnInfo(name="メーカー", description="グループの場合、メーカーであるか")
  @Bean
  public static class IsMaker extends CustomerVarColumn<Boolean> {
    private static final long serialVersionUID = 1;
    public IsMaker() {
      title = "メーカー";
      width = 60;
    }
    protected Boolean computeValue(Customer customer) {
      Group2 group = customer.getGroup();
      // Returning null for non-group customers gives a third state, which valueToString shows as
      // blank.
      if (group == null) return null;
      return group.hasMakers();
    }
    @Override
    protected String valueToString(Boolean column) {
      // Three cases: null when the customer is not a group shows blank, true shows ○, false shows
      // ×.
      if (column == null) return "";
      if (column) return "○";
      return "×"; 
    }    
  }
  
  @VarColumnInfo(name="仕入先", description="グループの場合、仕入先であるか")
  @Bean
  public static class IsSupplier extends CustomerVarColumn<Boolean> {
    private static final long serialVersionUID = 1;
    public IsSupplier() {
      title = "仕入先";
      width = 60;
    }
    protected Boolean computeValue(Customer customer) {
      Group2 group = customer.getGroup();
      // Like IsMaker, non-group customers yield null so their cell stays empty.
      if (group == null) return null;
      return group.hasSuppliers();
    }
    @Override
    protected String valueToString(Boolean column) {
      // Null is tested before unboxing, since computeValue returns null for customers that are not
      // groups.
      if (column == null) return "";
      if (column) return "○";
      return "×"; 
    }
    
  }
  

  /**
   * Default that no column should reach: every concrete column overrides it. With assertions
   * enabled it fails here; with them disabled it yields null.
   */
  protected T computeValue(Customer target) {
    assert false;
    return null;
  }

  /** 読み込んだ顧客から値を取り出す。各カラムのcomputeValueによる */
  @Override
  protected T extractValue(Customer target) {
    // Each row's value comes straight from the concrete column's computeValue, with no extra
    // conversion or caching at this level.
    return computeValue(target);
  }
  
  @Override
  protected Set<Class<? extends Record>> getRecordTypes() {
    // A new set is built on each call and holds Customer alone, as every column here reads from
    // the Customer record or objects reached through it.
    Set<Class<? extends Record>> types = new HashSet<>();
    types.add(Customer.class);
    return types;
  }
}
