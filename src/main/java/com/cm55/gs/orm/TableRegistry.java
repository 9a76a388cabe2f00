/*
 * Builds one TableInfo per EntityMapping returned by getAllMappings, each with a ColumnInfo per
 * mapped field, and sorts them by table name so that getTable indexes follow that order.
 */
package com.cm55.gs.orm;

import com.cm55.util.ArrayConverter;

import java.util.Arrays;

public class TableRegistry
{

   /**
    * Field initializers run before the constructor body, so the array is complete when the
    * constructor sorts it.
    */
   protected TableInfo tables[] = new ArrayConverter<EntityMapping, TableInfo>(TableInfo.class)
   {
      @Override
      public TableInfo convert(EntityMapping mapping) {
        return new TableInfo(mapping);
      }
   }.convertCollection(EntityMapping.getAllMappings());

   public class TableInfo implements Comparable<TableInfo>
   {

      public final EntityMapping mapping;

      public final String tableName;

      public final String identityName;

      public final ColumnInfo columns[];

      private TableInfo(EntityMapping entityMapping)
      {
         this.mapping = entityMapping;
         tableName = mapping.getTableName();
         identityName = mapping.getLabel();
         columns = new ArrayConverter<EntityMapping.DbField, ColumnInfo>(ColumnInfo.class) {
           @Override
           public ColumnInfo convert(EntityMapping.DbField dbField) {
             return new ColumnInfo(dbField);
           }
         }.convertToArray(mapping.getFields());
      }

      /**
       * String.compareTo orders case-sensitively by character code, for example "Zone" sorts
       * before "area".
       */
      public int compareTo(TableInfo tab2)
      {
         return tableName.compareTo(tab2.tableName);
      }
   }

   public TableRegistry()
   {
      Arrays.sort(tables);
   }

   public int getTableCount()
   {
      return tables.length;
   }

   public TableInfo getTable(int index)
   {
      return tables[index];
   }

   public class ColumnInfo
   {

      protected final EntityMapping.DbField dbField;

      public final String fieldName;

      public final String columnName;

      private ColumnInfo(EntityMapping.DbField dbField)
      {
         this.dbField = dbField;
         fieldName = dbField.columnName;
         columnName = dbField.getDescription();
      }
   }

}
