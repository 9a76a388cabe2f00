/*
 * Keeps an ordered list of label designs with a selected index and gives each new design the next
 * number above maxNumber, starting at 1. create, duplicateSelected and delete all move the
 * selection, and deserialization numbers any design still at 0.
 */
package com.cm55.gs.db.label;

import com.cm55.util.ArrayConverter;
import com.cm55.util.Bean;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * ラベルデザインたち。カテゴリ別に異なるデザインが必要なので、そのための箱。
 */
@Bean
public class LabelDesigns implements Serializable {

  private static final long serialVersionUID = 1L; 
  
  /** デザインリスト */
  private List<LabelDesign> list = new ArrayList<LabelDesign>();
  
  /** 選択されているデザイン */
  public int selection = -1;
  
  /** 最大のデザイン番号 */
  private int maxNumber = 0;
  
  public int count() {
    return list.size();
  }
  
  public LabelDesign get(int index) {
    return list.get(index);
  }
      
  /**
   * Only unnumbered designs may be added; e.g. with maxNumber 2, a new design becomes number 3 and
   * is selected at the list end.
   */
  private void add(LabelDesign designItem) {
    if (designItem.number != 0) throw new IllegalStateException("label number not zero");
    designItem.number = ++maxNumber;
    list.add(designItem);
    selection = list.size()-1;
  }
  
  public LabelDesign create(String title) {
    LabelDesign item = new LabelDesign();
    item.setTitle(title);
    add(item);
    return item;
  }

  public LabelDesign duplicateSelected() {
    // The clone keeps its source number, so it is renumbered directly instead of through add.
    LabelDesign design = (LabelDesign)list.get(selection).clone();
    design.setTitle(design.getTitle() + "(コピー)");
    design.number = ++maxNumber;
    list.add(design);
    selection = list.size()-1;
    return design;
  }
  
  public void delete() {
    list.remove(selection);
    // Removing the last item moves the selection back one; emptying the list leaves -1, which
    // getSelected reports as null.
    if (selection >= list.size()) selection--;
    return;
  }
  
  public LabelDesign getSelected() {
    if (selection < 0) return null;
    return list.get(selection);
  }
  
  public String[] getTitles() {
    return new ArrayConverter<LabelDesign, String>(String.class) {
      public String convert(LabelDesign labelDesign) {
        return labelDesign.getTitle();
      }
    }.convertCollection(list);
  }
  
  /**
   * 読み込まれた時に、number == 0 ならば, 連番を付ける。
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // maxNumber is restored with the other fields, so new numbers continue above the stored
    // maximum.
    in.defaultReadObject();
    for (LabelDesign designItem: list) {
      if (designItem.number == 0) designItem.number = ++maxNumber;
    }
  }
  
  public String toString() {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < list.size(); i++) {
      if (i == selection) s.append("*");
      s.append(list.get(i).toString()+", ");
    }
    return s.toString();
  }

  public LabelDesign findByNumber(int designNumber) {
    for (LabelDesign design: list) {
      if (design.number == designNumber) return design;
    }
    return null;
  }
}
