/*
 * Common base for the entries of a FuncGroup, requiring a title, a detailed title and XML output.
 * setMainFuncs does nothing by default, so only entries bound to an action override it.
 */
package com.cm55.gs.db.main;

import com.cm55.util.Bean;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.io.PrintWriter;
import java.util.Map;

@Bean
public abstract class GroupElement extends MainStruct implements Cloneable {

  private static final long serialVersionUID = 1L;
  
  @SuppressWarnings("unused")
  private static final Logger logger = LogFactory2.getLogger(GroupElement.class);

  public abstract String getTitle();

  /**
   * タイトルに詳細表示（ボタンタイトル）をつける。
   */
  public abstract String getDetailedTitle();

  public void setMainFuncs(Map<String,MenuAction>mainFuncMap) {
  }

  /**
   * Object.clone makes a shallow copy. Because the class is Cloneable the exception cannot occur,
   * and InternalError covers that case.
   */
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  }

  public abstract void output(PrintWriter out, int level);
}
