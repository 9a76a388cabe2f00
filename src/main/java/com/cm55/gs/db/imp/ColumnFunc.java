/*
 * Base class for column functions. Each instance carries a shift value and a group number. Its
 * display name comes from the ColumnFuncName annotation on its concrete class, so a subclass
 * without that annotation makes getName, toString and getNameOf throw a NullPointerException.
 */
package com.cm55.gs.db.imp;

import com.cm55.util.Bean;

import java.io.Serializable;

/**
 * 列操作関数の基底クラス。 {@link #getName()}がその名前を返す。 継承クラスはアノテーション@ColumnFuncName
 * を指定する必要がある。
 * 
 */
@Bean
public class ColumnFunc implements Serializable {

  private static final long serialVersionUID = 1L;

  public final int shift;

  public final int group;

  // -----------------------------------------------
  // 継承クラスにおける名前を取得する
  // -----------------------------------------------
  public String getName() {
    return getClass().getAnnotation(ColumnFuncName.class).name();
  }

  protected ColumnFunc(int shift) {
    this(shift, 0);
  }

  protected ColumnFunc(int shift, int group) {
    this.shift = shift;
    this.group = group;
  }

  /**
   * Group 0 marks a function that belongs to no group, which is what the one-argument constructor
   * always gives.
   */
  public boolean isUngrouped() {
    if (group == 0) {
      return true;
    }
    return false;
  }

  public boolean sharesGroupWith(ColumnFunc that) {
    // Two functions share a group only when both groups are nonzero and equal: groups 2 and 2
    // share, while 0 and 0 do not.
    if (isUngrouped()) return false;
    if (that.isUngrouped()) return false;
    if (group == that.group) return true;
    return false;
  }

  /**
   * このクラスと一体で指定される必要があるクラスを返す。 　前半カナ、後半カナは必ずセットで指定されるので、たとえば、
   * <ul>
   * <li>前半カナ.getPairedFunc() -> 後半カナ.class</li>
   * <li>後半カナ.getPairedFunc() -> 前半カナ.class</li>
   * </ul>
   */
  public Class<? extends ColumnFunc> getPairedFunc() {
    return null;
  }

  @Override
  public String toString() {
    return getName();
  }

  public static String getNameOf(Class<? extends ColumnFunc> funcClass) {
    return funcClass.getAnnotation(ColumnFuncName.class).name();
  }

}
