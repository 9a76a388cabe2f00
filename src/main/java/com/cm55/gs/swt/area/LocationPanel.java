/*
 * Shows whichever party a location belongs to: its household, or its group as a member list beside
 * a hierarchy view. setLocation picks the notebook page and hands the household or group to the
 * matching child panels. Selections made in any of the three child panels come back through the
 * handlers registered in setupControls. Each handler ignores an empty selection and otherwise
 * re-fires the chosen person's customer wrapped in a CustomerHolder, so that listeners on this
 * panel receive one event type from any source.
 */
package com.cm55.gs.swt.area;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.group.GroupHierSelector;
import com.cm55.gs.swt.group.GroupMemberPanel;
import com.cm55.gs.swt.household.HouseholdSelector;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.ListGroup;
import com.cm55.ui.Notebook;
import com.cm55.ui.TextItem;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 住所に応じて世帯またはグループを表示するパネル。
 */
public class LocationPanel extends BasePanel {

  @SuppressWarnings("unused")
  private static final Log log = LogFactory.getLog(LocationPanel.class);
  
  @FieldMarker
  public Notebook pgNote;
  
  protected HouseholdSelector householdEditor;
  
  protected GroupMemberPanel groupEditor;
  
  protected GroupHierSelector groupHierEditor;
  
  /**
   * Page indices follow the ListGroup order: 0 is the blank label page, 1 is the household page,
   * and 2 is the page holding both group panels.
   */
  private static final int TAB_NONE = 0;
  private static final int TAB_HOUSEHOLD = 1;
  private static final int TAB_GROUP = 2;
  
  /**
   * Event payload fired to this panel's listeners. Its constructor is private, so only this panel
   * creates holders.
   */
  public class CustomerHolder {
    public final Customer customer;
    private CustomerHolder(Customer customer) {
      this.customer = customer;
    }
  }
  
  public LocationPanel() {
    addChild(householdEditor = new HouseholdSelector.Viewer());
    addChild(groupEditor = new GroupMemberPanel.ReadOnlyGroupMemberPanel());
    addChild(groupHierEditor = new GroupHierSelector.Viewer());
    
    // The entry order here fixes the TAB_ constants above; reordering the entries would make
    // select show the wrong page.
    Item2 noteItem = new ListGroup(
      "pgNote",
      new Item2[] {
        new LabelItem(null, ""), 
        new TextItem(null, "世帯構成", householdEditor.getPanelItem()),
        new WeightedColumnGroup(
          new Item2[] {
            new TextItem(null, "グループメンバー", groupEditor.getPanelItem()),
            new TextItem(null, "グループ階層", groupHierEditor.getPanelItem()),
          }, 
          new int[] {50,50}
        ),
       }
    );
    
    panelItem = new ControllerItem(this, noteItem);
  }
  
  @Override
  protected void setupControls() {
    // 各子パネルの選択イベントを名前で指定したメソッドで受け取る
    householdEditor.addListener(HouseholdSelector.HouseholdSelection.class, this, "householdMemberSelection");
    groupEditor.addListener(GroupMemberPanel.MemberSelection.class, this, "groupMemberSelection");
    groupHierEditor.addListener(GroupHierSelector.HierSelection.class, this, "groupHierSelection");
  }

  /**
   * Locationにより、どのコンポーネントを表示するかを定める。
   * 
   * @param location
   */
  public void setLocation(Location location) {
    
    Household hou = null;
    Group2 grp = null;
    
    // A null location leaves both values null and falls through to the blank page.
    if (location != null) {
      hou = location.getHousehold();
      grp = location.getGroup();
    }
    // A location must not have both a household and a group. With assertions disabled, the
    // household check wins.
    assert (hou == null || grp == null);
    if (hou != null) {
      pgNote.select(TAB_HOUSEHOLD);
      householdEditor.setRecord(hou);
    } else if (grp != null) {
      pgNote.select(TAB_GROUP);
      groupEditor.setRecord(grp);
      groupHierEditor.setRecord(grp);
    } else {
      pgNote.select(TAB_NONE);
    }
  }
  
  @MethodAnnotation
  public void householdMemberSelection(HouseholdSelector.HouseholdSelection ev) {
    // A null member means nothing is selected, so no event is fired and listeners never get a
    // holder for it.
    if (ev.member == null)
      return;
    fireEvent(new CustomerHolder(ev.member.getCustomer()));
  }
  
  @MethodAnnotation
  public void groupMemberSelection(GroupMemberPanel.MemberSelection ev) {
    if (ev.person == null)
      return;
    fireEvent(new CustomerHolder(ev.person.getCustomer()));
  }
  
  @MethodAnnotation
  public void groupHierSelection(GroupHierSelector.HierSelection ev) {
    if (ev.selected == null)
      return;
    fireEvent(new CustomerHolder(ev.selected.getCustomer()));
  }
  
  
}
