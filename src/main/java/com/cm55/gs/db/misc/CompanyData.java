/*
 * Holds the company's own name, phone, fax, address and logo image as a serializable bean, loaded
 * and saved as a Preference through a Session. The getters pass text through nonBlank, so empty or
 * whitespace-only values come back as null. getPhoneFax joins phone and fax into one labeled line.
 */
package com.cm55.gs.db.misc;

import com.cm55.gs.db.Preference;
import com.cm55.gs.orm.Session;
import com.cm55.util.Bean;

import java.io.Serializable;

/**
 * 自社情報
 *
 */
@Bean
public class CompanyData implements Serializable {

  private static final long serialVersionUID = 1L;

  public String name;
  public String phone;
  public String fax;
  public String address;

  public byte[] logoImage;

  public CompanyData() {
    name = null;
    phone = null;
    fax = null;
    address = null;
    logoImage = null;
  }

  public String getName() { return nonBlank(name); }

  /**
   * Example: phone "03-1234" with a blank fax gives "TEL:03-1234  " with two trailing spaces. A
   * blank phone with fax "03-9" gives "FAX:03-9", and both blank gives null.
   */
  public String getPhoneFax() {
    StringBuilder buf = new StringBuilder();
    String s;
    s = nonBlank(phone);
    if (s!=null) buf.append("TEL:" + s + "  ");
    s = nonBlank(fax);
    if (s!=null) buf.append("FAX:" + s);
    if (buf.length()==0) return null;
    return buf.toString();
  }

  public String getAddress() {
    return nonBlank(address);
  }

  private String nonBlank(String s) {
    if (s!=null && s.trim().length()!=0) return s;
    return null;
  }

  public static CompanyData load(Session session) {
    return Preference.getPreference(session, CompanyData.class, true);
  }


  public static void save(Session session, CompanyData data) {
    Preference.setPreference(session, data);
  }
}
