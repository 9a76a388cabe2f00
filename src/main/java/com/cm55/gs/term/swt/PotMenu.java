/*
 * Builds the POT menu with two groups of buttons that name handler methods of this class. Each
 * handler runs inside runInSession and opens a dialog with the shell and the session.
 */
package com.cm55.gs.term.swt;

import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.TextItem;
import com.cm55.ui.Item2;
import com.cm55.ui.UDButton;
import com.cm55.gs.device.phl.PhlGenerators;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.pot.MasterDataPanel;
import com.cm55.gs.swt.pot.PhlWriterPanel.PhlWriterPanelCreator;
import com.cm55.third.phl.Phl;
import com.cm55.third.phl.generator.PhlPacketGenerator;
import com.cm55.third.phl.ui.simulator.PhlSimulatorDialog;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;

class PotMenu extends TermMenu {

  PotMenu() {
    // Unlike DeveloperMenu and SystemMenu, only the title goes to super, and items is assigned
    // after super returns.
    super("POT");

    items = new Item2[] {

        new TextItem(null, "POT業務",new ItemList(
            new UDButton(null, "PHLﾌﾟﾛｸﾞﾗﾑ", "potProgram"),
            new LabelItem(null, ""),
            new UDButton(null, "マスタ作成", "potMaster")
        )),

        new TextItem(null, "PHLテスト",new ItemList(
            new UDButton(null, "PHLｼﾐｭﾚｰﾀ", "phlSimulator")
        )),
        
    };
  }
  
  @MethodAnnotation
  public void potProgram(SelectionEvent ev) {
    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      (new PhlWriterPanelCreator(shell)).open(session);
    }});
  }
  
  @MethodAnnotation
  public void potMaster(SelectionEvent ev) {
    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      (new MasterDataPanel.Dialog(shell)).open(session);
    }});
  }
  
  @MethodAnnotation
  public void phlSimulator(SelectionEvent ev) {
    runInSession(true, new DbAction() { @Override public void perform(Session session) {
      // The simulator receives a one-element generator array, built only for model PHL1600_12.
      var generator = new PhlPacketGenerator[]{
          PhlGenerators.create(Phl.Model.PHL1600_12)
      };
      (new PhlSimulatorDialog(shell, generator)).open(session);
    }});
  }
  
  
}
