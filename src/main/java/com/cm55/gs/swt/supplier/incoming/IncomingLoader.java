/*
 * Turns a POT data file into an IncomingModel for one supplier. The user picks a file, its bytes
 * are parsed into SupplierPotData, and DataAcceptDialog produces the final model. Null is returned
 * when the file choice is cancelled or the bytes cannot be read; a read failure also shows a
 * notice. The static load creates a loader and runs it once.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.gs.bl.supplier.incoming.IncomingModel;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.pot.DataAcceptPanel;
import com.cm55.gs.swt.pot.PotFileDialog;
import com.cm55.gs.swt.pot.SupplierPotData;
import com.cm55.gs.swt.pot.file.PotFile;
import com.cm55.ui.SwtUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;

public class IncomingLoader {

  private static final Log log = LogFactory.getLog(IncomingLoader.class);

  protected Shell shell;
  
  protected Session session;
  
  protected Supplier supplier;
  
  public IncomingLoader(Shell shell, Session session, Supplier supplier) {
    this.shell = shell;
    this.session = session;
    this.supplier = supplier;
  }
  
  public IncomingModel loadData() {
    
    // A null result means no file was chosen, and the method stops there.
    PotFile file = PotFileDialog.select(shell, "入荷検品", "incoming.dat");  
    if (file == null) return null;
    
    SupplierPotData incomingData;
    try {
      // Parses the file bytes from memory against this supplier; an IOException becomes a notice
      // and a null result.
      incomingData = new SupplierPotData(session, supplier, new ByteArrayInputStream(file.bytes));
    } catch (IOException e) {
      SwtUtils.showNotice(shell, "データが読み込めません");
      return null;
    }
    // The dialog's result, possibly null, is returned as is to the caller.
    return new DataAcceptPanel.DataAcceptDialog<IncomingModel>(shell, "入荷検品データ", incomingData).getResult(session); 
  }

  
  
  public static IncomingModel load(Shell shell, Session session, Supplier supplier) {
    return new IncomingLoader(shell, session, supplier).loadData();
  }
  
}
