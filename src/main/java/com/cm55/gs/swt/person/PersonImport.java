/*
 * Runs the person import flow from a wizard in which the user picks the source and template. The
 * wizard hands a person data model, the template list and a Validatable to its input. When the
 * wizard asks isValid, the steps run in a fixed order: a duplicate check, a confirmation panel, a
 * yes/no on the counts, and then the import itself. Each step can stop the flow by returning
 * false. Chosen templates are saved as this terminal's preference through the saver.
 */
package com.cm55.gs.swt.person;

import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.person.PersonDataModel;
import com.cm55.gs.db.person.PersonImportTemplate;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.imp.ImportWizard;
import com.cm55.gs.swt.imp.SimpleImportConfirmPanel;
import com.cm55.gs.swt.imp.Validatable;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.Task;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 個人のインポートを行う。
 */
public class PersonImport {
  
  private static final Logger log = LogFactory2.getLogger(PersonImport.class);

  public static void runImport(Shell shell, Session session) {
    
    PersonDataModel dataModel = new PersonDataModel();
    // The template list is loaded from this terminal's preferences, and the saver writes the
    // chosen entry back to them.
    PersonImportTemplate.AList templateList = TerminalPreference.getForCurrentTerminal(session, PersonImportTemplate.AList.class)
      .setSaver(new ImportTemplate.Describer<PersonImportTemplate.AList>() { 
        @Override public String describe(PersonImportTemplate.AList entry) {
          try {
            // A failure to save is swallowed so that the import continues. The describer always
            // returns null.
            TerminalPreference.setForCurrentTerminal(session, entry);
          } catch (DbException e) {
            // 保存に失敗しても処理は続ける
          }
          return null;
        }
      });
    
    /*
     * インポートのstartpanelを開き、結果を受け取って処理する
     */
    Validatable processor = new Validatable() {
      // Returns true only when rows were actually imported. Any refusal or cancellation returns
      // false before or after the import step.
      @Override public boolean isValid() {
        
        /*
         * 重複可能性のチェック
         */
        new ProgressDialog(shell, "重複可能性チェック中").run(new Task<Object>() {
          @Override public Object execute(ProgressTracker root) { dataModel.checkDuplicates(root); return null; }
        });
        
        /*
         * 重複可能性表示があれば確認
         */
        if (new SimpleImportConfirmPanel.ConfirmPanelFactory<>(shell)
            .open(session, dataModel) == null) return false;
        
        /*
         * それでもimportするか否かの確認
         */
        boolean yes = SwtUtils.askRetry(shell, dataModel.getRowCount() + " 件のうち " + 
          dataModel.getImportCount() + " 件をインポートします" );
        if (!yes) return false;
        
        /*
         * 実際のimport
         */
        try {
          new ProgressDialog(shell, "インポート実行中", true).run(new Task<Object>() {
            @Override public Object execute(ProgressTracker root) { dataModel.importRows(root); return null; }
          });
        } catch (ProgressTracker.ProgressException e) {
          // A ProgressException out of the import dialog is handled as a cancel: the session is
          // rolled back so no partly imported rows remain, and false is returned.
          session.rollback();
          SwtUtils.showNotice(shell, "インポートをキャンセルしました");
          return false;
        }
        SwtUtils.showAlert((Control) shell, "インポートは終了しました");
        return true;
      }
    };

    
    HelpPage help = new HelpPage("window/setting/PersonImport.html");
    
    /*
     * スタートパネルを開く
     */
    new ImportWizard.ImportWizardView(shell, "個人インポート対象選択", help)
      .open(session, new ImportWizard.ImportInput(dataModel, templateList, processor));
  }
}
