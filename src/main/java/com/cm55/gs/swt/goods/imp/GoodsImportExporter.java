/*
 * Opens an import wizard whose file rows are used only to identify existing goods, and then
 * exports those goods. open builds three pieces that the wizard receives together: a template
 * source that loads saved templates from preferences and writes them back, an IdentifyModel that
 * holds the rows read from the file, and a processor. When the wizard asks the processor whether
 * the input is valid, the processor checks duplicates under a progress dialog and shows the review
 * dialog. On OK, it exports the matched goods ids.
 */
package com.cm55.gs.swt.goods.imp;

import com.cm55.gs.db.Preference;
import com.cm55.gs.db.export.GoodsExporter;
import com.cm55.gs.db.goods.imp.GoodsColumnFunc;
import com.cm55.gs.db.goods.imp.GoodsImportExportTemplate;
import com.cm55.gs.db.goods.imp.GoodsUpdateImportModel;
import com.cm55.gs.db.imp.ImportModel;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.exportsettings.ExportPanel;
import com.cm55.gs.swt.goods.discontinued.GoodsImportWizard;
import com.cm55.gs.swt.imp.TemplateListSource;
import com.cm55.gs.swt.imp.Validatable;
import com.cm55.ui.Task;
import com.cm55.util.ProgressTracker;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Shell;

/**
 * 商品インポート・エクスポート。商品コード・JANコード・仕入先品番・商品名の列を持つファイルを読み、
 * 既存の商品に対応付けて、対応した商品をエクスポートする。
 */
public class GoodsImportExporter {

  /** 商品を特定する列だけを読むモデル */
  public static class IdentifyModel extends GoodsUpdateImportModel<GoodsUpdateImportModel.UpdateRow<IdentifyModel>> {

    @Override
    public String validateTemplate() {
      // The template is accepted if at least one identifying column is assigned; the method
      // returns null on success and an error message otherwise.
      if (template.lacksFunc(GoodsColumnFunc.Code.class) && template.lacksFunc(GoodsColumnFunc.JanCode.class)
          && template.lacksFunc(GoodsColumnFunc.SuppCode.class)) {
        return "商品コード、JANコード、仕入先品番のいずれかの指定が必要です";
      }
      return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected UpdateRow<IdentifyModel>[] newRowArray(int size) {
      // Java cannot create generic arrays, so a raw array is created and cast.
      return new UpdateRow[size];
    }

    @Override
    protected UpdateRow<IdentifyModel> newRow(int size) {
      return new UpdateRow<IdentifyModel>(this, size);
    }

    /** 読み込む行の商品ID。重複は除く */
    public Long[] getGoodsIds() {
      // A LinkedHashSet drops repeated ids while keeping the order in which rows were read.
      // Example: rows matched to ids 5, 3 and 5 give [5, 3].
      Set<Long> ids = new LinkedHashSet<>();
      for (int i = 0; i < getRowCount(); i++) {
        UpdateRow<IdentifyModel> row = getRow(i);
        // Only enabled rows that were matched to a goods record contribute an id.
        if (row.getState() == ImportModel.RowState.ENABLED && row.getGoodsId() != null) ids.add(row.getGoodsId());
      }
      return ids.toArray(new Long[0]);
    }
  }

  /** 読込ウィザードを開く */
  public static void open(Shell shell, Session session) {
    TemplateListSource<Supplier> templateIO = new TemplateListSource<Supplier>() {
      public ImportTemplate.AList getTemplateList(Supplier supplier) {
        GoodsImportExportTemplate.AList list = Preference.getPreference(session, GoodsImportExportTemplate.AList.class, true);
        // The saver writes the registered list back to preferences; describe returns null whether
        // or not the save succeeds.
        list.setSaver(new ImportTemplate.Describer<GoodsImportExportTemplate.AList>() {
          @Override
          public String describe(GoodsImportExportTemplate.AList registered) {
            try {
              Preference.setPreference(session, registered);
            } catch (DbException e) {}
            return null;
          }
        });
        return list;
      }
    };

    IdentifyModel dataModel = new IdentifyModel();

    // 照合し、確認の後、対応した商品をエクスポートする
    Validatable processor = new Validatable() {
      @Override
      public boolean isValid() {
        // checkDuplicates runs before the review dialog, so its results are already in the model
        // when the rows are shown.
        new ProgressDialog(shell, "データチェック中").run(new Task<Object>() {
          @Override
          public Object execute(ProgressTracker ti) {
            dataModel.checkDuplicates(ti);
            return null;
          }
        });
        // Cancelling the review returns false to the wizard, and nothing is exported.
        if (new GoodsImportDialog.Importer<Object>(shell).runImport(session, dataModel) == null) return false;
        new ExportPanel.ExportDialog<GoodsExporter.General, Long[]>(shell, new ExportPanel.GoodsExportPanel<GoodsExporter.General, Long[]>())
          .runExport(session, GoodsExporter.General.class, dataModel.getGoodsIds());
        return true;
      }
    };

    HelpPage help = new HelpPage("window/goods/GoodsImportExport.html");
    // The same dataModel instance goes to the wizard and is used by the processor, so the rows the
    // wizard reads are the ones that get checked and exported.
    new GoodsImportWizard.Frame2(shell, "商品インポート・エクスポート", help).open(session, new GoodsImportWizard.Input(dataModel, templateIO, processor));
  }
}
