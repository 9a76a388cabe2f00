/*
 * Gives VarColProvider the location column classes and column tree, and stores layout lists under
 * the LocationVarColumn class name; the column-class list and default-id accessors remain
 * abstract.
 */
package com.cm55.gs.gui.varcol;

import com.cm55.gs.db.Preference;
import com.cm55.gs.db.RootNodeHolder;
import com.cm55.gs.db.TerminalPreference;

import java.util.ArrayList;
import java.util.List;

public abstract class LocationVarColProvider extends VarColProvider {

  @SuppressWarnings("unchecked")
  @Override
  public Class<VarColumn<?,?>>[] getDefaultColumnClasses() {
    Object classes = LocationVarColumn.columnClasses;
    return (Class<VarColumn<?,?>>[])classes;
  }

  @Override
  public RootNodeHolder getTableDef() {
    return LocationVarColumn.columnTree;
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<VarColArray> loadLayouts() {
    List<VarColArray> list = (List<VarColArray>)TerminalPreference.getByKey(session, LocationVarColumn.class.getName());
    // The per-terminal list takes precedence, the shared preference is the fallback, and an empty
    // list is returned when both are absent.
    if (list == null) list = (List<VarColArray>)Preference.getPreferenceByKey(session, LocationVarColumn.class.getName());
    if (list == null) list = new ArrayList<VarColArray>();
    return list;
  }

  @Override
  public void saveLayouts(List<VarColArray> list) {
    // Writes only the per-terminal setting, leaving the shared preference unchanged.
    TerminalPreference.setByKey(session, LocationVarColumn.class.getName(), list);
  }
}
