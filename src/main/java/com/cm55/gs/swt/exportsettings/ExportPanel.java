/*
 * Settings panel for one export, generic over the Exporter type T and the data type D it exports.
 * It stacks a destination panel above a column settings panel. setValue clones the exporter and
 * fills both child panels from the clone. collectValue checks both children, writes their values
 * into that clone and returns it, or null when a check fails. CustomerExportPanel adds two option
 * checkboxes, and ExportDialog loads the stored exporter for the current terminal, saves the
 * user's choice back, builds the tables under a progress dialog and then prints them or writes
 * them by destination type.
 */
package com.cm55.gs.swt.exportsettings;

import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.export.CustomerExporter;
import com.cm55.gs.db.export.Exporter;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.Task;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.io.File;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 出力形式を設定するパネル
 */
public abstract class ExportPanel<T extends Exporter<D>, D> extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(ExportPanel.class);

  private DestinationPanel destinationPanel;
  private ColumnsSettingPanel columnsPanel;

  private T value;

  /**
   * The children are added before panelItem is built because the layout embeds their asItem()
   * views.
   */
  public ExportPanel() {

    // 出力先パネルを構築し、このパネルの子パネルとする
    addChild(destinationPanel = new DestinationPanel());

    // 列設定パネルを構築し、このパネルの子パネルとする
    addChild(columnsPanel = new ColumnsSettingPanel());

    // 全体的なアイテム設定を行う。出力とか列設定とかの順番で並べるのみ。
    panelItem = new ControllerItem(this, new VerticalAttachments(

        new TextItem(null, "エクスポート先", destinationPanel.asItem()),

        // | ---------------- 列設定パネルを配置 -------------- | 
        new TextItem(null, "列設定", columnsPanel.asItem()),

        null));

  }

  @Override
  protected void initialize() {
  }

  public void setValue(T value) {
    // All later edits go to this clone; setValue must run before collectValue, which fills and
    // returns it.
    this.value = (T)value.clone();
    // 出力先を設定する
    destinationPanel.setDestination(this.value.destination);
    // 列設定についても同様
    columnsPanel.setColumns(this.value.columns, this.value.getDescription());
  }

  /**
   * Returns null when a child check fails; the columns check shows its own notice first.
   */
  public T collectValue() {

    // 出力先パネル等にエラーがあるか確認。もしあれば中止。
    if (!destinationPanel.checkError()) return null;
    if (!columnsPanel.checkError()) return null;

    // 出力先を設定
    value.destination = destinationPanel.getDestination();

    // 列設定を設定
    value.columns = columnsPanel.getColumns();

    // This is the clone made in setValue, now holding the panels' values.
    return value;
  }

  /**
   * Export panel for customer data that adds two option checkboxes whose values are copied between
   * the exporter and the UI.
   */
  public static class CustomerExportPanel<T extends CustomerExporter<D>, D> extends ExportPanel<T, D> {

    @FieldMarker public Button jointNameCheck;
    @FieldMarker public Button omitFamilyCheck;

    @Override
    protected HelpPage getHelp() {
      return new HelpPage("window/common/CustomerExport.html");
    }

    public CustomerExportPanel() {
      // The base constructor has already built panelItem; it is wrapped here with an options row
      // added below it.
      panelItem = new ControllerItem(this,
          new VerticalAttachments(null, panelItem,
              new TextItem(null, "オプション", new ItemGroup(
                  new CommandButton("jointNameCheck", "連名にする", null),
                  new CommandButton("omitFamilyCheck", "連名時に苗字を省略", null)

                  ))));
    }

    @Override
    protected void initialize() {
      super.initialize();
    }

    @Override
    public void setValue(T input) {
      // The base panels are filled first, then the checkboxes take the flags from the given
      // exporter.
      super.setValue(input);
      jointNameCheck.setSelection(input.useJointName);
      omitFamilyCheck.setSelection(input.omitFamilyName);
    }

    @Override
    public T collectValue() {
      T result = super.collectValue();
      // A failed check is passed on, so the flags are written only into a checked result.
      if (result == null) return null;
      result.useJointName = jointNameCheck.getSelection();
      result.omitFamilyName = omitFamilyCheck.getSelection();
      return result;
    }

  }

  /**
   * Goods export panel; it adds only its help page.
   */
  public static class GoodsExportPanel<T extends Exporter<D>, D> extends ExportPanel<T, D> {
    @Override
    protected HelpPage getHelp() {
      return new HelpPage("window/common/GoodsExport.html");
    }
  }

  //============================================================================================================
  //
  //  ダイアログの実装
  //
  //============================================================================================================

  public static class ExportDialog<T extends Exporter<D>, D>  extends BasePanel.InputResultDialog<ExportPanel<T,D>, Class<T>, T> {

    private Control parent;

    /**
     * parent is kept for the progress, report and notice dialogs that runExport opens.
     */
    public ExportDialog(Control parent, ExportPanel<T, D> panel) {
      super(parent, "エクスポート", panel);
      this.parent = parent;
    }

    @Override
    protected void setInput(Class<T> in) {
      // The dialog input is the exporter class; the value stored for the current terminal gives
      // the initial settings.
      panel.setValue(TerminalPreference.getForCurrentTerminal(panel.getSession(), in));
    }

    @Override
    protected T getOutput() {
      return panel.collectValue();
    }
    
    /**
     * Returns false on cancel or when output throws; otherwise true, also after printing or after
     * the default notice.
     */
    public boolean runExport(Session session, Class<T> clazz, D data) {
      T exporter = show(session, clazz);
      if (exporter == null) return false;
      // The chosen settings are stored before any output, so they stay stored even if the export
      // fails.
      TerminalPreference.setForCurrentTerminal(session, exporter);

      File destFile = exporter.destination.getFile();

      if (log.isTraceEnabled()) log.trace("Dialog.execute");
      // Table building runs inside a progress dialog that passes the tracker on to getTables.
      ExcelTable[] tables = new ProgressDialog(parent, "データ作成中").run(new Task<ExcelTable[]>() {
        public ExcelTable[] execute(ProgressTracker info) {
          return exporter.getTables(info, session, data);
        }});

      if (log.isTraceEnabled()) log.trace("end of PrTable");
      try {
        Exporter.FileOutput exportWriter = null;
        Exporter.TableWriter tableWriter = null;

        // Each file type pairs a container (single file, zip or folder) with a format (Excel or
        // CSV); PRINT opens the report and leaves both writers null.
        switch (exporter.destination.getType()) {
          case PRINT:
            ReportDialog.show(parent.getShell(), "印刷", tables);
            break;
          case EXCEL_FILE:
            exportWriter = new Exporter.FileOutput();
            tableWriter =  new Exporter.ExcelWriter();
            break;
          case EXCEL_ZIP:
            exportWriter = new Exporter.ZipOutput();
            tableWriter = new Exporter.ExcelWriter();
            break;
          case EXCEL_FOLDER:
            exportWriter = new Exporter.FolderOutput();
            tableWriter = new Exporter.ExcelWriter();
            break;
          case CSV_FILE:
            exportWriter = new Exporter.FileOutput();
            tableWriter = new Exporter.CsvWriter();
            break;
          case CSV_ZIP:
            exportWriter = new Exporter.ZipOutput();
            tableWriter = new Exporter.CsvWriter();
            break;
          case CSV_FOLDER:
            exportWriter = new Exporter.FolderOutput();
            tableWriter = new Exporter.CsvWriter();
            break;
          default:
            SwtUtils.showNotice(parent, "未作成です");
            break;
        }
        // Only when both writers were set is the first table written to the destination file.
        if (exportWriter != null && tableWriter != null) {
          exportWriter.setTableWriter(tableWriter);
          exportWriter.output(session, "出力", tables[0], destFile);
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        SwtUtils.showNotice(parent, "出力できません\n" + ex);
        return false;
      }
      return true;
    }

  }


}
