/*
 * Application permissions granted per ticket: a caller registers a set under a ticket object and
 * removes it later, and hasPermission checks the union of all registered sets. The union is cached
 * in allPermissions, cleared on every add or remove and rebuilt on the next check. All of this
 * state is static.
 */
package com.cm55.gs.db.permission;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * アプリケーションごとの権限を表す。
 */
public enum Permission {

  /** 個人情報 */
  PERSON_INFO("個人情報"),
  /** 原価 */
  COST("原価（仕入価格、運賃）"),
  /** 粗利及び粗利率 */
  GROSS_PROFIT("粗利及び粗利率"),
  ;

  private final static Logger logger = LogFactory2.getLogger(Permission.class);

  /** マスク文字表現 */
  public static final String MASK_TEXT = "◆◆◆";

  /** 表現文字列 */
  public String desc;

  Permission(String desc) {
    this.desc = desc;
  }

  /** チケットと権限 */
  private static Map<Object, EnumSet<Permission>> ticketPermissions = new HashMap<>();

  /** 上記から取得される総権限 */
  private static EnumSet<Permission> allPermissions = null;

  /**
   * チケットに対して権限を付加する。
   */
  public static void addPermissions(Object ticket, EnumSet<Permission> permissions) {
    if (logger.isTraceEnabled()) logger.trace("addPermissions " + ticket + "," + permissions);
    // With assertions enabled, registering a ticket twice fails; without them, the new set
    // replaces the old one.
    assert !ticketPermissions.containsKey(ticket);
    ticketPermissions.put(ticket, permissions);
    // Clearing the cache makes the next hasPermission rebuild the union.
    allPermissions = null;
  }

  /**
   * チケットに対する権限を取り消す。
   */
  public static void removePermissions(Object ticket) {
    if (logger.isTraceEnabled()) logger.trace("removePermissions " + ticket);
    // With assertions disabled, removing an unknown ticket changes nothing apart from clearing the
    // cache.
    assert ticket != null && ticketPermissions.containsKey(ticket);
    ticketPermissions.remove(ticket);
    allPermissions = null;
  }

  public static boolean hasPermission(Permission ap) {
    // Rebuilds the union, e.g. ticket A with {COST} and ticket B with {PERSON_INFO} give {COST,
    // PERSON_INFO}, so GROSS_PROFIT is false. With no tickets every check is false.
    if (allPermissions == null) {
      allPermissions = EnumSet.noneOf(Permission.class);
      for (EnumSet<Permission> s : ticketPermissions.values())
        allPermissions.addAll(s);
    }
    return allPermissions.contains(ap);
  }
}
