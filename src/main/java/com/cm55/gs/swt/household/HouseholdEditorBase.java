/*
 * Builds the household panel from a location form and, when withMember is set, a member selector
 * placed beside it. The viewer and editor subclasses first create and add these child panels and
 * then call layout. refreshView passes the current record's location id and its own id down to the
 * children. The editor's buildResult gathers the children's results, stores the location id on the
 * household, writes it and then closes those results. The static helpers open an edit dialog and
 * return the id from showAndGetId.
 */
package com.cm55.gs.swt.household;

import com.cm55.gs.db.br.Household;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.area.LocationFormBase;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Control;

public abstract class HouseholdEditorBase extends RecordPanel<Household> {

  private static final Logger log = LogFactory2.getLogger(HouseholdEditorBase.class);
  
  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/common/HouseholdEdit.html");
  }
  
  /** 構成員をあつかうか。 */
  protected boolean withMember;

  protected HouseholdEditorBase(boolean editorMode, boolean withMember) {
    super(Household.class, editorMode);
    this.withMember = withMember;
  }
  protected LocationFormBase locationEditor;
  public HouseholdSelector memberEditor;

  /**
   * Must run after locationEditor (and memberEditor, if used) have been assigned, which is why
   * both subclass constructors call it last. With members, the two panels share the width with
   * equal weights of 50.
   */
  protected void layout() {
    Item2 contentItem;
    if (withMember) {
      memberEditor.setSuppressEvents(true);
      contentItem = new WeightedColumnGroup(new Item2[] {
          locationEditor.getItem(),
          new TextItem(null, "構成員", memberEditor.getItem())
      }, new int[] {
          50, 50
      });
    } else {
      contentItem = locationEditor.getItem();
    }
    panelItem = new ControllerItem(this, new TextItem(null, "世帯情報", contentItem));
  }


  @Override
  protected void refreshView() {
    if (log.isTraceEnabled()) log.trace("setupControls " + record);
    
    // A null record clears both child panels so they do not keep showing the previous household.
    if (record == null) {
      locationEditor.setRecordById(null);
      if (withMember) memberEditor.setRecordById(null);
    } else {
      locationEditor.setRecordById(record.hsh_location_id);
      // The member selector is keyed by the household's own id, not by its location id.
      if (withMember) memberEditor.setRecordById(record.f_id);
    }
  }

  /**
   * Read-only variant, created with editorMode false, that uses the viewer forms.
   */
  static public class HouseholdViewer extends HouseholdEditorBase {

    public HouseholdViewer(boolean withMember) {
      super(false, withMember);
      addPanel(locationEditor = new LocationFormBase.ViewerForm());
      if (withMember) {
        addPanel(memberEditor = new HouseholdSelector.Viewer());
      }
      layout();
    }
  }

  static public class HouseholdEditor extends HouseholdEditorBase {

    /**
     * When true, saving is refused while the member selector holds no members.
     */
    private boolean newlyCreated;
    
    public HouseholdEditor(boolean withMember) {
      this(withMember, false);
    }
    
    public HouseholdEditor(boolean withMember, boolean newlyCreated) {
      super(true, withMember);
      this.newlyCreated = newlyCreated;
      addPanel(locationEditor = new LocationFormBase.EditorForm());
      if (withMember) {
        addPanel(memberEditor = new HouseholdSelector.Editor());
      }
      layout();
    }

    @Override
    protected void applyEnabledState() {
      locationEditor.setEnabled(enabled);
      if (withMember) memberEditor.setEnabled(enabled);
    }
    
    @Override
    public RecordResult buildResult() {
      if (log.isTraceEnabled()) log.trace("Editor.write");
      
      // Returning null aborts the save. For example, a new household with members shown and 0
      // members gets a notice, and nothing is written.
      if (newlyCreated && withMember && memberEditor.getMemberCount() == 0) {
        SwtUtils.showNotice(getShell(), "世帯構成員がありません");
        return null;
      }
      
      // The child results are built before the household is written so that the location id is
      // known. They are closed only after the write.
      RecordResult locationResult = locationEditor.buildResult();
      RecordResult householdMemberResult = null;
      if (withMember) {
        householdMemberResult = memberEditor.buildResult();
      }
      
      record.hsh_location_id = locationResult.id;
      record.write(this);
      locationResult.close();
      if (withMember) householdMemberResult.close();
      return new ExistingRecordResult(record.f_id);
    }
  }

  static private class HouseholdEditDialog extends RecordEditDialog<HouseholdEditor> {

    public HouseholdEditDialog(Control parent, boolean newlyCreated) {
      // The dialog always shows the member panel; only newlyCreated varies.
      super(parent, "世帯の編集", new HouseholdEditor(true, newlyCreated));
    }
  }

  /**
   * Differs from editHouseholdWithMember only in passing newlyCreated as false. Both dialogs show
   * members, and only the other one requires at least one member.
   */
  static public Long editHousehold(Control parent, Session session, Long recordId) {
    return new HouseholdEditDialog(parent, false).showAndGetId(session, recordId);
  }

  static public Long editHouseholdWithMember(Control parent, Session session, Long recordId) {
    return new HouseholdEditDialog(parent, true).showAndGetId(session, recordId);
  }

}
