/*
 * Builds the POT tab from three root-permission actions, each opening a PHL-related dialog on
 * ShellHolder.shell inside runDbAction with a Session. The program writer and master data actions
 * form the business group, separated by a FuncSeparator, and the simulator sits alone in a test
 * group.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.db.main.MenuAction;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.pot.MasterDataPanel;
import com.cm55.gs.swt.pot.PhlWriterPanel;
import com.cm55.gs.tables.phl.PhlGeneratorFactory;
import com.cm55.gs.term.swt.DbAction;
import com.cm55.third.phl.PhlModels;
import com.cm55.third.phl.generator.PhlGenerator;
import com.cm55.third.phl.simulator.PhlSimulatorPanel;

/**
 * POT用タブ
 */
public class PhlTab extends MainTab {

  public static MenuAction phlProgramFunc = new NamedFunc("phlProgram", "PHLシリーズプログラム", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        @Override
        public void perform(Session dc) {
          new PhlWriterPanel.PhlWriterPanelCreator(ShellHolder.shell).open(dc);
        }
      });
    }
  };

  public static MenuAction phlMasterFunc = new NamedFunc("phlMaster", "PHL用マスタ", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        @Override
        public void perform(Session dc) {
          new MasterDataPanel.Dialog(ShellHolder.shell).open(dc);
        }
      });
    }
  };

  /** PHLシミュレータ */
  public static MenuAction phlSimulatorFunc = new NamedFunc("phlSimulator", "PHLシミュレータ", MenuAction.Permission.ROOT) {
    @Override
    public void execute() {
      runDbAction(true, new DbAction() {
        @Override
        public void perform(Session dc) {
          // The simulator dialog takes an array of generators; here it holds a single one made by
          // PhlGeneratorFactory for the PHL1600_12 model.
          PhlGenerator[] sims = new PhlGenerator[]{PhlGeneratorFactory.create(PhlModels.Model.PHL1600_12)};
          new PhlSimulatorPanel.SimulatorDialog(ShellHolder.shell, sims).open(dc);
        }
      });
    }
  };

  PhlTab() {
    this.title = "POT";
    // Unlike DevelopmentTab, these holders carry explicit labels, and the separator places a break
    // between the program and master entries.
    FuncGroup g1 = new FuncGroup("POT業務", 
        new FuncHolder("PHLﾌﾟﾛｸﾞﾗﾑ", phlProgramFunc), 
        new FuncSeparator(), 
        new FuncHolder("マスタ作成", phlMasterFunc));
    
    FuncGroup g2 = new FuncGroup("PHLテスト",
        new FuncHolder("PHLｼﾐｭﾚｰﾀ", phlSimulatorFunc));
    
    setGroups(new FuncGroup[] { g1, g2 });
  }
}
