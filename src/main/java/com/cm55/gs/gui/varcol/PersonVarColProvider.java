/*
 * Gives VarColProvider the person column classes and column tree, with layout lists persisted in
 * preferences keyed by the PersonVarColumn class name.
 */
package com.cm55.gs.gui.varcol;

import com.cm55.gs.db.Preference;
import com.cm55.gs.db.RootNodeHolder;
import com.cm55.gs.db.TerminalPreference;

import java.util.ArrayList;
import java.util.List;

public abstract class PersonVarColProvider extends VarColProvider {

  @SuppressWarnings("unchecked")
  @Override
  public Class<VarColumn<?,?>>[] getDefaultColumnClasses() {
    Object classes = PersonVarColumn.columnClasses;
    return (Class<VarColumn<?,?>>[])classes;
  }

  @Override
  public RootNodeHolder getTableDef() {
    return PersonVarColumn.columnTree;
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<VarColArray> loadLayouts() {
    List<VarColArray> list = (List<VarColArray>)TerminalPreference.getByKey(session, PersonVarColumn.class.getName());
    // Consulted only when the terminal has no stored list; with nothing in either place, an empty
    // list is returned.
    if (list == null) list = (List<VarColArray>)Preference.getPreferenceByKey(session, PersonVarColumn.class.getName());
    if (list == null) list = new ArrayList<VarColArray>();
    return list;
  }

  @Override
  public void saveLayouts(List<VarColArray> list) {
    // The save is terminal-specific, so the shared list stays as it was and is no longer read
    // here.
    TerminalPreference.setByKey(session, PersonVarColumn.class.getName(), list);
  }
}
