/*
 * Gives VarColProvider the goods column classes and column tree, keeping layout lists in
 * preferences keyed by the GoodsVarColumn class name.
 */
package com.cm55.gs.gui.varcol;

import com.cm55.gs.db.Preference;
import com.cm55.gs.db.RootNodeHolder;
import com.cm55.gs.db.TerminalPreference;

import java.util.ArrayList;
import java.util.List;

public abstract class GoodsVarColProvider extends VarColProvider {

  @SuppressWarnings("unchecked")
  @Override
  public Class<VarColumn<?,?>>[] getDefaultColumnClasses() {
    Object classes = GoodsVarColumn.columnClasses;
    return (Class<VarColumn<?,?>>[])classes;
  }

  @Override
  public RootNodeHolder getTableDef() {
    return GoodsVarColumn.columnTree;
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<VarColArray> loadLayouts() {
    List<VarColArray> list = (List<VarColArray>)TerminalPreference.getByKey(session, GoodsVarColumn.class.getName());
    // A terminal's own layouts win over the shared ones; when neither is stored, an empty list
    // results.
    if (list == null) list = (List<VarColArray>)Preference.getPreferenceByKey(session, GoodsVarColumn.class.getName());
    if (list == null) list = new ArrayList<VarColArray>();
    return list;
  }

  @Override
  public void saveLayouts(List<VarColArray> list) {
    // Saving touches only the terminal preference, so from then on the shared list is not
    // consulted on this terminal.
    TerminalPreference.setByKey(session, GoodsVarColumn.class.getName(), list);
  }
}
