/*
 * Keeps a supplier's named templates in list order and points every one of them at the same
 * supplier. The supplier is transient, so setSupplier must be called after deserialization to
 * restore it on the holder and on every template. createTemplate requires the supplier to be set
 * already.
 */
package com.cm55.gs.bl.supplier.xls;

import com.cm55.gs.db.supplier.Supplier;
import com.cm55.util.ArrayConverter;
import com.cm55.util.Bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Bean
public class Templates implements Serializable {

  private static final long serialVersionUID = 1L;
  
  private List<Template> list = new ArrayList<>();
  
  protected transient Supplier supplier;
  
  /**
   * Names come back in list order, so an index here matches getTemplate.
   */
  public String [] getNames() {
    return new ArrayConverter<Template,String>(String.class) {
      @Override public String convert(Template template) {
        return template.getName();
      }
    }.convertCollection((ArrayList)list);
  }
  
  public void setSupplier(Supplier supplier) {
    assert supplier != null;
    this.supplier = supplier;
    for (Template template: list) {
      template.setSupplier(supplier);
    }
  }
  
  public Template createTemplate(String name) {
    Template template = new Template();
    template.setName(name);
    assert supplier != null;
    template.setSupplier(supplier);
    list.add(template);
    return template;
   }
  
  public Template getTemplate(int index) {
    return list.get(index);
  }
  
  public int getCount() { return list.size(); }
  
  /**
   * An index out of range throws from list.remove rather than returning false.
   */
  public boolean removeTemplate(int index) {
    Template template = list.remove(index);
    if (template != null) return true;
    return false;
  }
}
