/*
 * Groups a set of dates into years, months and days, then produces results bottom-up through three
 * abstract hooks while reporting progress. The constructor files each date under its year and
 * month. generate visits years, months and days in ascending order. It calls makeDay for each day,
 * passes those results to makeMonth, and passes the month results to makeYear. countEntries counts
 * one step per year, per month and per day, matching the one child tracker each hook receives.
 */
package com.cm55.gs.db.counting;

import com.cm55.util.EDate;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;
import com.cm55.util.YearMonth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <pre>
 * 渡された日付セットから、年→月→日のありうるデータセット構造を
 * 作成する。そこまでの進捗を計測する。
 * </pre>
 * @param <M> 月データ型
 */
public abstract class DateStockTree<M,D> {

  private static final Logger logger = LogFactory2.getLogger(DateStockTree.class);

  /**
   * 年別データ
   */
  private class YearStock implements Comparable<YearStock> {

    /** 年 */
    private int year;
    
    /** 月データ */
    private Map<YearMonth, MonthStock> months = new HashMap<>();
    
    private YearStock(int year) {
      this.year = year;
    }
    
    private void addDay(EDate date)  {
      assert year == date.getYear();      
      YearMonth month = new YearMonth(date);
      MonthStock monthStock = months.get(month);
      // Creates the month bucket the first time a date in that month is seen.
      if (monthStock == null) months.put(month, monthStock = new MonthStock(month));
      monthStock.addDay(date);
    }

    @Override public int compareTo(YearStock that) {
      return year - that.year;
    }
    
    /**
     * Counts one entry for the year plus each month's entries. For example, two days in one month
     * and one day in another give 1 + 3 + 2 = 6.
     */
    public int countEntries() {
      int entries = 1;
      for (MonthStock monthStock: months.values()) entries += monthStock.countEntries();
      return entries;
    }
    
    /**
     * Month results are built in month order before the year hook runs, so makeYear receives
     * monthDatas in ascending month order.
     */
    public void generate(ProgressTracker prog) {      
      List<MonthStock> monthStocks = new ArrayList<>(months.values());
      Collections.sort(monthStocks);
      List<M> monthDatas = new ArrayList<>();
      for (MonthStock monthStock: monthStocks) {
        monthDatas.add(monthStock.buildMonth(prog));
      }
      makeYear(prog.createChild(year+"", 1), year, monthDatas);      
    }
    
  }
  
  /**
   * 月別データ
   */
  private class MonthStock implements Comparable<MonthStock> {
   
    private YearMonth month;
    
    private Set<EDate> days = new HashSet<>();
    
    private MonthStock(YearMonth month) {
      this.month = month;
    }
    
    private void addDay(EDate date) {
      assert new YearMonth(date).equals(month);
      assert !days.contains(date);      
      days.add(date);
    }
    
    @Override public int compareTo(MonthStock that) {
      return month.compareTo(that.month);
    }
    
    private int countEntries() {
      return 1+days.size();
    }
    
    /**
     * Days are sorted first, so dayDatas reaches makeMonth in ascending day order.
     */
    private M buildMonth(ProgressTracker prog) {
      EDate[] daysArray = days.toArray(new EDate[0]);
      Arrays.sort(daysArray);
      List<D> dayDatas = new ArrayList<>();
      for (EDate day: daysArray) {
        dayDatas.add(makeDay(prog.createChild(day+"", 1), day));
      }
      return makeMonth(prog.createChild(month+"", 1), month, dayDatas);      
    }
  }
  
  /**
   * 年ごとのデータ
   */
  private Map<Integer, YearStock> yearStocks = new HashMap<>();
  
  /**
   * Each date lands in exactly one year and month bucket. An empty set leaves no years, so
   * generate does no hook calls.
   */
  public DateStockTree(Set<EDate> dateSet) {     
    for (EDate date: dateSet) {
      int year = date.getYear();
      YearStock yearStock = yearStocks.get(year);
      if (yearStock == null) yearStocks.put(year, yearStock = new YearStock(year));
      yearStock.addDay(date);
    }    
  }
  
  /**
   * エントリ数を取得する
   * @return エントリ数
   */
  public int countEntries() {
    int entries = 0;
    for (YearStock yearStock: yearStocks.values()) entries += yearStock.countEntries();
    return entries;
  }
  
  /**
   * 年/月/日データを生成する
   */
  public void generate(ProgressTracker prog) {
    if (prog == null) prog = new ProgressTracker();
    List<YearStock> yearSteckList = new ArrayList<>(yearStocks.values());
    Collections.sort(yearSteckList);
    
    // A single counter sized by countEntries is shared by all years, months and days, and each
    // hook takes one step of it.
    ProgressTracker counter = prog.createChild(null, countEntries());
    
    for (YearStock yearSteck: yearSteckList) {
      yearSteck.generate(counter);
    }
    prog.done();
  }
  
  /**
   * 月データを生成する
   * @param prog 進捗計測機
   * @param month 月
   * @param dayDatas その月を構成する日のデータ。すでに集計されて渡される。
   */
  protected abstract M makeMonth(ProgressTracker prog, YearMonth month, List<D> dayDatas);
  /**
   * Called once per day, before the month containing that day is built.
   */
  protected abstract D makeDay(ProgressTracker prog, EDate day);
  /**
   * Called last for each year, after all of its months are built.
   */
  protected abstract void makeYear(ProgressTracker prog, int year, List<M> monthDatas);
}
