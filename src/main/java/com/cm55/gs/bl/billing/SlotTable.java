/*
 * Collects customers, either persons or groups, into an ordered list of Slot rows, skipping any
 * customer object already in the list. Each Slot works out the customer's location and phone once,
 * when it is added. writeCsv and writeExcel then walk the list in insertion order and write each
 * row's getObjects values. They can first write a header from getColumnNames, whose seven names
 * line up with the seven values per row.
 */
package com.cm55.gs.bl.billing;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.util.CsvUtil;
import com.cm55.gs.db.value.GsValue;
import com.cm55.gs.orm.Session;
import com.cm55.third.excel2.ExcelWriter;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;

/**
 * 顧客（個人あるいはグループ）の一覧を表現するオブジェクトです。
 */
public class SlotTable {
 
  // ロガー
  private static final Logger LOG = LogFactory2.getLogger(SlotTable.class);
  
  // データベースセッション
  protected Session session;
  
  // Slotのリスト
  protected ArrayList<Slot> slotList = new ArrayList<Slot>();  
  
  public SlotTable(Session session) {
    this.session = session;
  }
    
  public boolean addCustomer(Customer customer) {
    // Wraps the customer in a one-element array for addCustomers, so true means this exact object
    // was not yet in the list.
    if (addCustomers(new Customer[] {customer}) > 0) return true;
    return false;
  }
  
  /**
   * リストに複数の顧客を追加する。
   * すでにリストに同じ顧客が登録されていた場合は追加しない。
   * @param customers 追加する顧客
   * @return 追加された顧客数
   */
  public int addCustomers(Customer[] customers) {
    
    int count = 0;
    for (Customer customer: customers) {
      // Each add is visible to later checks, so repeats inside the same array are also skipped;
      // for example, [a, b, a] adds 2 and returns 2.
      if (containsCustomer(customer)) continue;
      slotList.add(new Slot(customer));
      count ++;
    }
    return count;
    
  }
  
  private boolean containsCustomer(Customer customer) {
    // Compares by reference, so two distinct Customer objects for the same record are both added;
    // each check is a linear scan of the list.
    for (Slot slot: slotList) if (slot.customer == customer) return true;
    return false;
  }
  
  /*
   * リスト中の顧客数を返します。
   */
  public int getSize() {
    return slotList.size();
  }
  
  public Slot getSlot(int row) {
    return slotList.get(row);
  }
  
  public class Slot {
    
    Customer customer;
    boolean isGroup;
    Location address;
    Phone phone;
    
    /**
     * A customer with a person uses that person's household location; any other customer is
     * treated as a group and reads getGroup().
     */
    private Slot(Customer customer) {
      this.customer = customer;
      if (customer.getPerson() != null) {
        address = customer.getPerson().getHousehold().getLocation();
      } else {
        isGroup = true;
        address = customer.getGroup().getLocation();
      }
      // The phone is looked up only when a location exists; otherwise address and phone stay null
      // and the text getters return an empty string.
      if (address != null) phone = address.getPhone();
    }
    
    public String getKind() {
      return isGroup ? "ｸﾞﾙｰﾌﾟ":"個人";
    }
    
    public int getCode() {
      return customer.cst_code;
    }
    
    public String getName() {
      return customer.getName();
    }
    
    public String getPhone() {
      return phone == null ? "":phone.phn_number;
    }
    
    public String getAddressLine1() {
      return address == null ? "":address.getZipCode();
    }
    
    public String getAddressLine2() {
      return address == null ? "":address.getAddress1();
    }
    
    public String getAddressLine3() {
      return address == null ? "":address.getAddress2();
    }

    /**
     * The order must match getColumnNames. The code is boxed as an Integer, which writeExcel
     * right-aligns as a Number.
     */
    public Object[] getObjects() {
      return new Object[] {
          getKind(), getCode(), getName(), 
          getPhone(), 
          getAddressLine1(), getAddressLine2(), getAddressLine3()
      };
    }  
  }
  
  
  public void writeCsv(boolean head, File file) throws IOException {
    PrintStream out = new PrintStream(file);
    // The finally block closes the stream even when building a line throws.
    try {
      if (head) {
        out.println( CsvUtil.toLine(getColumnNames()));
      }
      for (int i = 0; i < getSize(); i++) {
        Slot slot = getSlot(i);
        out.println(CsvUtil.toLine(getSlot(i).getObjects()));
      }
    } finally {
      out.close();
    }
  }
  
  public void writeExcel(boolean head, File file) throws IOException {
    // GsValue objects are turned into cell values; the converter returns null for every other
    // type.
    ExcelWriter workbook = new ExcelWriter(new ExcelWriter.ValueConverter() {
      public Object convert(Object value) {
        if (value instanceof GsValue) return ((GsValue)value).toCellValue();
        return null;
      }
    });
    
    workbook.createSheet("商品リスト");
    
    HSSFCellStyle
      titleStyle = workbook.createStyle(1);
    
    int row = 0, col = 0;
    
   // When a header is written it fills row 0 in the title style and data starts at row 1;
   // otherwise data starts at row 0.
   if (head) {
      col = 0;
      for (String columnName: getColumnNames()) {
        workbook.setCell(row, col, titleStyle, columnName);
        col++;
      }
      row ++;
    }
    
    HSSFCellStyle
      leftValueStyle = workbook.createStyle(0),
      rightValueStyle = workbook.createStyle(2);
    
    for (int i = 0; i < getSize(); i++) {
      Object[] cells = getSlot(i).getObjects();
      col = 0;
      for (Object o: cells) {
        // Numbers, here only the customer code, get style 2; all other cells get style 0.
        if (o instanceof Number) {
          workbook.setCell(row, col, rightValueStyle, o);
        } else {
          workbook.setCell(row, col, leftValueStyle, o);
        }
        col++;
      }
      row++;
    }
    workbook.write(file);
  }

  protected String[] getColumnNames() {
    ArrayList<String> columnNames = new ArrayList<String>();
    columnNames.add("種類");
    columnNames.add("コード");
    columnNames.add("名前");
    columnNames.add("電話");
    columnNames.add("〒");
    columnNames.add("住所１");
    columnNames.add("住所２");
    return columnNames.toArray(new String[0]);
  }
  
}
