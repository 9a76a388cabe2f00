/*
 * Runs the whole group import, from choosing a template to writing rows. It loads the current
 * terminal's AList template preference and attaches a saver that writes every template change
 * straight back. The template, a shared GroupImportTable and a Validatable processor go to an
 * ImportWizardView. When the wizard asks isValid, the processor checks duplicates, shows the
 * confirm panel and asks the user to agree. It then imports the rows under a cancellable progress
 * dialog, and all of these steps work on that same dataModel.
 */
package com.cm55.gs.swt.group;

import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.group.GroupImportTable;
import com.cm55.gs.db.group.GroupImportTemplate.AList;
import com.cm55.gs.db.imp.ImportTemplate.Describer;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.imp.SimpleImportConfirmPanel;
import com.cm55.gs.swt.imp.Validatable;
import com.cm55.gs.swt.imp.ImportWizard;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.Task;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.widgets.Shell;

/**
 * グループのインポート
 */
public class GroupImporter {

  private static final Logger log = LogFactory2.getLogger(GroupImporter.class);
  
  public static void importGroups(final Shell shell, final Session session) {
    
    final GroupImportTable dataModel = new GroupImportTable();

    /** インポートテンプレートを用意する */
    final AList templateList = TerminalPreference.getForCurrentTerminal(session, AList.class)
      .setSaver(new Describer<AList>() {
      // Called with the template in use and stores it for this terminal at once; a DbException is
      // swallowed so that a failed save never interrupts the wizard.
      public String describe(AList currentTemplate) { 
        // テンプレートを即時保存
        try {
          TerminalPreference.setForCurrentTerminal(session, currentTemplate);
        } catch (DbException dbe) {
          // 保存に失敗しても処理は続ける
        }
        // No description text is produced; the saver exists only for its side effect.
        return null;
      }      
    });
  
    // 確認を経てインポートを実行する
    Validatable processor = new Validatable() {  

      // Returns true only after the import has run to the end; it returns false if the confirm
      // panel yields null, if the user declines, or if the import is cancelled.
      public boolean isValid() {

        // 重複可能性のある顧客を調査する
        new ProgressDialog(shell, "重複可能性チェック中").run(new Task<Object>() {
          public Object execute(ProgressTracker info) {            
            dataModel.checkDuplicates(info);
            return null;
          }          
        });

        // 検証結果を表示する
        SimpleImportConfirmPanel.ConfirmPanelFactory confirmFactory = new SimpleImportConfirmPanel.ConfirmPanelFactory(shell);
        // A null result is taken as an abort, so no import happens and the wizard stays open for
        // another try.
        Object obj = confirmFactory.show(session, dataModel);
        if (obj == null) return false;


        // 利用者に処理するかの判断をする。
        boolean ok = SwtUtils.askRetry(shell, dataModel.getRowCount() + " 件のうち " + dataModel.getImportCount() + " 件をインポートします");
        if (!ok) return false;

        // トランザクション処理を実行する。
        try {
          new ProgressDialog(shell, "インポート実行中", true).run(new Task<Object>() {
            public Object execute(ProgressTracker info) {
              dataModel.importRows(info);
              return null;
            }
          });

        } catch (ProgressTracker.ProgressException ex) {
          // Cancelling surfaces as a ProgressException; rolling back the session undoes rows that
          // importRows already wrote before the user is told it was cancelled.
          session.rollback();
          SwtUtils.showNotice(shell, "インポートをキャンセルしました");
          return false;
        }

        // 処理が終わったことを宣言
        SwtUtils.showAlert(shell, "インポートは終了しました");
        return true;
     }
    };
    
    // Help page that the wizard shows for this screen.
    HelpPage helpPage = new HelpPage("window/setting/GroupImport.html");
    
    // テンプレートを選択してもらい、正当性の確認をする。
    ImportWizard.ImportWizardView wizard = new ImportWizard.ImportWizardView(shell, "グループインポート対象選択", helpPage);
    wizard.open(session, new ImportWizard.ImportInput(dataModel, templateList, processor));
  }
}
