/*
 * Defines the selectable table columns for Location records. Each nested subclass sets its header
 * title and width in its constructor and overrides extractValue to pull one value from a Location.
 * columnClasses lists the column types as a flat array. columnTree puts the same classes under a
 * 基本情報 group for a tree picker and labels each leaf by its VarColumnInfo name. The abstract base
 * fixes Location as the record class and record type for all of them, so subclasses only supply
 * the value and, where needed, an alignment.
 */
package com.cm55.gs.gui.varcol;

import com.cm55.gs.db.RootNodeHolder;
import com.cm55.gs.db.ObjectTreeNode;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.LocationUser;
import com.cm55.gs.db.misc.Alignment;
import com.cm55.gs.orm.Record;
import com.cm55.util.Bean;

import java.util.HashSet;
import java.util.Set;

/**
 * Base for every Location column; T is the type extractValue yields, bounded by Comparable so
 * values of one column can be compared with one another.
 */
@Bean
public abstract class LocationVarColumn<T extends Comparable<T>> extends VarColumn<Location, T> {

  private static final long serialVersionUID = 1L;

  /**
   * Java cannot create an array of a parameterized Class type, so a raw Class array is built and
   * cast unchecked. Its entries and their order match the leaves of columnTree. A new column class
   * has to be added to both, because neither is derived from the other.
   */
  @SuppressWarnings("unchecked") 
  public static final Class<VarColumn<Location, ?>>[] columnClasses = new Class[] {
    
    // 基本情報
    Kind.class,
    Name.class,
    Yomi.class,
    ZipCode.class,
    Address1.class,
    Address2.class,
    Phone.class,
    Fax.class,
    Mail.class,
    LocURL.class,
    Existence.class,
  };

//すべての列を表すノード
  public static final RootNodeHolder columnTree = new RootNodeHolder(
    new ObjectTreeNode("ルート", 
      new ObjectTreeNode("基本情報", 
        new ObjectTreeNode(Kind.class),
        new ObjectTreeNode(Name.class),
        new ObjectTreeNode(Yomi.class),
        new ObjectTreeNode(ZipCode.class),
        new ObjectTreeNode(Address1.class),
        new ObjectTreeNode(Address2.class),
        new ObjectTreeNode(Phone.class),
        new ObjectTreeNode(Fax.class),
        new ObjectTreeNode(Mail.class),
        new ObjectTreeNode(LocURL.class), 
        new ObjectTreeNode(Existence.class)
        )
      )
    ) { 
      // Column classes are the leaves; the String-labelled grouping nodes (ルート, 基本情報) are
      // branches.
      public boolean isLeaf(Object item) {
        return (item instanceof Class); 
      }
      // A class item is labelled with the name from its VarColumnInfo annotation, so Fax.class
      // shows as FAX. Every listed class carries that annotation; a class without it would give a
      // null info and a NullPointerException on the next line. Grouping nodes fall back to
      // toString.
      public String getLabel(Object item) {
        if (item instanceof Class) {
          Class<?> columnClass = (Class<?>)item;
          VarColumnInfo info = columnClass.getAnnotation(VarColumnInfo.class);
          return info.name();
        } else return item.toString();
      }
    };

    /**
     * Location is the record type that every subclass here reads from.
     */
    @Override
    protected Class<Location> getRecordClass() {
      return Location.class;
    }

    /**
     * Every concrete subclass overrides this. Reaching it trips the assert when assertions are
     * enabled, and otherwise it returns null.
     */
    @Override
    protected T extractValue(Location location) { assert false; return null; }

    /**
     * A fresh set holding only Location.class is built on each call, so a caller that changes it
     * does not affect later calls.
     */
    @Override
    protected Set<Class<? extends Record>> getRecordTypes() {
        Set<Class<? extends Record>> set = new HashSet<>();
        set.add(Location.class);
        return set;
    }

    /**
     * Column showing the location's fax number exactly as getFaxNumber returns it.
     */
    @VarColumnInfo(
      name = "FAX", 
      description = "FAX")
    @Bean
    public static class Fax extends LocationVarColumn<String> {
      
      private static final long serialVersionUID = 1L;
     
      public Fax() {
       title = "FAX";
       width = 70;
      }

      @Override
      protected String extractValue(Location location) {
        return location.getFaxNumber();
      }
    
    }

    @VarColumnInfo(
        name = "場所種類", 
        description = "場所の種類")
      @Bean
      public static class Kind extends LocationVarColumn<String> {
        
        private static final long serialVersionUID = 1L;
       
        public Kind() {
          title = "種類";
          width = 60;
        }

        /**
         * Household is tested before group, so a location that has both is reported as 世帯. One
         * that has neither is reported as 不明 rather than null.
         */
        @Override
        protected String extractValue(Location location) {
          if (location.getHousehold() != null) return "世帯";
          if (location.getGroup() != null) return "ｸﾞﾙｰﾌﾟ";
          return "不明";
        }
      
      }

    @VarColumnInfo(
        name = "URL", 
        description = "URL")
      @Bean
      public static class LocURL extends LocationVarColumn<String> {
        
        private static final long serialVersionUID = 1L;
       
        public LocURL() {
          title = "URL";
          width = 100;
        }

        @Override
        protected String extractValue(Location location) {
          return location.getUrl();
        }
      
      }
    
    @VarColumnInfo(
      name = "Mail", 
      description = "メールアドレス")
    @Bean
    public static class Mail extends LocationVarColumn<String> {
      
      private static final long serialVersionUID = 1L;
     
      public Mail() {
       title = "Mail";
       width = 100;
      }

      @Override
      protected String extractValue(Location location) {
        return location.getMailAddress();
      }
    
    }

    @VarColumnInfo(
        name = "存在数", 
        description = "抹消していない顧客の数")
      @Bean
      public static class Existence extends LocationVarColumn<Integer> {
        
        private static final long serialVersionUID = 1L;
       
        public Existence() {
          title = "存在";
          width = 70;
        }

        /**
         * Right alignment suits this numeric count, unlike the left-aligned text columns around
         * it.
         */
        @Override
        public Alignment getAlignment() {
          return Alignment.RIGHT;
        }
        
        /**
         * A group location counts as a single entity: 1 while grp_deleted_date is null and 0 once
         * it is set. A household yields countActiveMembers, for example 3 for three active
         * members. A location with neither gives null rather than 0, so it is distinguishable from
         * an empty household.
         */
        @Override
        protected Integer extractValue(Location location) {
          Group2 group = location.getGroup();
          if (group != null) {
            return (group.grp_deleted_date == null) ? 1: 0;
          }
          Household household = location.getHousehold();
          if (household != null) {
            return household.countActiveMembers();
          }
          return null;
        }
      
      }
    
    @VarColumnInfo(
      name = "名称", 
      description = "世帯あるいはグループの名称")
    @Bean
    public static class Name extends LocationVarColumn<String> {
      
      private static final long serialVersionUID = 1L;
     
      public Name() {
       title = "名称";
       width = 300;
      }

      /**
       * The display name comes from the LocationUser wrapping this location via its toString, so
       * households and groups share one column.
       */
      @Override
      protected String extractValue(Location location) {
        return LocationUser.forLocation(location).toString();
      }
    
    }

    @VarColumnInfo(
      name = "よみ", 
      description = "世帯あるいはグループのよみ")
    @Bean
    public static class Yomi extends LocationVarColumn<String> {
      
      private static final long serialVersionUID = 1L;
     
      public Yomi() {
       title = "よみ";
       width = 50;
      }

      /**
       * The reading comes from the same LocationUser wrapper that Name uses, through getReading.
       */
      @Override
      protected String extractValue(Location location) {
        return LocationUser.forLocation(location).getReading();
      }
    
    }

    @VarColumnInfo(
      name = "住所１", 
      description = "住所１")
    @Bean
    public static class Address1 extends LocationVarColumn<String> {
      
      private static final long serialVersionUID = 1L;
     
      public Address1() {
       title = "住所1";
       width = 200;
      }

      @Override
      protected String extractValue(Location location) {
        return location.getAddress1();
      }
    
    }

    @VarColumnInfo(
      name = "住所２", 
      description = "住所２")
    @Bean
    public static class Address2 extends LocationVarColumn<String> {
      
      private static final long serialVersionUID = 1L;
     
      public Address2() {
       title = "住所2";
       width = 100;
      }

      @Override
      protected String extractValue(Location location) {
        return location.getAddress2();
      }
    
    }

    @VarColumnInfo(
      name = "電話番号", 
      description = "電話番号")
    @Bean
    public static class Phone extends LocationVarColumn<String> {
      
      private static final long serialVersionUID = 1L;
     
      public Phone() {
       title = "電話";
       width = 70;
      }

      @Override
      protected String extractValue(Location location) {
        return location.getPhoneNumber();
      }
    
    }

    @VarColumnInfo(
      name = "郵便番号", 
      description = "郵便番号")
    @Bean
    public static class ZipCode extends LocationVarColumn<String> {
      
      private static final long serialVersionUID = 1L;
     
      public ZipCode() {
       title = "〒";
       width = 70;
      }

      @Override
      protected String extractValue(Location location) {
        return location.getZipCode();
      }
    
    }

    
}
