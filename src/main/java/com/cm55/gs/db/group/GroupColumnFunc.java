/*
 * Defines the column kinds a group import can map a table column to. Each nested subclass carries
 * its display label in its ColumnFuncName annotation and passes a shift of 0 to ColumnFunc. The
 * static columnClasses array lists the offered kinds in order. The customer code column comes
 * first and is borrowed from CustomerColumnFunc. The nine group columns follow it.
 */
package com.cm55.gs.db.group;

import com.cm55.gs.db.customer.CustomerColumnFunc;
import com.cm55.gs.db.imp.ColumnFunc;
import com.cm55.gs.db.imp.ColumnFuncName;
import com.cm55.util.Bean;

@Bean
public class GroupColumnFunc extends ColumnFunc {

  private static final long serialVersionUID = 1L;

  /**
   * Every subclass in this file passes 0 here; what the shift means is decided in ColumnFunc.
   */
  protected GroupColumnFunc(int shift) {
    super(shift);
  }

  @ColumnFuncName(name = "名前")
  @Bean
  public static class Name extends GroupColumnFunc {
    private static final long serialVersionUID = 1L;

    public Name() {
      super(0);
    }
  }

  @ColumnFuncName(name = "よみ")
  @Bean
  public static class Yomi extends GroupColumnFunc {
    private static final long serialVersionUID = 1L;

    public Yomi() {
      super(0);
    }
  }

  @ColumnFuncName(name = "郵便番号")
  @Bean
  public static class ZipCode extends GroupColumnFunc {
    private static final long serialVersionUID = 1L;

    public ZipCode() {
      super(0);
    }
  }

  @ColumnFuncName(name = "住所１")
  @Bean
  public static class Address1 extends GroupColumnFunc {
    private static final long serialVersionUID = 1L;

    public Address1() {
      super(0);
    }
  }

  @ColumnFuncName(name = "住所２")
  @Bean
  public static class Address2 extends GroupColumnFunc {
    private static final long serialVersionUID = 1L;

    public Address2() {
      super(0);
    }
  }

  @ColumnFuncName(name = "電話")
  @Bean
  public static class Phone extends GroupColumnFunc {
    private static final long serialVersionUID = 1L;

    public Phone() {
      super(0);
    }
  }

  @ColumnFuncName(name = "FAX")
  @Bean
  public static class Fax extends GroupColumnFunc {
    private static final long serialVersionUID = 1L;

    public Fax() {
      super(0);
    }
  }

  @ColumnFuncName(name = "メール")
  @Bean
  public static class Mail extends GroupColumnFunc {
    private static final long serialVersionUID = 1L;

    public Mail() {
      super(0);
    }
  }

  @ColumnFuncName(name = "URL")
  @Bean
  public static class URL extends GroupColumnFunc {
    private static final long serialVersionUID = 1L;

    public URL() {
      super(0);
    }
  }

  /**
   * GroupImportTemplate.getFuncClasses returns this array as the choices for a group template. The
   * customer code entry is reused from the customer import rather than redefined here.
   * GroupImportTable looks for that entry to decide whether to run the code duplicate check and to
   * link a group to a customer.
   */
  static Class<? extends ColumnFunc>[] columnClasses = new Class[] {
      CustomerColumnFunc.Code.class,
      Name.class, Yomi.class,
      ZipCode.class,
      Address1.class, Address2.class,
      Phone.class, Fax.class,
      Mail.class, URL.class
  };


}
