/*
 * Lets the user choose which device config a PrinterOrDeviceSelection uses, and edit that config.
 * The constructor builds one DeviceConfigPanel per supported config type and stacks their items in
 * a notebook. setSelection must run first: it stores the selection, builds the pick menu and shows
 * the current device. getSelection commits the panels, validates the chosen config, and then
 * returns the selection or null.
 */
package com.cm55.gs.swt.device;

import com.cm55.ui.Notebook;

import com.cm55.gs.dev.DeviceConfig;
import com.cm55.gs.dev.PrinterOrDeviceSelection;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.popup.ContextMenu;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ListGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.ArrayConverter;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Group;

public class DeviceSettingsPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(DeviceSettingsPanel.class);

  private PrinterOrDeviceSelection selection;
  
  private DeviceConfig[] deviceConfigs;

  public @FieldMarker ContextMenu menu;

  public @FieldMarker Button deviceButton;
  public @FieldMarker Group noteGroup;
  public @FieldMarker Notebook deviceNote;

  private DeviceConfigPanel[] panels;
  
  public DeviceSettingsPanel() {

    
    // Order matters. A panel's index in panels is also its notebook index, because panelItems is
    // built from panels in the same order and selectDevice passes that index to deviceNote.select.
    Class<DeviceConfigPanel> panelClasses[] = new Class[] {
      PrinterNameDevicePanel.class, RS232CPanel.class, PrintSettingPanel.class, 
      TSP100Panel.class, EscPosPanel.class
    };
    panels = new ArrayConverter<Class<DeviceConfigPanel>, DeviceConfigPanel>(DeviceConfigPanel.class) {
      @Override
      public DeviceConfigPanel convert(Class<DeviceConfigPanel> from) {
        try {
          // Each class needs a public no-arg constructor. Any failure to create one of the five
          // panels becomes an InternalError.
          DeviceConfigPanel panel = from.newInstance();
          addPanel(panel);
          return panel;
        } catch(Exception e) {
          throw new InternalError();
        }
      }
    }.convertToArray(panelClasses);
    
    Item2 panelItems[] = new ArrayConverter<DeviceConfigPanel, Item2>(Item2.class) {
      @Override
      public Item2 convert(DeviceConfigPanel panel) {
        return panel.getItem();
      }
    }.convertToArray(panels);
        
    Item2 printerItem = new BorderAttachments.VerticalAttachments(
        new AlignedItem.LeftAligned(new UDButton("deviceButton", "機器種類選択", "deviceSelection")), 
        new TextItem("noteGroup", "", new ListGroup("deviceNote", panelItems)), null);      
    panelItem = new ControllerItem(this, printerItem);
  }

  @Override
  protected void bindEvents() {
  }

  private final void initLayout() {
  }

  public void setSelection(PrinterOrDeviceSelection selection, DeviceConfig[] deviceConfigs) { 
    this.selection = selection;
    this.deviceConfigs = deviceConfigs;
    
    // Slot 0 is the "none" entry, so names is one longer than deviceConfigs. With three configs,
    // names has four entries, and menu index t maps to deviceConfigs[t - 1].
    String names[] = new String[1 + deviceConfigs.length];
    names[0] = "無し";
    for (int i = 0; i < deviceConfigs.length; i++)
      names[i + 1] = deviceConfigs[i].getName();
    menu = new ContextMenu(getShell(), names); 
    
    selectDevice(selection.deviceConfig);  
  }
  
  public PrinterOrDeviceSelection getSelection() {
    // Every panel that was ever given a config still holds it, so each one writes its widgets back
    // into its own config, not only the panel currently shown. A panel without a config returns
    // false and changes nothing.
    for (DeviceConfigPanel panel:panels) panel.commitOutput();
    if (log.isTraceEnabled()) log.trace("getOutput " + selection.deviceConfig);
    if (selection.deviceConfig != null) {
      // Only the chosen config is validated. A non-null message is shown to the user, and null is
      // returned instead of the selection.
      String errorMessage = selection.deviceConfig.validate();
      if (errorMessage != null) {
        SwtUtils.showNotice(getShell(), errorMessage);
        return null;
      }
    }
    return selection;
  }
  
  @MethodAnnotation
  public void deviceSelection(SelectionEvent e) {
    menu.show(this.deviceButton, 1024, new PopupSelector.IndexCallback<Integer>() {
      @Override
      public void onSelect(Integer t) {
        if (t == 0) {
          selectDevice(null);
        } else {
          selectDevice(deviceConfigs[t - 1]);
        }
      }
    });
  }
  
  /**
   * A null config clears the choice and selects notebook index 0. Otherwise panel classes are
   * compared by identity, not assignability. For a config class extending RS232C with no panel of
   * its own, the first pass finds nothing and the next matches RS232CPanel at index 1. A class
   * with no matching ancestor below Object throws InternalError.
   */
  protected void selectDevice(DeviceConfig deviceConfig) {
    if (log.isTraceEnabled()) log.trace("selectDevice " + deviceConfig);
    if (deviceConfig == null) {
      noteGroup.setText("無し");
      deviceNote.select(0);
      selection.deviceConfig = null;
      return;
    }
    int index = -1;
    // 設定のクラスに対応するパネルを、スーパークラスをたどって探す
    Class<?> check = deviceConfig.getClass();
    while (true) {
      for (int i = 0; i < panels.length; i++) {
        if (panels[i].getConfigClass() != check) continue;
        index = i;
        panels[index].setConfig(deviceConfig);
        this.deviceNote.select(index);
        noteGroup.setText(deviceConfig.getName());
        selection.deviceConfig = deviceConfig;
        return;
      }
      check = check.getSuperclass();
      if (check == Object.class) throw new InternalError();
    }
  }
}
