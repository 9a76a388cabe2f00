/*
 * Builds the goods (商品) terminal menu from six TextItem groups: settings, editing, checks and
 * extraction, utilities, label printing and other software. It also holds the handlers that the
 * buttons name by string. Each handler hands a DbAction to runChecked or runInSession, and that
 * action's perform opens one goods tool on the inherited shell with the Session it is given.
 * Unlike the delivery menu, no entry here is conditional on SysConfig, so every group and button
 * is always built.
 */
package com.cm55.gs.term.swt;

import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.goods.discontinued.GoodsImportLauncher;
import com.cm55.gs.swt.goods.GoodsListEditPanel;
import com.cm55.gs.swt.goods.JanDuplicateCheck;
import com.cm55.gs.swt.goods.JanMakerCheckPanel;
import com.cm55.gs.swt.goods.MultiGoodsPanel;
import com.cm55.gs.swt.goods.breakup.GoodsSetPanel;
import com.cm55.gs.swt.goods.counting.analysis.GoodsAnalysis;
import com.cm55.gs.swt.goods.detail.GoodsClassTreeWindow;
import com.cm55.gs.swt.goods.group.GroupListPanel;
import com.cm55.gs.swt.goods.imp.GoodsImportExporter;
import com.cm55.gs.swt.goods.ledger.LedgerExportPanel;
import com.cm55.gs.swt.goods.pricing.GrossProfitDialog;
import com.cm55.gs.swt.goods.pricing.PricePlanDialog;
import com.cm55.gs.swt.goods.staple.StapleKindPanel;
import com.cm55.gs.swt.usercolumn.UserColumnPanel;
import com.cm55.gs.swt.label.GoodsLabelPrint2Panel;
import com.cm55.gs.swt.label.GoodsLabelPrintPanel;
import com.cm55.gs.swt.label.NonpluLabelPrint;
import com.cm55.gs.swt.ezs.EzsExportPanel;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;

public class GoodsMenu extends TermMenu {

  GoodsMenu() {
    // Each button names its handler with a plain string matched to a method below. The compiler
    // does not check that string, so renaming a handler without also editing the string leaves the
    // pair mismatched without any compile error.
    super("商品", 
      new TextItem(null, "設定", new ItemList(
        new UDButton(null, "定番区分", "stapleKind"),
        new LabelItem(null, ""),
        new UDButton(null, "ﾕｰｻﾞ定義列", "userColDef")
      )),
      new TextItem(null, "編集", new ItemList(
          new UDButton(null, "商品ｲﾝﾎﾟｰﾄ", "newExcelMaint"),
          new LabelItem(null,""),
          new UDButton(null, "商品分類", "newClassTree"),
        new UDButton(null, "ｾｯﾄ仕入商品", "setGoodsList"),
        new UDButton(null, "商品グループ", "goodsGroupList"),
        new LabelItem(null,""),
        new UDButton(null,"連続編集","goodsEdit")
      )),
      new TextItem(null, "ﾁｪｯｸ･抽出",new ItemList(
          new UDButton(null, "JANﾒｰｶｰﾁｪｯｸ", "janMakerCheck"),
          new UDButton(null,"JAN重複ﾁｪｯｸ","janDuplicatedCheck"),
          new LabelItem(null,""),
        new UDButton(null, "粗利ﾁｪｯｸ", "grossProfit"),
        new LabelItem(null,""),
        new UDButton(null,"商品抽出","goodsAnalysis")
      )),
      new TextItem(null, "ﾕｰﾃﾘﾃｨ",new ItemList(
        new UDButton(null,"*価格予定","pricePlan"),
        new LabelItem(null,""),
        new UDButton(null,"ｴｸｽﾎﾟｰﾄ","goodsExport"),
        new UDButton(null, "ｲﾝ･ｴｸｽﾎﾟｰﾄ", "importExport"),
        new LabelItem(null,""),
      new UDButton(null,"*連続情報","goodsInfo")
      )),
      new TextItem(null,"ﾗﾍﾞﾙ印刷",new ItemList(
          new UDButton(null,"*ﾗﾍﾞﾙ印刷","goodsLabelPrint"),
          new UDButton(null,"*ﾗﾍﾞﾙ印刷2","goodsLabelPrint2"),
          new UDButton(null,"*NON-PLUﾗﾍﾞﾙ","nonpluLabelPrint")
      )),
      new TextItem(null, "他ソフト",new ItemList(
        new UDButton(null, "ｲｰｼﾞｰｼｪﾙﾌ", "egsExport")
      )));
      
  }

  /**
   * Import goes through a static launcher that takes shell and session directly instead of
   * building a window object; newClassTree and importExport use the same static style.
   */
  @MethodAnnotation
  public void newExcelMaint(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        GoodsImportLauncher.openImportDialog(shell, conn);
      }
    });
  }
  
  @MethodAnnotation
  public void stapleKind(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new StapleKindPanel.StapleKindTab(shell).open(conn);
      }
    });
  }
  
  @MethodAnnotation
  public void newClassTree(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {        
        GoodsClassTreeWindow.open(shell, conn);
      }
    });
  }
  
  @MethodAnnotation
  public void setGoodsList(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new GoodsSetPanel.SetListPage(shell).open(conn);
      }
    });
  }

  @MethodAnnotation
  public void goodsGroupList(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new GroupListPanel.GroupListPanelFactory(shell).open(conn);
      }
    });
  }
  
  /**
   * Every starred button in this menu is served by runInSession rather than runChecked: pricePlan,
   * goodsInfo and the three label-print handlers. egsExport also uses runInSession, even though
   * its button has no star.
   */
  @MethodAnnotation
  public void pricePlan(SelectionEvent e) {
    runInSession(true, new DbAction() {
      public void perform(Session conn) {
        new PricePlanDialog.PricePlanDialogCreator(shell).open(conn);
      }
    });
  }  
  @MethodAnnotation
  public void janMakerCheck(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new JanMakerCheckPanel.JanMakerCheckWindow(shell).open(conn);
      }
    });
  }

  @MethodAnnotation
  public void makerJanCheck(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new JanMakerCheckPanel.JanMakerCheckWindow(shell).open(conn);
      }
    });
  }
  
  @MethodAnnotation
  public void janDuplicatedCheck(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new JanDuplicateCheck.Window(shell).open(conn);
      }
    });
  }
  
  @MethodAnnotation
  public void goodsAnalysis(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        // GoodsAnalysis is built directly from the shell, whereas most neighbouring handlers go
        // through a nested window, factory or creator class.
        new GoodsAnalysis(shell).open(conn);
      }
    });
  }  
  

  @MethodAnnotation
  public void userColDef(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session session) {
        new UserColumnPanel.UserColumnPanelWindow(shell).open(session);        
      }
    });
  }
  
  @MethodAnnotation
  public void goodsEdit(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        // 連続編集 opens GoodsListEditWindow under runChecked. The similarly labelled 連続情報 (goodsInfo)
        // uses runInSession and opens MultiGoodsWindow instead.
        new GoodsListEditPanel.GoodsListEditWindow(shell).open(conn);
      }
    }); 
  }
  
  @MethodAnnotation
  public void goodsInfo(SelectionEvent e) {
    runInSession(true, new DbAction() {
      public void perform(Session conn) {
        new MultiGoodsPanel.MultiGoodsWindow(shell).open(conn);
      }
    });    
  }
  
  @MethodAnnotation
  public void grossProfit(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new GrossProfitDialog.GrossProfitDialogCreator(shell).open(conn);
      }
    });
  }
  
  /**
   * Rather than calling open, this builds an ExportDialog with true as its second argument and
   * immediately calls exportSelected with null for both trailing arguments.
   */
  @MethodAnnotation
  public void goodsExport(SelectionEvent e1) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        new LedgerExportPanel.ExportDialog(shell, true).exportSelected(conn, null, null);
      }
    });
  }
  
  @MethodAnnotation
  public void importExport(SelectionEvent e) {
    runChecked(true, new DbAction() {
      public void perform(Session conn) {
        GoodsImportExporter.open(shell, conn);
      }
    });
  }
  
  /**
   * The second constructor argument true is specific to this dialog; goodsLabelPrint2 builds its
   * dialog from the shell alone.
   */
  @MethodAnnotation
  public void goodsLabelPrint(SelectionEvent e) {
    runInSession(true, new DbAction() {
      public void perform(Session conn) {
        new GoodsLabelPrintPanel.GoodsLabelPrintDialog(shell, true).open(conn);
      }
    });
  }
  
  @MethodAnnotation
  public void goodsLabelPrint2(SelectionEvent e) {
    runInSession(true, new DbAction() {
      public void perform(Session conn) {
        new GoodsLabelPrint2Panel.GoodsLabelPrint2Dialog(shell).open(conn);
      }
    });
  }
  
  @MethodAnnotation
  public void nonpluLabelPrint(SelectionEvent e) {
    runInSession(true, new DbAction() {
      public void perform(Session conn) {
        new NonpluLabelPrint.Launcher(shell).open(conn);        
      }
    });
  }
  
  /**
   * This is the only handler in the class that calls run rather than open on the object it builds.
   * It is also the only runInSession handler here whose button carries no star.
   */
  @MethodAnnotation
  public void egsExport(SelectionEvent e) {
    runInSession(true, new DbAction() {
      public void perform(Session conn) {
        new EzsExportPanel.EzsExportDialog(shell).run(conn);
      }
    });
  }
}
