/*
 * Builds the goods main tab. The constructor sets the title and arranges menu actions into six
 * labelled groups, with FuncSeparator entries splitting groups into sections. Each action is a
 * public static NamedFunc whose execute passes an anonymous DbAction to runDbAction with the flag
 * true. That DbAction's perform receives a Session and hands it, with ShellHolder.shell as parent,
 * to a window, dialog or launcher. The actions are static fields, so they are initialized when the
 * class is loaded and already exist when any constructor places them in groups; other code can
 * reach the same instances through the public fields.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.db.main.MenuAction;
import com.cm55.gs.db.main.MenuAction.Permission;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.goods.GoodsListEditPanel;
import com.cm55.gs.swt.goods.GoodsListPanel;
import com.cm55.gs.swt.goods.JanDuplicateCheck;
import com.cm55.gs.swt.goods.JanMakerCheckPanel;
import com.cm55.gs.swt.goods.MultiGoodsPanel;
import com.cm55.gs.swt.goods.breakup.GoodsSetPanel;
import com.cm55.gs.swt.goods.detail.GoodsClassTreeWindow;
import com.cm55.gs.swt.goods.discontinued.GoodsImportLauncher;
import com.cm55.gs.swt.goods.group.GroupListPanel.GroupListPanelFactory;
import com.cm55.gs.swt.goods.imp.GoodsImportExporter;
import com.cm55.gs.swt.goods.ledger.LedgerExportPanel.ExportDialog;
import com.cm55.gs.swt.goods.pricing.GrossProfitDialog.GrossProfitDialogCreator;
import com.cm55.gs.swt.goods.pricing.PricePlanDialog.PricePlanDialogCreator;
import com.cm55.gs.swt.goods.staple.StapleKindPanel.StapleKindTab;
import com.cm55.gs.swt.label.GoodsLabelPrintPanel;
import com.cm55.gs.swt.label.GoodsLabelPrint2Panel.GoodsLabelPrint2Dialog;
import com.cm55.gs.swt.usercolumn.UserColumnPanel;
import com.cm55.gs.swt.ezs.EzsExportPanel.EzsExportDialog;
import com.cm55.gs.term.swt.DbAction;

/**
 * Extends MainTab and only fills in the inherited title and group list; its own members are all
 * the static actions below.
 */
public class GoodsTab extends MainTab {

  /**
   * Package-private, so only code in this package can create the tab. Groups and holders are
   * passed to setGroups in exactly the order written here. goodsListItem, goodsClassTreeItem and
   * goodsExtractItem are given null instead of label text, so this call supplies no label for
   * them.
   */
  GoodsTab() {
    title = "商品";
    setGroups(new FuncGroup[] {
      // 設定
      new FuncGroup("設定",
        new FuncHolder("定番区分", stapleKindItem),
        new FuncSeparator(), 
        new FuncHolder("ﾕｰｻﾞ定義列", userColumnDefItem)
      ),

      // 編集
      new FuncGroup("編集",
        new FuncHolder("商品ｲﾝﾎﾟｰﾄ", goodsImportItem),
        new FuncSeparator(), 
        new FuncHolder(null, goodsListItem),
        new FuncHolder(null, goodsClassTreeItem),
        new FuncHolder("ｾｯﾄ仕入商品", setGoodsListItem),
        new FuncHolder("商品ｸﾞﾙｰﾌﾟ", goodsGroupListItem),
        new FuncSeparator(), 
        new FuncHolder("連続編集", goodsListEditItem)
      ),
      
      // ﾁｪｯｸ･抽出
      new FuncGroup("ﾁｪｯｸ･抽出",
        new FuncHolder("JANﾒｰｶｰﾁｪｯｸ", janMakerCheckItem),
        new FuncHolder("JAN重複ﾁｪｯｸ", janDuplicatedCheckItem),
        new FuncSeparator(), 
        new FuncHolder("粗利ﾁｪｯｸ", grossProfitCheckItem),
        new FuncSeparator(), 
        new FuncHolder(null, goodsExtractItem)
      ),

      // ﾕｰﾃｨﾘﾃｨ
      new FuncGroup("ﾕｰﾃｨﾘﾃｨ",
        new FuncHolder("価格予定", priceScheduleItem),
        new FuncSeparator(), 
        new FuncHolder("ｴｸｽﾎﾟｰﾄ", oldGoodsExportItem),
        new FuncHolder("ｲﾝ･ｴｸｽﾎﾟｰﾄ", goodsImportExportItem),
        new FuncSeparator(), 
        new FuncHolder("連続情報", goodsListInfoItem)
      ),

      new FuncGroup("ラベル印刷",
        new FuncHolder("ﾗﾍﾞﾙ印刷", goodsLabelPrintItem),
        new FuncHolder("ﾗﾍﾞﾙ印刷2", goodsLabelPrint2Item),
        new FuncHolder("NON-PLUﾗﾍﾞﾙ", nonpluLabelPrintItem)
      ),

      new FuncGroup("他ソフト",
        new FuncHolder("ｲｰｼﾞｰｼｪﾙﾌ", egsGoodsExportItem)
      )
    });
  }  

  /**
   * Each action is built from an identifier string, a longer name and a Permission. Like most
   * actions in this tab, this one requires Permission.ROOT. The session reaches StapleKindTab.open
   * only through perform's parameter, and the anonymous classes keep no field holding it once
   * perform returns.
   */
  public static MenuAction stapleKindItem = new NamedFunc("goodsStapleKind",
    "商品定番区分", Permission.ROOT) {
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session conn) {
          new StapleKindTab(ShellHolder.shell).open(conn);      
        }
      });
    }
  };
  
  /**
   * Second entry of the settings group, placed after a separator; it opens the user-defined column
   * window with the session it is given.
   */
  public static MenuAction userColumnDefItem = new NamedFunc("goodsUserColDef",
    "商品ユーザ定義列", Permission.ROOT) {
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session session) {
          new UserColumnPanel.UserColumnPanelWindow(ShellHolder.shell).open(session);
        }
      });
    }
  };

  /**
   * Instead of constructing a window object, this action calls a static launcher method and passes
   * the shell and session as arguments.
   */
  public static MenuAction goodsImportItem = new NamedFunc("goodsImport",
    "商品インポート",Permission.ROOT) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session conn) {
            GoodsImportLauncher.openImportDialog(ShellHolder.shell, conn);
          }
        });
      }
    };

  /**
   * Registered in the edit group with a null label, so its holder gets no text from the
   * constructor.
   */
  public static MenuAction goodsListItem = new NamedFunc("goodsList",
    "商品一覧", Permission.ROOT) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session conn) {
            new GoodsListPanel.GoodsListWindow(ShellHolder.shell).open(conn);
          }
        });
      }
    };
    
  /**
   * Like the import action, this opens through a static method rather than a new instance, and it
   * also has a null label in the constructor.
   */
  public static MenuAction goodsClassTreeItem = new NamedFunc("goodsClassTree",
    "商品分類", Permission.ROOT) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session conn) {
            GoodsClassTreeWindow.open(ShellHolder.shell, conn);
          };
        });
      };
    };
  
  /**
   * Opens the set list page, which sits in the edit group between the goods class tree and the
   * group list.
   */
  public static MenuAction setGoodsListItem = new NamedFunc("setGoodsList",
    "セット仕入商品リスト", Permission.ROOT) {
    public void execute() {
      runDbAction(true, new DbAction() {
        public void perform(Session conn) {
          new GoodsSetPanel.SetListPage(ShellHolder.shell).open(conn);
        }
      });
    }
  };

  public static MenuAction goodsGroupListItem = new NamedFunc("goodsGroupList",
    "商品グループリスト", Permission.ROOT) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session conn) {
            new GroupListPanelFactory(ShellHolder.shell).open(conn);
          }
        });
      }
    };
    
  /**
   * Placed alone after a separator at the end of the edit group.
   */
  public static MenuAction goodsListEditItem =
    new NamedFunc("goodsListEdit", "商品連続編集", Permission.ROOT) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session conn) {
            new GoodsListEditPanel.GoodsListEditWindow(ShellHolder.shell).open(conn);        
          }
        });
      }
  };
  
  public static MenuAction janMakerCheckItem = new NamedFunc("janMakerCheck",
    "JANメーカーチェック", Permission.ROOT) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session conn) {
            new JanMakerCheckPanel.JanMakerCheckWindow(ShellHolder.shell).open(conn);
          }
        });
      }
    };
  
  /**
   * The JAN checks share the check group and differ only in the window class they construct.
   */
  public static MenuAction janDuplicatedCheckItem =
    new NamedFunc("janDuplicatedCheck", "JAN重複チェック", Permission.ROOT) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session conn) {
            new JanDuplicateCheck.Window(ShellHolder.shell).open(conn);
          }
        });
      }
  };
  
  /**
   * Creates the gross profit dialog through its creator object and opens it with the session.
   */
  public static MenuAction grossProfitCheckItem =
    new NamedFunc("grossProfitCheck", "商品粗利チェック", Permission.ROOT) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session conn) {
            new GrossProfitDialogCreator(ShellHolder.shell).open(conn);
          }
        });    
      }
  };
      
  /**
   * Refers to GoodsAnalysis by its fully qualified name, since it is not imported. It is the third
   * holder given a null label.
   */
  public static MenuAction goodsExtractItem =
    new NamedFunc("goodsExtract", "商品抽出", Permission.ROOT) {
      public void execute() {
        runDbAction(true, new DbAction() { 
          public void perform(Session conn) {
            new com.cm55.gs.swt.goods.counting.analysis.GoodsAnalysis(ShellHolder.shell).open(conn);
          }
        });        
      }
    };
    
  /**
   * Uses Permission.NONE, unlike the ROOT actions above it. The NONE actions in this tab are this
   * one, goodsListInfoItem, the three label-print actions and egsGoodsExportItem.
   */
  public static MenuAction priceScheduleItem = new NamedFunc("priceSchedule",
    "商品価格予定", Permission.NONE) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session conn) {
            new PricePlanDialogCreator(ShellHolder.shell).open(conn);            
          }
        });
      }
    };
  
  /**
   * Instead of calling open, this constructs the export dialog with true and calls exportSelected
   * directly, passing the session and two null arguments unchanged.
   */
  public static MenuAction oldGoodsExportItem =
    new NamedFunc("oldGoodsExport", "旧商品エクスポート", Permission.ROOT) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session conn) {
            new ExportDialog(ShellHolder.shell, true).exportSelected(conn, null, null);
          }
        });    
      }
    };
    
  /**
   * Shares the utilities group with the older export action and opens through a static method with
   * shell and session.
   */
  public static MenuAction goodsImportExportItem = new NamedFunc("goodsImportExport",
    "商品インポート・エクスポート", Permission.ROOT) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session conn) {
            GoodsImportExporter.open(ShellHolder.shell, conn);
          }
        });
      }
    };
    
  /**
   * Last entry of the utilities group, after a separator; it also requires only Permission.NONE.
   */
  public static MenuAction goodsListInfoItem = new NamedFunc("goodsListInfo",
    "商品連続情報", Permission.NONE) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session conn) {
            new MultiGoodsPanel.MultiGoodsWindow(ShellHolder.shell).open(conn);
          }
        });
      }
    };

  /**
   * This label dialog is constructed with an extra true argument, while the second label-print
   * dialog below takes only the shell.
   */
  public static MenuAction goodsLabelPrintItem = new NamedFunc("goodsLabelPrint",
    "商品ラベル印刷", Permission.NONE) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session conn) {
            new GoodsLabelPrintPanel.GoodsLabelPrintDialog(ShellHolder.shell, true).open(conn);
          }
        });
      }
  };
  
  public static MenuAction goodsLabelPrint2Item = new NamedFunc("goodsLabelPrint2",
    "商品ラベル印刷２", Permission.NONE) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session conn) {
            new GoodsLabelPrint2Dialog(ShellHolder.shell).open(conn);
          }
        });
      }
  };

  public static MenuAction nonpluLabelPrintItem = new NamedFunc("nonpluLabelPrint",
    "NON-PLUラベル印刷", Permission.NONE) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session conn) {
            // Reaches the NON-PLU launcher by its fully qualified name and opens it with the
            // session.
            new com.cm55.gs.swt.label.NonpluLabelPrint.Launcher(ShellHolder.shell).open(conn);
          }
        });
      }
  };

  
  /**
   * Only entry of the last group. It starts its dialog with start(conn) instead of open.
   */
  public static MenuAction egsGoodsExportItem = new NamedFunc("egsGoodsExport",
    "ｲｰｼﾞｰｼｪﾙﾌ用商品エクスポート", Permission.NONE) {
      public void execute() {
        runDbAction(true, new DbAction() {
          public void perform(Session conn) {
            new EzsExportDialog(ShellHolder.shell).start(conn);
          }
        });
      }
  };

}
