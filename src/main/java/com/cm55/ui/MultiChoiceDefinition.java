/*
 * Definition of a set of check choices: a variable name, a method name, and parallel `names` and
 * `items` arrays in which `names[i]` labels `items[i]`. Each of the three constructors fills those
 * arrays differently.
 */
package com.cm55.ui;

/**
 * チェックボタンのコンポーネント定義
 */
public class MultiChoiceDefinition extends NamedValue {

  public static class NamedItem {
    private final String name;
    private final Item2 item;
    public NamedItem(String name, Item2 item) {
      this.name = name;
      this.item = item;
    }
  }
  
  public final String[] names;
  public final Item2[] items;
  public final String method;
  
  public MultiChoiceDefinition(String varname, String[] names, String method, Item2[] items) {
    super(varname);
    this.names = names;
    this.method = method;
    this.items = items;
    // Runs only when Java assertions are enabled. Otherwise, arrays of different lengths are
    // accepted as they are.
    assert names.length == items.length;
  }

  public MultiChoiceDefinition(String varname, String method, NamedItem ...defs) {
    super(varname);
    this.names = new String[defs.length];
    this.items = new Item2[defs.length];
    for (int i = 0; i < defs.length; i++) {
      // A null `NamedItem` leaves null at that index in both arrays, so the positions of the later
      // entries stay aligned.
      if (defs[i] == null) continue;
      names[i] = defs[i].name;
      items[i] = defs[i].item;
    }
    this.method = method;
  }
  
  public MultiChoiceDefinition(String varname, String[] names, String method, Item2 item) {
    super(varname);
    this.names = names;
    this.method = method;
    // Wraps one item in a single-element array, so here `names` may be longer than `items`.
    this.items = new Item2[] {item};
  }

}
