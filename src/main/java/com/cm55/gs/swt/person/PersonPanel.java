/*
 * Record panel for one person that shows the person's household in a read-only household viewer.
 * Whenever the displayed record changes, refreshView passes the person's household to the viewer,
 * or null when no person is set. Its Factory wraps it in a record selection dialog titled "個人の世帯".
 */
package com.cm55.gs.swt.person;

import com.cm55.gs.db.br.Person;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.household.HouseholdEditorBase.HouseholdViewer;
import com.cm55.ui.ControllerItem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Control;

public class PersonPanel extends RecordPanel<Person> {

  private static final Log log = LogFactory.getLog(PersonPanel.class);
  
  protected HouseholdViewer householdPanel;
  
  public PersonPanel() {
    super(Person.class, false);
    addChild(householdPanel = new HouseholdViewer(true));
    this.panelItem = new ControllerItem(this, householdPanel.getItem());
  }
  
  @Override
  protected void initialize() {}

  @Override protected void refreshView() {
    if (record == null) {
      householdPanel.setRecord(null);
      return;
    }
    householdPanel.setRecord(record.getHousehold());
  }
  
  public static class Factory
    extends RecordPanel.RecordSelectDialog<Person>
    implements SizedDialog.ValueConsumer {
    
    public Factory(Control parentControl) {
      super(parentControl, "個人の世帯", Person.class, new PersonPanel());
    }
    
  }
  
}
