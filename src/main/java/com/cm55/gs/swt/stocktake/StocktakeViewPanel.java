/*
 * Shows one stocktake: a header line, the list of target goods when the stocktake covers only some
 * goods, and a summary of its valid data drawn by a child StocktakeSummaryPanel. refreshView does
 * all the loading. It builds the header text and fetches the target goods by id into the shared
 * goods array. It then computes the summary in a progress dialog and passes it to the child panel.
 * The grid columns and toClip both read that goods array, and a dialog opens the panel for a given
 * stocktake.
 */
package com.cm55.gs.swt.stocktake;

import com.cm55.ui.TextItem;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.stocktake.Stocktake;
import com.cm55.gs.db.stocktake.Stocktake.PartData;
import com.cm55.gs.db.stocktake.StocktakeSummary;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.AlignedItem.RightAligned;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Task;
import com.cm55.util.ArrayConverter;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * 棚卸内容の表示用ウィンドウ
 * 
 */
public class StocktakeViewPanel extends RecordPanel<Stocktake> {

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/common/StocktakeData.html");
  }

  private static final Logger logger = LogFactory2.getLogger(StocktakeViewPanel.class);
  
  /**
   * Filled only when the stocktake has PartData; otherwise it keeps its previous value, which is
   * null at first. The grid and clip button are then disabled, so nothing reads it.
   */
  private Goods goods[];
  
  @FieldMarker
  public Label infoLabel;
  
  @FieldMarker
  public Label goodsLabel;
  
  @FieldMarker
  public GridControl2 goodsGrid;
  
  @FieldMarker
  public Button toClipButton;
  
  @FieldMarker
  public Group dataGroup;
  
  private StocktakeSummaryPanel summaryPanel;
  
  public StocktakeViewPanel() {
    super(Stocktake.class, false);
    // The summary panel is added as a child panel first and then placed through its panel item
    // into the data group.
    addPanel(summaryPanel = new StocktakeSummaryPanel());
    
    Item2 infoItem = new TextItem(null, "棚卸情報", 
      new LabelItem("infoLabel", "")
    );
    
    // The third UDButton argument names the toClip handler below.
    Item2 goodsItem = new TextItem(null, "対象商品",
      new VerticalAttachments(
        new LabelItem("goodsLabel", ""),
        new Bind("goodsGrid", GridControl2.class),
        new RightAligned(
        new UDButton("toClipButton", "クリップへ", "toClip"))
      )
    );
    
    Item2 dataItem = new TextItem("dataGroup", "有効データ（登録データ中の有効なもの）",
      summaryPanel.getPanelItem());

    // Two rows with equal weights, 50 and 50, share the height: the info and goods area on top and
    // the summary group below.
    panelItem = new ControllerItem(this, new WeightedRowGroup(
      new Item2[] {
        new VerticalAttachments(infoItem, goodsItem, null),
        dataItem
      }, 
      new int[] {
        50, 50
      }));
  }

  
  
  @Override
  protected void load() {
    goodsGrid.setMultiSelect(true);
    // Each column reads goods[row], so the row count set in refreshView must match goods.length.
    goodsGrid.setColumns(
      new Column[] {
        new NumberColumn("コード", "1234567890") {
          @Override
          public Number getNumber(int row) {
            return goods[row].gds_code;
          }
        },
        new Column("商品名", null) {
          @Override
          public String getCellText(int row) {
            return goods[row].gds_name;
          }
        },
        new Column("メーカー", "メーカーメーカーメーカー") {
          @Override
          public String getCellText(int row) {
            return goods[row].getMakerName();
          }
        },
        new RightAlignedColumn("JANコード", "123456789012345") {
          @Override
          public String getCellText(int row) {
            return goods[row].getJanString();
          }
        }
      }
    );
  }

  
  
  @Override
  protected void refreshView() {
    StringBuilder s = new StringBuilder();
    // Parts are joined with full-width spaces into one line, for example the name, then
    // "対象デポ指定なし", then the start date, then "この棚卸は実行中です" for a running stocktake with no depot.
    s.append(record.stt_name + "　");
    Depot depot = record.getDepot();
    if (depot == null) {
      s.append("対象デポ指定なし　　");
    } else {
      s.append("対象デポ：" + depot.dpt_name + "　　");
    }
    s.append("開始日：" + record.stt_start_date.toString() + "　　");
    // A null end date is taken to mean the stocktake is still running.
    if (record.stt_end_date == null) {
      s.append("この棚卸は実行中です");
    } else {
      s.append("終了日：" + record.stt_end_date.toString());
    }
    infoLabel.setText(s.toString());
    
    PartData partData = record.getPartData();
    // No PartData means the stocktake covers all goods, so there is no list to show.
    if (partData == null) {
      goodsLabel.setText("全商品が対象です");
      goodsGrid.setRowCount(0);
      goodsGrid.setEnabled(false);
      toClipButton.setEnabled(false);
    } else {
      // Target ids come from the PartData's targetGoods collection; a null tracker means no
      // progress is shown for the lookup.
      Long ids[] = partData.targetGoods.toArray(new Long[0]);
      GoodsStore goodsStore = session.getStore(Goods.class);
      goods = goodsStore.getRecordsById((ProgressTracker)null, ids);
      // The shown count is the number of records fetched, which becomes the grid's row count.
      goodsLabel.setText("対象商品数 " + goods.length + " 件");
      goodsGrid.setRowCount(goods.length);
      goodsGrid.setEnabled(true);
      toClipButton.setEnabled(true);
    }
    
    // record.summarize runs inside a progress dialog, and its result goes straight to the summary
    // panel.
    StocktakeSummary summary = new ProgressDialog(getShell(), "データ取得中").run2(new Task<StocktakeSummary>() {
      @Override public StocktakeSummary execute(ProgressTracker info) {
        return record.summarize(info);
      }
    });
    summaryPanel.setSummary(summary);
  }

  @MethodAnnotation
  public void toClip(SelectionEvent e) {
    // Uses the shared GoodsClipboard instance, so the ids go to the one clipboard the other panels
    // also use.
    GoodsClipboard clipSupport = GoodsClipboard.getInstance();

    // Maps each goods to its f_id so the clipboard receives ids only.
    ArrayConverter<Goods,Long> conv = new ArrayConverter<Goods,Long>(Long.class) {
      @Override public Long convert(Goods goods) {
        return goods.f_id;
      }
    };
    
    // Adds the ids of all loaded target goods, whichever grid rows are selected.
    clipSupport.addGoods(session, conv.convertToArray(goods));
  }

  /**
   * Wraps the panel in a RecordViewDialog; StocktakeHistoryPanel opens it with showRecord for a
   * chosen stocktake.
   */
  public static class StocktakeViewDialog extends RecordViewDialog<Stocktake> {

    public StocktakeViewDialog(Control parent) {
      super(parent, "棚卸データ", new StocktakeViewPanel());
    }
    
  }
}
