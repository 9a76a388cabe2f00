/*
 * Edits the incoming settings: the location that customer orders are allocated from and the
 * default destination depot. initialize loads the stored IncomingSetting, or creates it, shows the
 * current choices on the two buttons and builds popup selectors over every location and depot. A
 * pick changes only the in-memory settings and the button text. The settings are saved only when
 * SettingWindow closes and calls flush, and any save error is dropped there.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.gs.db.Preference;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.popup.PopupSelector;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class IncomingSettingPanel extends BasePanel {
  
  private static final Logger logger = LogFactory2.getLogger(IncomingSettingPanel.class);

  /**
   * In-memory copy that the selectors change and flush writes back.
   */
  private IncomingSetting settings;

  @FieldMarker
  public Button stockDepotButton;
  
  @FieldMarker
  public Button allocLocButton;
  
  
  private PopupSelector<DepotLocation> allocLocSelector;

  private PopupSelector<Depot> stockDepotSelector;


  private Preference.PreferenceStore settingDao;

  private DepotLocation.DepotLocationFactory allocLocDao;

  private Depot.DepotStore stockDepotDao;

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/buying/IncomingSetting.html");
  }


  public IncomingSettingPanel() {

    // The full-width space captions stay on a button until a stored or chosen value replaces them.
    Item2 item1Temp = new TextItem(null, "入荷設定", 
      new PairedGroup(new Item2[] {
        new LabelItem(null, "顧客注文引当ロケ"),
        new UDButton(
          "allocLocButton",
          "　　　　　　　　　　　　　　",
          "selectAllocLoc"
        ),
        new LabelItem(null, "デフォルト移動先デポ"),
        new UDButton(
          "stockDepotButton",
          "　　　　　　　　　　　　　　",
          "selectStockDepot"
        )
      }));
    
  
    Item2 item = new BorderAttachments.VerticalAttachments(item1Temp, null, null);
    panelItem = new ControllerItem(this, item);
  }


  @Override
  protected void initialize() {
    settingDao = (Preference.PreferenceStore) session.getFactory(Preference.class);
    
    // From here on, settings is the only copy that the handlers change.
    settings = settingDao.getOrCreateInstance(IncomingSetting.class, true);
    
    allocLocDao = (DepotLocation.DepotLocationFactory) session.getFactory(DepotLocation.class);
    stockDepotDao = (Depot.DepotStore) session.getFactory(Depot.class);
    
    //---------- 在庫保管デポ
    if (settings.stock_depot_id != null) {
      Depot depot = stockDepotDao.findRecord(settings.stock_depot_id);
      if (depot != null) stockDepotButton.setText(depot.toString());
    }
    
    //---------- 引当ロケーション
    if (settings.alloc_loc_id != null) {
      DepotLocation loc = allocLocDao.findRecord(settings.alloc_loc_id);
      if (loc != null) allocLocButton.setText(loc.toString());
    }
    
    // Every location of every depot, and every depot, in store order.
    DepotLocation[] locs = allocLocDao.findAll(null);
    // Labels are built in a parallel array, so label i belongs to record i in the selector.
    String[] locLabels = new String[locs.length];
    for (int i = 0; i < locs.length; i++) locLabels[i] = locs[i].toString();
    allocLocSelector = new PopupSelector<DepotLocation>(getShell(), locs, locLabels);
    Depot[] depots = ((com.cm55.gs.orm.RecordStore<Depot>)session.getStore(Depot.class)).findAll(null);
    String[] depotLabels = new String[depots.length];
    // Depot labels use dpt_name, the same text that selectStockDepot puts on the button.
    for (int i = 0; i < depots.length; i++) depotLabels[i] = depots[i].dpt_name;
    stockDepotSelector = new PopupSelector<Depot>(getShell(), depots, depotLabels);
  }

  private final void noop() {}
  
  @MethodAnnotation
  public void selectStockDepot(SelectionEvent e) {
    stockDepotSelector.open(stockDepotButton, SWT.DOWN, new PopupSelector.Callback<Depot>() {

      public void onSelected(Depot depot) {
        // Only the id is stored; the depot itself is looked up again next time initialize runs.
        settings.stock_depot_id = depot.f_id;
        stockDepotButton.setText(depot.dpt_name);
      }
      
    });
  }
  
  @MethodAnnotation
  public void selectAllocLoc(SelectionEvent e) {
    allocLocSelector.open(allocLocButton, SWT.DOWN, new PopupSelector.Callback<DepotLocation>() {
      public void onSelected(DepotLocation loc) {
        settings.alloc_loc_id = loc.f_id;
        allocLocButton.setText(loc.toString());
      }});
  }
  
  /**
   * Writes settings to the preference store; any exception is swallowed, so a failed save shows no
   * message and the choices are lost.
   */
  protected void flush() {
    try {
      settingDao.savePreference(IncomingSetting.class, settings);
    } catch (Exception ignore) { }
  }
  
  public static class SettingWindow extends PanelFactory<IncomingSettingPanel> {

    public SettingWindow(Control parent) {
      super(parent, "入荷設定", new IncomingSettingPanel());
      // Sizes the shell to fit the laid-out panel.
      getShell().pack();
    }
    
    @Override
    protected void onClose() {
      // Closing the window is the only point where the settings are saved.
      panel.flush();
    }
  }

}
