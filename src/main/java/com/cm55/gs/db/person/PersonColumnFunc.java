/*
 * Defines the column functions offered when importing person records: one subclass per importable
 * field, each labeled by its ColumnFuncName annotation and built with a shift of zero. The
 * columnFuncs array collects them and is what PersonImportTemplate returns. It starts with the
 * customer code function from CustomerColumnFunc, which is not a PersonColumnFunc, so that array
 * is typed to ColumnFunc. The arrays jointNameFuncs and jointYomiFuncs pair the five joint names
 * with their readings by index.
 */
package com.cm55.gs.db.person;

import com.cm55.gs.db.customer.CustomerColumnFunc;
import com.cm55.gs.db.imp.ColumnFunc;
import com.cm55.gs.db.imp.ColumnFuncName;
import com.cm55.util.Bean;

@Bean
public class PersonColumnFunc extends ColumnFunc {
  
  private static final long serialVersionUID = 1L;
  
  /**
   * The constructor is protected so that only subclasses build instances. shift goes to ColumnFunc
   * unchanged, and every subclass here passes 0.
   */
  protected PersonColumnFunc(int shift) {
    super(shift);
  }

  @ColumnFuncName(name="名前")
  @Bean
  public static class Name extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public Name() { super(0); }
  }
  
  @ColumnFuncName(name="よみ")
  @Bean
  public static class Yomi extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public Yomi() { super(0); }
  }

  @ColumnFuncName(name="郵便番号")
  @Bean
  public static class ZipCode extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public ZipCode() { super(0); }
  }
  
  @ColumnFuncName(name="住所１")
  @Bean
  public static class Address1 extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public Address1() { super(0); }
  }
  
  @ColumnFuncName(name="住所２")
  @Bean
  public static class Address2 extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public Address2() { super(0); }
  }
  
  @ColumnFuncName(name="電話")
  @Bean
  public static class HouseholdPhone extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public HouseholdPhone() { super(0); }
  }
  
  @ColumnFuncName(name="FAX")
  @Bean
  public static class HouseholdFax extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public HouseholdFax() { super(0); }
  }
  
  @ColumnFuncName(name="携帯")
  @Bean
  public static class PersonPhone extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public PersonPhone() { super(0); }
  }
  
  @ColumnFuncName(name="個人メール")
  @Bean
  public static class PersonMail extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public PersonMail() { super(0); }
  }
  
  /**
   * Joint name slots one to five. Each slot has a matching reading class, and the name and reading
   * classes must keep the same count and order across the arrays below.
   */
  @ColumnFuncName(name="連名1")
  @Bean 
  public static class JointName1 extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public JointName1() { super(0); }
  }
  
  @ColumnFuncName(name="連名2")
  @Bean 
  public static class JointName2 extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public JointName2() { super(0); }
  }

  @ColumnFuncName(name="連名3")
  @Bean 
  public static class JointName3 extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public JointName3() { super(0); }
  }

  @ColumnFuncName(name="連名4")
  @Bean 
  public static class JointName4 extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public JointName4() { super(0); }
  }

  @ColumnFuncName(name="連名5")
  @Bean 
  public static class JointName5 extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public JointName5() { super(0); }
  }

  @ColumnFuncName(name="連名1よみ")
  @Bean 
  public static class JointYomi1 extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public JointYomi1() { super(0); }
  }
  
  @ColumnFuncName(name="連名2よみ")
  @Bean 
  public static class JointYomi2 extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public JointYomi2() { super(0); }
  }

  @ColumnFuncName(name="連名3よみ")
  @Bean 
  public static class JointYomi3 extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public JointYomi3() { super(0); }
  }

  @ColumnFuncName(name="連名4よみ")
  @Bean 
  public static class JointYomi4 extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public JointYomi4() { super(0); }
  }

  @ColumnFuncName(name="連名5よみ")
  @Bean 
  public static class JointYomi5 extends PersonColumnFunc {
    private static final long serialVersionUID = 1L;
    public JointYomi5() { super(0); }
  }

  /** コラム機能クラスの配列 */
  @SuppressWarnings("unchecked")
  static Class<? extends ColumnFunc>[]columnFuncs = new Class[] {
    CustomerColumnFunc.Code.class, Name.class, Yomi.class,
    ZipCode.class, Address1.class, Address2.class,
    HouseholdPhone.class, HouseholdFax.class, PersonPhone.class,
    PersonMail.class,
    JointName1.class, JointYomi1.class, 
    JointName2.class, JointYomi2.class,
    JointName3.class, JointYomi3.class,
    JointName4.class, JointYomi4.class,
    JointName5.class, JointYomi5.class
  };
  
  /**
   * Index i here and in jointYomiFuncs refers to the same joint-name slot; for example, index 2
   * holds JointName3 and JointYomi3.
   */
  static Class<PersonColumnFunc>[]jointNameFuncs = new Class[] {
    JointName1.class, JointName2.class,JointName3.class,JointName4.class,JointName5.class
  };
  
  static Class<PersonColumnFunc>[]jointYomiFuncs = new Class[] {
    JointYomi1.class, JointYomi2.class,JointYomi3.class,JointYomi4.class,JointYomi5.class
  };
  
  static {
    // This check runs only when assertions are enabled at class load; it keeps the name and
    // reading arrays paired one to one.
    assert jointNameFuncs.length == jointYomiFuncs.length;
  }
  
}
