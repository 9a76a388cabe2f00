/*
 * Gives VarColProvider the customer column classes and column groups, and keeps layout lists in
 * preferences keyed by the CustomerVarColumn class name; the column-class list and default-id
 * accessors stay abstract.
 */
package com.cm55.gs.gui.varcol;

import com.cm55.gs.db.Preference;
import com.cm55.gs.db.RootNodeHolder;
import com.cm55.gs.db.TerminalPreference;

import java.util.ArrayList;
import java.util.List;

public abstract class CustomerVarColProvider extends VarColProvider {

  @SuppressWarnings("unchecked")
  @Override
  public Class<VarColumn<?,?>>[] getDefaultColumnClasses() {
    Object classes = CustomerVarColumn.columnClasses;
    return (Class<VarColumn<?,?>>[])classes;
  }

  @Override
  public RootNodeHolder getTableDef() {
    return CustomerVarColumn.columnGroups;
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<VarColArray> loadLayouts() {
    List<VarColArray> list = (List<VarColArray>)TerminalPreference.getByKey(session, CustomerVarColumn.class.getName());
    // The shared preference is read only when this terminal has no list of its own; if neither
    // exists, an empty list is returned.
    if (list == null) list = (List<VarColArray>)Preference.getPreferenceByKey(session, CustomerVarColumn.class.getName());
    if (list == null) list = new ArrayList<VarColArray>();
    return list;
  }

  @Override
  public void saveLayouts(List<VarColArray> list) {
    // Only the terminal preference is written, so after the first save this terminal no longer
    // reads the shared list.
    TerminalPreference.setByKey(session, CustomerVarColumn.class.getName(), list);
  }
}
