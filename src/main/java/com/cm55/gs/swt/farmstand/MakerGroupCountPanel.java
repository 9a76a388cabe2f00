/*
 * Lets the user pick a date span, runs a MakerGroupCounter over it inside a progress dialog, and
 * exports the counted result to a user-chosen xls file using the commission rate from a spinner.
 * The commission rate is kept per terminal through TerminalPreference: load puts the stored value
 * into the spinner, and the window's save hook writes the spinner value back through saveSetting.
 * The counter is created in load, so load must run before either button handler. Export is
 * disabled until dateSpanSet has run a count.
 */
package com.cm55.gs.swt.farmstand;

import com.cm55.gs.bl.counting.MakerGroupCounter;
import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.SpanMode;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.span.DateSpanDialog;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.FileChooser;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.MethodItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.Task;
import com.cm55.util.Bean;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.io.File;
import java.io.Serializable;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * メーカー・商品グループ別の集計をする
 */
public class MakerGroupCountPanel extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(MakerGroupCountPanel.class);

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/counting/MakerGroupCount.html");
  }

  {
    // Built in an instance initializer, so the layout exists as soon as the panel is constructed;
    // the third UDButton argument matches the name of an annotated handler method below, and the
    // NamedLabel and MethodItem names match the FieldMarker fields.
    Item2 dateSpanItem = new TextItem(null, "集計範囲",
      new HorizontalAttachments(
        new UDButton(null, "設定", "dateSpanSet"),
        new NamedLabel("dateSpanLabel", ""),
        null
      )
    );

    Item2 settingItem = new TextItem(null, "設定", new PairedGroup(
      new Item2[] {
        new NamedLabel(null, "手数料率"),
        new MethodItem("commissionRateSpinner", null)
      }
    ));

    Item2 controlItem = new TextItem(null, "",
      new HorizontalAttachments(
        null,
        null,
        new UDButton("exportButton", "ｴｸｽﾎﾟｰﾄ", "export")
      )
    );

    panelItem = new ControllerItem(this, new ItemList(new Item2[] { dateSpanItem, settingItem, controlItem }));
  }

  @FieldMarker
  public Label2 dateSpanLabel;

  /**
   * Holds the span and the count results between dateSpanSet and export; one counter is reused for
   * every recount.
   */
  private MakerGroupCounter counter;

  @FieldMarker
  public Spinner commissionRateSpinner;

  @FieldMarker
  public Button exportButton;

  private Setting setting;

  @Override
  protected void load() {
    // Setting is per terminal, so different terminals can keep different commission rates.
    setting = TerminalPreference.getForCurrentTerminal(session, Setting.class);

    commissionRateSpinner.setSelection(setting.commissionRate);

    counter = new MakerGroupCounter(session);
    
    // Export needs counted data, so it stays off until dateSpanSet finishes a count.
    exportButton.setEnabled(false);
  }

  @MethodAnnotation
  public void dateSpanSet(SelectionEvent e) {
    DateSpan dateSpan = new DateSpanDialog.Picker(getShell(),SpanMode.BOTH).pick(session, null);
    // A cancelled picker returns null, which leaves the label, the counter and the export button
    // as they were.
    if (dateSpan == null) return;
    dateSpanLabel.setText(dateSpan.toString());
    
    counter.setDateSpan(dateSpan);

    // The task returns nothing; count results stay inside the counter for export to use.
    new ProgressDialog(getShell(), "集計中").run2(new Task<Object>() {
      @Override
      public Object execute(ProgressTracker info) {
        counter.count(info);
        return null;
      }
    });
    
    exportButton.setEnabled(true);
  }

  @MethodAnnotation
  public void export(SelectionEvent e) {
    // The rate is read at export time, so changing the spinner after a count takes effect without
    // recounting.
    counter.setCommissionRate(commissionRateSpinner.getSelection());
    final File file = FileChooser.chooseFile(getShell(), "出力ファイル", "xls", null, true);
    if (file == null) return;
    // Exceptions are caught inside the task and turned into a message string, so a null result
    // means the write succeeded.
    String error = new ProgressDialog(getShell(), "エクセル出力中").run2(new Task<String>() {
      @Override
      public String execute(ProgressTracker info) {
        try {
          counter.export(info, file);
          return null;
        } catch (Exception ex) {
          ex.printStackTrace();
          return "書き込みできません：" + ex.getMessage(); 
        }
      }
    });
    if (error != null) SwtUtils.showNotice(getShell(), error);
  }

  /**
   * Needs load to have run first, because setting is null until then.
   */
  public void saveSetting() {
    setting.commissionRate = commissionRateSpinner.getSelection();
    TerminalPreference.setForCurrentTerminal(session, setting);
  }

  @Bean
  public static class Setting implements Serializable {
    private static final long serialVersionUID = 1L;
    public int commissionRate;
  }
  
  public static class MakerGroupCountWindow extends PanelFactory<MakerGroupCountPanel> {

    public MakerGroupCountWindow(Control parent) {
      super(parent, "メーカー・商品グループ集計", new MakerGroupCountPanel());
      skipBounds = true;
      setWidth(300);
    }
    
    /**
     * Writes the rate to the terminal preference before the base save runs.
     */
    @Override
    protected void save() {
      // 手数料率の設定を保存する
      panel.saveSetting();
      super.save();
    }
  }
}
