/*
 * Opens the goods register import wizard for a shell and session. It wires three pieces into the
 * wizard frame through its Input: a template source, a shared GoodsImportModel, and a validation
 * step. The template source loads the import template list either from the global preference (no
 * supplier) or from that supplier's SupplierAux entry. Each loaded list gets a saver that writes
 * it back to the same place it came from. The validation step runs the duplicate check under a
 * progress dialog and then opens the check window on the same model.
 */
package com.cm55.gs.swt.goods.discontinued;

import com.cm55.ui.Task;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.goods.imp.GoodsImportModel;
import com.cm55.gs.db.goods.imp.GoodsRegisterImportTemplate;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierAux;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.imp.TemplateListSource;
import com.cm55.gs.swt.imp.Validatable;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.widgets.Shell;

public class GoodsImportLauncher {
  private static final Logger log = LogFactory2.getLogger(GoodsImportLauncher.class);
  
  public static void openImportDialog(Shell shell, Session session) {
    TemplateListSource<Supplier> templateIO = new TemplateListSource<Supplier>() { 
      public ImportTemplate.AList getTemplateList(Supplier supplier) {
        if (log.isTraceEnabled()) log.trace("ImportTemplateIO.getListOf:"+supplier);
        
        // supplierがnullとは、全体での設定を意味する。
        if (supplier == null) {
          // The shared list is read from Preference, and the saver attached below writes a
          // registered list back with setPreference, so loading and saving use the same global
          // slot.
          GoodsRegisterImportTemplate.AList list = Preference.getPreference(session, GoodsRegisterImportTemplate.AList.class, true);
          list.setSaver(new ImportTemplate.Describer<GoodsRegisterImportTemplate.AList>(){
            @Override
            public String describe(GoodsRegisterImportTemplate.AList registered) {
              try {
                Preference.setPreference(session, registered);
              } catch (DbException e) {}
              return null;
            }
          });
          if (log.isTraceEnabled()) log.trace("getListOf Preference loaded:"+list.getCount());
          return list;
        }
        // 仕入先情報の一環としてのSuppliersAuxにより設定を得る。
        SupplierAux.SupplierAuxStore suppAuxStore = session.getStore(SupplierAux.class);
        // The supplier id and the GOODS_IMP_TEMPL kind select this supplier's own list, created if
        // absent. setSaver's result is assigned as the list, so the chained call yields the list
        // itself.
        GoodsRegisterImportTemplate.AList list = 
            suppAuxStore.getOrCreate(supplier.f_id, SupplierAux.AuxKind.GOODS_IMP_TEMPL, GoodsRegisterImportTemplate.AList.class)
          .setSaver(new ImportTemplate.Describer<GoodsRegisterImportTemplate.AList>(){
            @Override
            public String describe(GoodsRegisterImportTemplate.AList registered) {
              // The save goes through a store fetched at save time, using the same id and kind as
              // the load above, so the next getOrCreate returns what was saved.
              SupplierAux.SupplierAuxStore store = session.getStore(SupplierAux.class);
              try {
                store.setObject(supplier.f_id, SupplierAux.AuxKind.GOODS_IMP_TEMPL, registered);
              } catch (DbException e) {}
              return null; // 正常
            };
          });
        if (log.isTraceEnabled()) log.trace("getListOf SuppAux loaded:"+list.getCount());
        return list;
      }
    };
    
    // One model is shared by the wizard, which receives it via setDataModel, and by the validation
    // step below, which checks the rows it holds.
    GoodsImportModel dataModel = new GoodsImportModel();
    
    Validatable processor = new Validatable() {
      @Override
      public boolean isValid() {
        // checkDuplicates receives the dialog's progress tracker. The check window is opened only
        // after this call, on the same model.
        new ProgressDialog(shell, "データチェック中").run(new Task<Object>() {
          @Override
          public Object execute(ProgressTracker ti) {
            dataModel.checkDuplicates(ti);
            return null;
          }
        });
        new GoodsImportCheck.Checker(shell).open(session, dataModel);
        return false;
      }
    };    
    
    HelpPage help = new HelpPage("window/goods/GoodsRegisterImport.html");
    // The frame's setInput hands the model, template source and validator to the panel; the title
    // means goods import target selection.
    new GoodsImportWizard.Frame2(shell, "商品インポート対象選択", help).open(session, new GoodsImportWizard.Input(dataModel, templateIO, processor));
  }
}
