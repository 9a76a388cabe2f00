/*
 * Keeps an ordered list of tab definitions, each pairing a number with a MainTab, and finds tabs
 * by number through a linear scan. addTab assigns numbers from a counter that starts at 0. putTab
 * takes a number chosen by the caller and replaces the matching entry in place or appends a new
 * one; it does not advance the counter. The counter is serialized together with the list.
 */
package com.cm55.gs.db.main;

import com.cm55.util.Bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * カスタムタブ群。
 */
@Bean
public class CustomTabs implements Serializable {

  private static final long serialVersionUID = 1L;

  /** タブリスト */
  private List<TabDef>tabList = new ArrayList<>();

  /** 次番号 */
  private int nextNumber = 0;

  
  /**
   * タブの数を得る。
   */
  public int count() {
    return tabList.size();
  }
  
  /**
   * 指定位置のタブを得る。
   */
  public TabDef getTab(int index) {
    return tabList.get(index);
  }

  /**
   * 指定の番号のタブを得る。
   */
  public TabDef findTab(int number) {
    int index = indexOf(number);
    if (index < 0) return null;
    return tabList.get(index);
  }

  /**
   * タブを削除する。
   */
  public boolean removeTab(int number) {
    int index = indexOf(number);
    if (index < 0) return false;
    tabList.remove(index);
    return true;
  }

  /**
   * タブを追加または変更。無ければ追加し、あれば変更。
   */
  public TabDef putTab(int number, MainTab mainTab) {
    int index = indexOf(number);
    TabDef tabDef;
    // Replacing keeps the tab at its index, so the order holds; e.g. with tabs numbered 0, 1, 2,
    // putTab(1, t) sets index 1, while putTab(5, t) appends at index 3.
    if (index < 0) tabList.add(tabDef = new TabDef(number, mainTab));
    else tabList.set(index, tabDef = new TabDef(number, mainTab));
    return tabDef;    
  }

  /**
   * タブを追加する。直ちに番号が与えられる。
   */
  public TabDef addTab(MainTab mainTab) {
    // Post-increment: the first call gets 0 and the next gets 1, and numbers of removed tabs are
    // not handed out again.
    TabDef tabDef = new TabDef(nextNumber++, mainTab); 
    tabList.add(tabDef);
    return tabDef;
  }

  /**
   * 配列で返す。
   */
  public TabDef[] getTabs() {
    return tabList.toArray(new TabDef[0]);
  }
  
  /**
   * 指定のtabの位置を返す。無ければ-1。
   */
  private int indexOf(int number) {
    // Returns the first match, so if two tabs share a number, only the earlier one is found or
    // removed.
    for (int i = 0; i < tabList.size(); i++) 
      if (tabList.get(i).number == number) return i;
    return -1;
  }
  
  @Bean
  public static class TabDef implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public final int number;
    public MainTab mainTab;
    /**
     * number is final, so giving a number different content means a new TabDef through putTab.
     */
    private TabDef(int number, MainTab mainTab) {
      this.number = number;
      this.mainTab = mainTab;
    }
  }
}
