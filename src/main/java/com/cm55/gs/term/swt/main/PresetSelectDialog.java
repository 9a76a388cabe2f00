/*
 * Shows a single-selection list of the preset menus in MainMenu.menus, each labelled by its desc
 * field. The nested PresetSelectPanel wraps the panel as a dialog whose output is the chosen
 * MainMenu.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.db.main.MainMenu;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.SelectList;
import com.cm55.ui.TextItem;
import com.cm55.util.ArrayConverter;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import org.eclipse.swt.widgets.Control;

public class PresetSelectDialog extends BasePanel {

  public static class PresetSelectPanel extends BaseDialog<PresetSelectDialog, MainMenu> {

    public PresetSelectPanel(Control parent) {
      super(parent, "プリセット選択", new PresetSelectDialog());
    }

    @Override
    protected MainMenu getOutput() {
      // Returns null when nothing is selected, exactly as getSelectedLayout does.
      return panel.getSelectedLayout();
    }

  }

  private static final Logger LOG = LogFactory2.getLogger(PresetSelectDialog.class);

  /** フレーム選択リスト */
  @FieldMarker
  public SelectList list;

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/custom/index.html#Preset");
  }

  /**
   * The Bind name "list" names the public list field, which receives the SelectList control.
   */
  public PresetSelectDialog() {
    panelItem = new ControllerItem(this,
      new TextItem(null, "",
        new Bind("list", SelectList.class)
      )
    );
  }

  @Override
  protected void initControls() {
    // Items are built in the same order as MainMenu.menus, which lets getSelectedLayout map a list
    // index straight back to an array element.
    String [] items = new ArrayConverter<MainMenu, String>(String.class) {
      @Override
      public String convert(MainMenu presetLayout) {
        return presetLayout.desc;
      }
    }.convertToArray(MainMenu.menus);
    list.setItems(items);
  }

  public MainMenu getSelectedLayout() {
    // Index -1 means no selection and gives null. Otherwise index 2, for example, returns
    // MainMenu.menus[2]. That mapping holds only while the array still matches the items set in
    // initControls.
    int sel = list.getSelectionIndex();
    if (sel < 0) return null;
    return MainMenu.menus[sel];
  }

}
