/*
 * Builds a panel for turning a household member into a new group. The panel shows a household, and
 * picking a member in that household's member editor prefills the group and person name and
 * reading fields from that member. One toggle decides whether the person is kept, and it enables
 * the person name fields; a second toggle decides whether each person is registered in the group.
 * The nested dialog passes a Household in through setHousehold and gets a PersonGroupBuilder from
 * buildOutput, which returns null until a member has been selected.
 */
package com.cm55.gs.swt.person;

import com.cm55.gs.db.person.PersonGroupBuilder;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.household.HouseholdEditorBase;
import com.cm55.gs.swt.household.HouseholdSelector;
import com.cm55.gs.swt.input.MultiLineTextInput;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.ui.Attachments;
import com.cm55.ui.Bind;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.TextItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 世帯から個人をグループに変換するパネル。
 */
public class PersonGroupConverter extends BasePanel {
  
  /**
   * Connects the panel to InputResultDialog: setInput forwards the household, and getOutput
   * returns the panel's builder.
   */
  static public class PersonGroupConvertDialog extends InputResultDialog<PersonGroupConverter, Household, PersonGroupBuilder> {
    public PersonGroupConvertDialog(Control control) { 
      super(control, "個人・グループ変換", new PersonGroupConverter());
      skipBounds = true;
      setDefaultWidth(600);
    }
    @Override
    protected void setInput(Household input) {
      panel.setHousehold(input);
    }
    @Override
    protected PersonGroupBuilder getOutput() {
      return panel.buildOutput();
    }
  }
  
  static final private Logger log = LogFactory2.getLogger(PersonGroupConverter.class);
  
  /** グループ名 */
  @FieldMarker public NameTextField groupNameEdit;
  
  /** グループよみ */
  @FieldMarker public MultiLineTextInput groupYomiEdit;
  
  /** この個人を残す */
  @FieldMarker public Button leavePersonCheck;

  /** 個人名 */
  @FieldMarker public NameTextField personNameEdit;
  
  /** 個人よみ */
  @FieldMarker public MultiLineTextInput personYomiEdit;
  
  /** それぞれの個人をグループに登録する */
  @FieldMarker public Button addPersonsCheck;
  
  /** 世帯パネル */
  @FieldMarker public HouseholdEditorBase householdPanel = new HouseholdEditorBase.HouseholdViewer(true) {
  };

  /** 世帯 */
  private Household household;
  
  /**
   * The member most recently picked in the household panel; buildOutput returns null while this is
   * unset.
   */
  private Person selectedMember;
  
  private PersonGroupBuilder pendingOutput;
  
  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/common/PersonToGroup.html");
  }

  // ==========================================================
  
  /** コンストラクタ */
  public PersonGroupConverter() {
    
    // HouseholdSelection events from the member editor inside householdPanel are routed by name to
    // memberSelection.
    householdPanel.memberEditor.addChildListener(HouseholdSelector.HouseholdSelection.class, this, "memberSelection");
    addPanel(householdPanel);

    Item2 groupItem = new TextItem(null, "新規作成するグループ", new PairedGroup(
        
        new LabelItem(null, "名称"),
        new Bind("groupNameEdit", NameTextField.class),
        new LabelItem(null, "よみ"),
        new Bind("groupYomiEdit", MultiLineTextInput.class)
        
    ));
    
    // Clicking the keep-person toggle calls leavePersonChange, which switches the editability of
    // the person name fields.
    Item2 personItem = new TextItem(null, "個人名編集", new Attachments.VerticalAttachments(
          
      new CommandButton("leavePersonCheck", "この個人を残す", "leavePersonChange"),
          
          new PairedGroup(
              
              new LabelItem(null, "名称"),
              new Bind("personNameEdit", NameTextField.class),
              new LabelItem(null, "よみ"),
              new Bind("personYomiEdit", MultiLineTextInput.class)
              
          ),
          
          null
    ));
    
    // This toggle has no handler; its state is only read in buildOutput.
    Item2 controlItem = new TextItem(null, "その他の設定", new ItemGroup(
        new CommandButton("addPersonsCheck", "個人をグループに登録する", null)
    ));
    
    panelItem = new ControllerItem(this, new ItemList(
        householdPanel.getItem(),
        groupItem, personItem, controlItem
    ));
  }
  

  @Override
  protected void initControls() {
    // Initially the person is not kept, so its name fields start disabled, and each person is
    // registered in the group by default.
    leavePersonCheck.setSelection(false);
    personNameEdit.setEnabled(false);
    personYomiEdit.setEnabled(false);
    addPersonsCheck.setSelection(true);
  }

  private final void reset() {
    
  }
  
  public void setHousehold(Household household) {
    this.household = household;
    // Showing the household in householdPanel is what makes member picks, and so memberSelection,
    // possible.
    householdPanel.setRecord(household);
  }
  
  /** 個人が選択された。 */
  @MethodAnnotation
  public void memberSelection(HouseholdSelector.HouseholdSelection e) {
    if(log.isTraceEnabled()) log.trace("memberSelection" + e);
    // The member's name and reading are copied into both the group fields and the person fields,
    // overwriting any earlier edits to either pair.
    selectedMember = e.member;
    groupNameEdit.setText(selectedMember.psn_name);
    groupYomiEdit.setText(selectedMember.psn_yomi);
    personNameEdit.setText(selectedMember.psn_name);
    personYomiEdit.setText(selectedMember.psn_yomi);
  }

  @MethodAnnotation
  public void leavePersonChange(SelectionEvent e) {
    // The person name fields are editable only while the keep option is on, but buildOutput reads
    // their text whether or not it is on.
    boolean leave = leavePersonCheck.getSelection();
    personNameEdit.setEnabled(leave);
    personYomiEdit.setEnabled(leave);
  }
  
  public PersonGroupBuilder buildOutput() {
    // All fields are copied as they stand, including the person name and reading when
    // keepPersonInfo is false.
    if(selectedMember == null) return null;
    PersonGroupBuilder result = new PersonGroupBuilder(selectedMember);
    result.groupName = groupNameEdit.getText();
    result.groupYomi = groupYomiEdit.getText();
    result.keepPersonInfo = leavePersonCheck.getSelection();
    result.personName = personNameEdit.getText();
    result.personYomi = personYomiEdit.getText();
    result.eachIsGroupMember = addPersonsCheck.getSelection();
    return result;
  }

}
