/*
 * A panel for building a list of goods and exporting it through EzsManager, wrapped by a dialog
 * whose result is what saveAndExport returns. Goods enter the manager from the goods entry panel,
 * the extract dialog or the goods clipboard. The grid reads every cell back from the manager by
 * row index, so each change to the manager's list is followed by setRowCount. loadData must run
 * before any handler, because it creates the manager and loads this terminal's saved Setting into
 * the folder label, spinner, title and checkbox. saveAndExport copies those controls back, stores
 * the settings for the current terminal, asks for confirmation and runs the export in a progress
 * dialog.
 */
package com.cm55.gs.swt.ezs;

import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.goods.GoodsEntryPanel;
import com.cm55.gs.swt.goods.GoodsEntryPanel.GoodsEntryEvent;
import com.cm55.gs.swt.goods.counting.extract.GoodsExtractDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.third.ezs.EzsManager;
import com.cm55.third.ezs.EzsManager.EzsConverter;
import com.cm55.third.ezs.EzsManager.Setting;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.MethodItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.Task;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.util.ArrayConverter;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;
import com.cm55.util.japanese.HankakuConverter;
import com.cm55.util.japanese.ZenkakuConverter;

import java.io.IOException;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Spinner;

/**
 * イージーシェルフ用エクスポート
 *
 */
public class EzsExportPanel extends BasePanel {

  /**
   * The dialog output is true after a completed export and null when there is nothing to export,
   * the user declines, or the export throws.
   */
  public static class EzsExportDialog extends BaseDialog<EzsExportPanel, Boolean> {
    public EzsExportDialog(Control control) {
      super(control, "イージーシェルフ用エクスポート", new EzsExportPanel());
    }
    @Override
    protected Boolean getOutput() {
      return panel.saveAndExport();
    }
  }

  @Override
  protected HelpPage getHelp() { return new HelpPage("window/goods/EZS.html"); }

  private static final Logger LOG = LogFactory2.getLogger(EzsExportPanel.class);

  private GoodsInfoPanel infoButton;
  private GoodsEntryPanel selectPanel;

  @FieldMarker public GridControl2 goodsGrid;
  @FieldMarker public Button deleteButton;

  @FieldMarker public Label2 topLabel;
  @FieldMarker public Spinner numberSpinner;
  @FieldMarker public NameTextField titleEdit;
  @FieldMarker public Button hasImageOnlyCheck;

  private Setting settings;

  private EzsManager ezsManager;

  public EzsExportPanel() {

    add(infoButton = new GoodsInfoPanel());
    add(selectPanel = new GoodsEntryPanel());

    Item2 goodsItem = new TextItem(null, "商品", new VerticalAttachments(null,

      // 商品グリッド
      new Bind("goodsGrid", GridControl2.class),

      // 操作ボタン
      new HorizontalAttachments(

        // インフォ
        infoButton.getItem(),

        // 商品選択ボタン
        selectPanel.getItem(),

        new ItemGroup(
          // 抽出ボタン
          new UDButton(null, "抽出", "extract"),

          // クリップボードボタン
          new UDButton(null, "ｸﾘｯﾌﾟ取得", "getClip"),
          // クリップボードボタン
          new UDButton(null, "ｸﾘｯﾌﾟヘ", "toClip"),

          // 行削除ボタン
          new UDButton("deleteButton", "行削除", "delete")
        )
      )
    ));

    Item2 exportItem = new WeightedColumnGroup(new Item2[] {
      // トップフォルダ
      new TextItem(null, "トップフォルダ指定",
        new HorizontalAttachments(

          // 選択ボタン
          new UDButton(null, "選択", "changeTop"),
          // トップフォルダ表示
          new NamedLabel("topLabel", ""),

          null
      )),
      // マスタ番号(0～999)
      new TextItem(null, "マスタ番号(0～999)", new MethodItem("numberSpinner", null)),

      // マスタ名称
      new TextItem(null,"マスタ名称", new Bind("titleEdit", NameTextField.class)),

      // 画像のあるもののみ
      new TextItem(null, "オプション",
        new CommandButton("hasImageOnlyCheck", "画像のあるもののみ", null)),
    }, new int[] {20, 20, 40, 20});

    // レイアウト
    panelItem = new ControllerItem(this,
      new VerticalAttachments(null,
        goodsItem,
        exportItem
      ));
  }

  @Override
  protected void loadData() {

    // EZSマネージャを生成
    ezsManager = new EzsManager(session);
    // Strings given to the converter pass through ZenkakuConverter first and then
    // HankakuConverter.
    ezsManager.setConverter(new EzsConverter() {
      public String convert(String s) { return HankakuConverter.convert(ZenkakuConverter.convert(s)); }
    });

    // Settings are kept per terminal; they are read here and written back only in saveAndExport.
    settings = TerminalPreference.getForCurrentTerminal(session, EzsManager.Setting.class);

    // 商品グリッドの列を定義
    goodsGrid.setMultiSelect(true);
    // Every column fetches its value from ezsManager.getItem(row), so the grid's row count must
    // match ezsManager.getCount() before it repaints.
    goodsGrid.setColumns(new GridControl.Column[] {

      // コード
      new GridControl.NumberColumn("コード", "1234567890") {
        @Override
        protected Number getNumber(int row) { return ezsManager.getItem(row).getGoods().gds_code; }
      },

      // 名称
      new GridControl.Column("名称", null) {
        @Override
        protected String getCellText(int row) {
          return ezsManager.getItem(row).getGoods().getFullName();
        }
      },

      // JAN
      new GridControl.RightAlignedColumn("JAN", "123456789012345") {
        @Override
        protected String getCellText(int row) {
          return ezsManager.getItem(row).getGoods().getJanString();
        }
      },

      // 高さ
      new GridControl.NumberColumn("高さ", "奥行き  ") {
        @Override
        protected Number getNumber(int row) {
          return ezsManager.getItem(row).getGoods().gds_height;
        }
      },

      // 幅
      new GridControl.NumberColumn("幅","奥行き  ") {
        @Override
        protected Number getNumber(int row) {
          return ezsManager.getItem(row).getGoods().gds_width;
        }
      },

      // 奥行き
      new GridControl.NumberColumn("奥行き", "奥行き  ") {
        @Override
        protected Number getNumber(int row) {
          return ezsManager.getItem(row).getGoods().gds_depth;
        }
      },

      // 画像
      new GridControl.TextColumn("画像", "画像　") {
        @Override
        protected String getCellText(int row) {
          return ezsManager.getItem(row).hasImage ? "○" : "";
        }
      },

      // ｴｸｽﾎﾟｰﾄ可
      new GridControl.TextColumn("ｴｸｽﾎﾟｰﾄ可","ｴｸｽﾎﾟｰﾄ可　") {
        @Override
        protected String getCellText(int row) {
          return ezsManager.getItem(row).isExportable()? "○" : "";
        }
      },

    });

    // Listeners are bound by method name, so renaming goodsSelection or goodsEntry would break the
    // binding.
    goodsGrid.addListener(GridSelectionEvent.class, this, "goodsSelection");

    selectPanel.addListener(GoodsEntryEvent.class, this, "goodsEntry");

    deleteButton.setEnabled(false);
    // The spinner range of 0 to 999 matches the range shown in the master number label.
    numberSpinner.setMinimum(0);
    numberSpinner.setMaximum(999);

    topLabel.setText(settings.homeDir);
    numberSpinner.setSelection(settings.masterNumber);
    titleEdit.setText(settings.masterTitle);
    hasImageOnlyCheck.setSelection(settings.hasImageOnly);
  }

  /**
   * グリッドが選択された際の処理
   */
  @MethodAnnotation
  public void goodsSelection(GridSelectionEvent e) {
    // A negative row means nothing is selected: delete is disabled and no info is shown.
    int row = goodsGrid.getSelectedRow();
    deleteButton.setEnabled(row >= 0);
    if (row < 0) return;

    GoodsStore goodsStore = session.getStore(Goods.class);
    goodsStore.showInfo(this, ezsManager.getItem(row).getGoods());
  }

  /**
   * 商品選択ボタンで商品が選択された際の処理
   */
  @MethodAnnotation
  public void goodsEntry(GoodsEntryEvent e) {
    // The single chosen goods is wrapped in a one-element id array so it uses the same addIds path
    // as extract and getClip; the last row is then selected.
    ezsManager.addIds(new Long[] { e.goods.f_id, });
    goodsGrid.setRowCount(ezsManager.getCount());
    goodsGrid.setSelection(ezsManager.getCount() - 1, 0);
  }


  /**
   * 抽出ボタンが押された際の処理
   */
  @MethodAnnotation
  public void extract(SelectionEvent e) {

    Long[] ids = new GoodsExtractDialog(this.getShell()).select(session);
    // A null result means the extract dialog was cancelled, and the list is left unchanged.
    if (ids == null) return;

    ezsManager.addIds(ids);
    goodsGrid.setRowCount(ezsManager.getCount());
    goodsGrid.setSelection(ezsManager.getCount() - 1, 0);
  }

  /**
   * クリップボード取得ボタン押下時の処理
   */
  @MethodAnnotation
  public void getClip(SelectionEvent e) {
    // Each goods collected from the clipboard is mapped to its f_id, and the resulting Long array
    // is added to the manager.
    ezsManager.addIds(new ArrayConverter<Goods, Long>(Long.class) {
      @Override
      public Long convert(Goods goods) { return goods.f_id; }
    }.convertToArray(GoodsClipboard.collectGoods(session)));

    goodsGrid.setRowCount(ezsManager.getCount());
    goodsGrid.setSelection(ezsManager.getCount() - 1, 0);
  }

  @MethodAnnotation
  public void toClip(SelectionEvent e) {
    // Puts the manager's export list onto the goods clipboard; the grid is not changed.
    GoodsClipboard.getInstance().put(session, ezsManager.getExportList());
  }

  /**
   * 行削除ボタンが押された際の処理
   */
  @MethodAnnotation
  public void delete(SelectionEvent e) {
    int row = goodsGrid.getSelectedRow();
    if (row < 0) return;
    ezsManager.removeAt(row);
    // When the last row is removed, its index equals the new count, so the selection moves up one.
    // For example, with 3 rows, deleting row 2 leaves 2 rows and selects row 1; deleting the only
    // row gives row -1.
    if (row >= ezsManager.getCount()) row -= 1;
    goodsGrid.setRowCount(ezsManager.getCount());
    goodsGrid.setSelection(row, 0);
  }

  @MethodAnnotation
  public void changeTop(SelectionEvent e) {
    DirectoryDialog dlg = new DirectoryDialog(this.getShell());
    dlg.setMessage("イージーシェルフのトップフォルダを指定してください");
    // open returns null on cancel. The chosen folder is only held in settings until saveAndExport
    // stores it.
    String dir = dlg.open();
    if (dir == null) return;
    settings.homeDir = dir;
    topLabel.setText(dir);
  }

  public Boolean saveAndExport() {

    // The controls are copied into settings and saved before counting, so they persist even when
    // the export is then refused or declined.
    settings.masterNumber = numberSpinner.getSelection();
    settings.masterTitle = titleEdit.getText();
    settings.hasImageOnly = hasImageOnlyCheck.getSelection();
    TerminalPreference.setForCurrentTerminal(session, settings);
    ezsManager.setSetting(settings);

    int targetCount;
    // With hasImageOnly set, only goods with images count. A result of zero shows an alert and
    // returns null without exporting.
    if (settings.hasImageOnly) targetCount = ezsManager.countWithImage();
    else targetCount = ezsManager.countAll();
    if (targetCount == 0) {
      SwtUtils.showAlert(this.getShell(), "エクスポート可能な商品がありません");
      return null;
    }

    // The confirmation shows the target count and, separately, how many goods have images.
    boolean yes = SwtUtils.askYesNo(this.getShell(), targetCount + " 件の商品を出力します。\n" +
      "※うち画像を持つもの " + ezsManager.countWithImage() + " 件");
    if (!yes) return null;

    try {
      new ProgressDialog(this.getShell(), "エクスポート中").run(new Task<Object>() {
        @Override
        public Object execute(ProgressTracker info) {
          try {
            ezsManager.export(info);
          } catch (IOException e) { throw new RuntimeException(e); }
          return null;
        }
      });
    } catch (RuntimeException ex) {
      SwtUtils.showAlert(this.getShell(), "エクスポートできませんでした：" + ex);
      return null;
    }
    return true;
    }
}
