/*
 * Supplies column metadata lookups and typed value getters on top of two hooks left to subclasses:
 * loadColumns, which must fill columns, and getObject(int), which reads a value from the current
 * row. Every metadata method calls loadColumns first, so subclasses can build columns lazily and
 * return at once when it is already set. Index arguments are 0-based positions into columns.
 */
package com.cm55.gs.orm;

import com.cm55.util.ArrayConverter;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;
import com.cm55.util.EventBus2;

import java.sql.SQLException;
import java.util.Iterator;

public abstract  class TableBase extends EventBus2 implements QueryResult
{
   /**
    * Null until loadColumns fills it; each entry's name, type, typeName and className back the
    * accessors below.
    */
   protected ColumnDef[] columns;

   protected abstract void loadColumns();  

   public final ColumnDef[] getColumns() { 
     loadColumns(); 
     return columns; 
   }
   
   public final int getColumnCount() {
     loadColumns();       
     return columns.length;
   }
   
   /**
    * Each of the array getters maps every ColumnDef through convert and keeps column order.
    */
   public final String[] getColumnNames() {
     loadColumns();       
     return new ArrayConverter<ColumnDef,String>(String.class) {
       @Override
       public String convert(ColumnDef col) {
         return col.name;
       }
     }.convertToArray(columns);
   }
   
   public final String getColumnName(int colIndex) {
     loadColumns();       
     return columns[colIndex].name;
   }

   public final int getColumnType(int i) {
     loadColumns();       
     return this.columns[i].type;
   }

   public final String[] getColumnClassNames() {
     loadColumns();       
     return new ArrayConverter<ColumnDef,String>(String.class) {
       @Override
       public String convert(ColumnDef col) {
         return col.className;
       }
     }.convertToArray(columns);
   }


   public final String getColumnClassName(int i) {
      loadColumns();       
      return this.columns[i].className;
   }

   public final String[] getColumnTypeNames() {
     loadColumns();       
     return new ArrayConverter<ColumnDef,String>(String.class) {
       @Override
       public String convert(ColumnDef col) {
         return col.typeName;
       }
     }.convertToArray(columns);
     
   }

   public final String getColumnTypeName(int i) {
      loadColumns();
      return this.columns[i].typeName;
   }

   /**
    * The argument is lowercased before comparing, so it matches only names stored in lower case,
    * as ResultSetRows stores them. The scan runs from the last column, so with duplicate names the
    * later column wins, and -1 means no match.
    */
   public final int indexOfColumn(String name) {
      loadColumns();
      name = name.toLowerCase();
      for (int i = this.getColumnCount() - 1; i >= 0; i--) {
         if (this.columns[i].name.equals(name)) {            
            return i;
         }
      }      
      return -1;
   }


   /**
    * Resolves each class name with Class.forName and turns ClassNotFoundException into an
    * unchecked RuntimeException.
    */
   public final Class[] getColumnClasses() {
      loadColumns();       
      return new ArrayConverter<ColumnDef,Class>(Class.class) {
        @Override
        public Class convert(ColumnDef col) {
          try { return Class.forName(col.className); }
          catch (ClassNotFoundException ex) { throw new RuntimeException(ex); }
        }
      }.convertToArray(columns);
   }

   public final Class getColumnClass(int i) {
      loadColumns();
      try {
         return Class.forName(this.columns[i].className);
      } catch (ClassNotFoundException ex) {
         throw new RuntimeException(ex);
      }
   }

   
   /**
    * Each iterator fixes the column count when it is created; next does not check bounds, and
    * remove is unsupported.
    */
   public final Iterable<String> columnNames() {
      return new Iterable<String>() {
         public Iterator<String> iterator() {
            return new Iterator<String>() {
               int columnCount = getColumnCount();

               int index = 0;

               public boolean hasNext() {
                  if (index < columnCount) return true;
                  else return false;
               }

               public String next() {
                  return getColumnName(index++);
               }

               public void remove() {
                  throw new InternalError();
               }
            };
         }
      };

   }
   

   /**
    * {@link #next()}メソッドで取得された行の値を順次返す。
    * カラムの識別は前から順番に行われる。
    */

   public final Iterable<Object> rowValues() {

      return new Iterable<Object>() {

         public Iterator<Object> iterator() {
            return new Iterator<Object>() {
               int columnCount = getColumnCount();

               int index = 0;

               public boolean hasNext() {
                  if (index < columnCount) return true;
                  else return false;
               }

               public Object next() {
                  return TableBase.this.getObject(index++);
               }

               public void remove() {
                  throw new InternalError();
               }
            };
         }
      };

   }

   public final String getString(String fieldName) {
      return getString(indexOfColumn(fieldName));
   }
   
   public final String getString(int index) {
      Object o = getObject(index);
      if (o == null) return null;
      return o.toString();
   }
   
   /**
    * SQL NULL gives 0 here and in the other numeric getters, so callers cannot tell null from
    * zero. A non-Number value fails with ClassCastException. The int and short getters truncate,
    * for example a BigDecimal 3.7 read with getInt returns 3.
    */
   public final long getLong(int index) {
      Object o = getObject(index);
      if (o == null) return 0;
      return ((Number)o).longValue();
   }
   
   public final int getInt(int index) {
      Object o = getObject(index);
      if (o == null) return 0;
      return ((Number)o).intValue();
   }
   
   public final short getShort(int index) {
      Object o = getObject(index);
      if (o == null) return 0;
      return ((Number)o).shortValue();
   }
   
   public final double getDouble(int index) {
      Object o = getObject(index);
      if (o == null) return 0;
      return ((Number)o).doubleValue();
   }
   
   /**
    * These are plain casts: null stays null, and any other type fails with ClassCastException.
    */
   public final ETimestamp getTimestamp(int index) {
      return (ETimestamp)getObject(index);
   }
   
   public final EDate getDate(int index) {
      return (EDate)getObject(index);
   }
   
   public final ETime getTime(int index) {
      return (ETime)getObject(index);
   }

   public final Number getNumber(int index) {
      return (Number)getObject(index);
   }
   
   
   public final Object getObject(String fieldName) throws SQLException {
      int index = indexOfColumn(fieldName);
      return getObject(index);
   }
   
   /**
    * Prints name(type) for each column, each followed by a comma, then a newline, to standard
    * output.
    */
   public final void printHeader() {
      int count = getColumnCount();
      for (int i = 0; i < count; i++) {
         System.out.print(this.getColumnName(i) + "(" + this.getColumnType(i) + "),");
      }
      System.out.println("");
      
      
   }

   /**
    * Prints each value of the current row followed by a comma; a null value prints as "null".
    */
   public final void printRow() {
      int colCount = getColumnCount();
      for (int i = 0; i < this.getColumnCount(); i++) {
         Object o = getObject(i);
         String clsName = (o != null ? "(" + o.getClass() + ")" : "");
         System.out.print(o + ",");
      }
      System.out.println("");
   }
   
}
