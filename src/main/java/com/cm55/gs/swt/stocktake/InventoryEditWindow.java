/*
 * A panel for correcting a depot's stock. It keeps goods rows, each with a location and a
 * quantity, in a StocktakeModel and shows them in a grid. Rows are added by picking goods, by an
 * import wizard, by reading a POT file or from the goods clipboard. showDepot must run before any
 * handler or grid callback, because all of them read the stocktake field that it creates. Each add
 * path appends slots, resizes the grid and selects the last row. save validates the rows, asks for
 * confirmation and writes inside a savepoint, retrying on database failure.
 */
package com.cm55.gs.swt.stocktake;

import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.Task;
import com.cm55.gs.bl.stock.StocktakeModel;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.imp.GoodsInventoryImportTemplate;
import com.cm55.gs.db.goods.imp.LocationImportModel;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.inventory.GoodsLocation;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.dialog.QuantityInputDialog;
import com.cm55.gs.swt.dialog.ListSelectDialog;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.goods.GoodsEntryPanel;
import com.cm55.gs.swt.goods.imp.GoodsImportDialog;
import com.cm55.gs.swt.imp.ImportWizard;
import com.cm55.gs.swt.imp.Validatable;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.location.DepotLocationDialog;
import com.cm55.gs.swt.location.DepotLocationSelector;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.gs.swt.pot.DataAcceptPanel;
import com.cm55.gs.swt.pot.InventoryImporter;
import com.cm55.gs.swt.pot.PotFileDialog;
import com.cm55.gs.swt.pot.StockItem;
import com.cm55.gs.swt.pot.file.PotFile;
import com.cm55.gs.swt.staff.TerminalTraceFactory;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.util.ArrayConverter;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * デポ在庫修正画面
 */
public class InventoryEditWindow extends BasePanel {

  /**
   * Dialog wrapping a new panel: the input Depot goes to showDepot and the output is what save
   * returns, so a null output means the write was cancelled or failed.
   */
  public static class DepotEditDialog extends InputResultDialog<InventoryEditWindow, Depot, Boolean> {
    public DepotEditDialog(Control parent) {
      super(parent, "デポ在庫修正", new InventoryEditWindow());
    }
    @Override
    protected void setInput(Depot depot) {
      panel.showDepot(depot);
    }
    @Override
    protected Boolean getOutput() {
      return panel.save();
    }

  }

  /** ロガー */
  private static final Logger LOG = LogFactory2.getLogger(InventoryEditWindow.class);

  /** 共通ボタン */
  private GoodsInfoPanel infoButton;

  /** 商品選択 */
  private GoodsEntryPanel goodsPanel;

  /** タイトル */
  @FieldMarker public NameTextField titleEdit;

  /** 倉庫ラベル */
  @FieldMarker public Label depotLabel;

  /** 明細グリッド */
  @FieldMarker public GridControl2 goodsGrid;

  /** 削除ボタン */
  @FieldMarker public Button deleteButton;

  /** 在庫データ */
  private StocktakeModel stocktake;

  @Override
  protected HelpPage getHelp() {
    // The import wizard in importRead opens the same help page.
    return new HelpPage("window/inventory/StocktakeList.html#Depot");
  }

  /** コンストラクタ */
  public InventoryEditWindow() {
    addSubPanel(infoButton = new GoodsInfoPanel());
    addSubPanel(goodsPanel = new GoodsEntryPanel()); // 商品選択
    Item2 titleItem = new TextItem(null, "棚卸名称", new Bind("titleEdit", NameTextField.class));
    Item2 depotItem = new TextItem(null, "デポ", new LabelItem("depotLabel", ""));

    // Control row holding the info panel, the goods entry and four buttons; each button's third
    // argument matches the name of a handler method below, and only the delete button names a
    // field, deleteButton.
    Item2 controlItem = new BorderAttachments.HorizontalAttachments(
      infoButton.getItem(), goodsPanel.getItem(),
      new ItemGroup(
        new UDButton(null, "ｲﾝﾎﾟｰﾄ", "importRead"),
        new UDButton(null, "POT読込", "potRead"),
        new UDButton("deleteButton", "行削除", "deleteRow"),
        new UDButton(null, "ｸﾘｯﾌﾟ取得", "getClip")
      )
    );

    // The grid fills the centre of the frame and the control row sits below it.
    Item2 goodsItem = new TextItem(null, "商品・ロケ・数量", 
      new BorderAttachments.VerticalAttachments(null, new Bind("goodsGrid", GridControl2.class), controlItem));


    // このパネルを構築
    panelItem = new ControllerItem(this, 
      new BorderAttachments.VerticalAttachments(
        new ItemGroup(titleItem, depotItem),
        goodsItem,
        null));
  }



  /** 表を設定する。 */
  @Override
  protected void setupGrid() {
    
    // Every column reads stocktake.getSlot(row), so the grid row count must track the slot count;
    // each add or delete path calls setRowCount after changing the model.
    goodsGrid.setColumns(new Column[] {
      new NumberColumn("コード", "123456789") {
        @Override protected Number getNumber(int row) {
          return stocktake.getSlot(row).goods.gds_code;
        }
      },
      new Column("商品名", null) {
        @Override protected String getCellText(int row) {
          return stocktake.getSlot(row).goods.getFullName();
        }
      },
      new Column("メーカー", "メーカーメーカーメーカー") {
        @Override protected String getCellText(int row) {
          return stocktake.getSlot(row).goods.getMakerName();
        }
      },
      new RightAlignedColumn("JANコード", "123456789012345") {
        @Override protected String getCellText(int row) {
          return stocktake.getSlot(row).goods.getJanString();
        }
      },
      new Column("ロケ", null) {
        @Override protected String getCellText(int row) {
          // Rows taken from the clipboard have no location yet and show 未指定 until one is chosen.
          DepotLocation depotLoc = stocktake.getSlot(row).depotLoc;
          if (depotLoc == null) return "未指定";
          return depotLoc.toString();
        }
        // Opens the depot's location selector just below the clicked cell (y plus cell height);
        // the choice is written straight into that slot and only that row is redrawn.
        @Override protected void onRowClicked(int row) {
          Rectangle rect = getCellRect(row);
          DepotLocationSelector menu = new DepotLocationSelector(getShell(), stocktake.getDepot());
          menu.showAt(getGrid(), new Point(rect.x, rect.y + rect.height), new DepotLocationSelector.IndexCallback<DepotLocation>() {
            @Override public void onSelected(DepotLocation depotLoc) {
              stocktake.getSlot(row).depotLoc = depotLoc;
              redrawRow(row);
            }
          });
        }
        @Override protected boolean isEditableCell(int row) {
          return true;
        }
      },
      new RightAlignedColumn("数量", "123456789") {
        @Override protected String getCellText(int row) {
          GsQuantity quantity = stocktake.getSlot(row).quantity;
          // A null quantity also comes from clipboard rows and shows 未指定.
          if (quantity == null) return "未指定";
          return quantity.toString();
        }

        @Override protected boolean isEditableCell(int row) {
          return true;
        }

        // Fractions are allowed only for goods flagged gds_frac_quantity; a cancelled (null) or
        // negative entry leaves the slot unchanged.
        @Override protected void onRowClicked(int row) {
          QuantityInputDialog qd = new QuantityInputDialog(getShell(), "在庫数量");
          if (stocktake.getSlot(row).goods.gds_frac_quantity) qd.setFractionAllowed(true);
          GsQuantity quantity = qd.open();
          if (quantity == null || quantity.isNegative()) return;
          stocktake.getSlot(row).quantity = quantity;
          redrawRow(row);
        }
      }
    });

    // Handlers are attached by method name, and delete stays disabled until goodsSelection reports
    // a selected row.
    goodsGrid.setEditable(true);
    goodsGrid.addListener(GridEvents.GridSelectionEvent.class, this, "goodsSelection");
    goodsPanel.addListener(GoodsEntryPanel.GoodsEntryEvent.class, this, "goodsEntry");
    goodsPanel.setFocus();
    deleteButton.setEnabled(false);
  }

  /** デポデータを表示する */
  public void showDepot(Depot depot) {
    // Default title, which the user may edit; save reads it when writing.
    titleEdit.setText(depot.dpt_name + "在庫修正");
    depotLabel.setText(depot.dpt_number + "：" + depot.dpt_name);
    // A new model replaces any earlier one, so rows from a previous depot are dropped.
    stocktake = new StocktakeModel(depot);
  }

  /**
   * 明細商品選択確定イベント
   */
  @MethodAnnotation public void goodsEntry(GoodsEntryPanel.GoodsEntryEvent e) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("goodsEntry");
    }
    try {
      GoodsLocation.GoodsLocationStore goodsLocStore =
        session.getStore(GoodsLocation.class);

      // Finds the locations already recorded for the entered goods in this depot.
      GoodsLocation[] goodsLocs = goodsLocStore.findSortedByDepot(stocktake.getDepot().f_id, e.goods.f_id);

      DepotLocation depotLoc;

      DepotLocation[] depotLocs = new ArrayConverter<GoodsLocation, DepotLocation>(DepotLocation.class) {
        @Override public DepotLocation convert(GoodsLocation goodsLoc) {
          return goodsLoc.getDepotLoc();
        }
      }.convertToArray(goodsLocs);

      if (LOG.isTraceEnabled()) {
        LOG.trace(" goodsLocs " + goodsLocs.length);
      }
      // The number of known locations picks the path: none means the user chooses any depot
      // location, one is used directly, and several are offered as a text list. For example, with
      // three locations and the second picked, result is 1 and depotLocs[1] is used. Any cancel
      // returns without adding a row.
      if (depotLocs.length == 0) {
        depotLoc = new DepotLocationDialog(getShell(), "ロケ選択", "ロケ選択", "ロケ選択してください")
          .select(stocktake.getDepot());
        if (depotLoc == null) {
          return;
        }
      } else if (depotLocs.length == 1) {
        depotLoc = depotLocs[0];
      } else {
        String[] strings = new ArrayConverter<DepotLocation, String>(String.class) {
          @Override public String convert(DepotLocation loc) {
            return loc.toString();
          }
        }.convertToArray(depotLocs);

        int result = new ListSelectDialog(getShell(), "ロケ選択", strings).open();
        if (result < 0) {
          return;
        }
        if (LOG.isTraceEnabled()) {
          LOG.trace("StringSelectionDialog result " + result);
        }
        depotLoc = depotLocs[result];
      }
      
      GsQuantity quantity; 
      QuantityInputDialog qd = new QuantityInputDialog(getShell(), "在庫数量");
      if (e.goods.gds_frac_quantity) qd.setFractionAllowed(true);
      quantity = qd.open();
      // Cancel aborts the entry; unlike the grid's quantity cell, this path does not reject
      // negative values.
      if (quantity == null) {
        return;
      }

      // Append then select the new last row: with 4 slots the grid gets 4 rows and selection moves
      // to index 3.
      stocktake.addSlot(e.goods, depotLoc, quantity);
      int count = stocktake.getSlotCount();
      goodsGrid.setRowCount(count);
      goodsGrid.setSelection(count - 1, 0);
    } finally {
      // Focus returns to the goods entry on every exit, including the early returns above.
      goodsPanel.setFocus();
    }
  }

  /** インポートボタン押下時 */
  @MethodAnnotation public void importRead(SelectionEvent e) {
    try {

      // 設定を読み込む
      GoodsInventoryImportTemplate.AList setting = TerminalPreference
        .getForCurrentTerminal(session, GoodsInventoryImportTemplate.AList.class)
        .setSaver(new ImportTemplate.Describer<GoodsInventoryImportTemplate.AList>() {
          @Override public String describe(GoodsInventoryImportTemplate.AList list) {
            // この端末の設定として保存する
            TerminalPreference.setForCurrentTerminal(session, list);
            return null;
          }
        });

      // 入力データ
      LocationImportModel dataModel = new LocationImportModel();

      // データチェック後、有効な行を在庫データに追加する
      Validatable processor = new Validatable() {

        // Runs when the wizard hands over its data: a duplicate check under a progress dialog,
        // then the import run; a null import result makes this return false and nothing is added.
        @Override public boolean isValid() {

          new ProgressDialog(getShell(), "データチェック中").run(new Task<Object>() {
              @Override public Object execute(ProgressTracker info) {
                dataModel.checkDuplicates(info);
                return null;
              }
            });
          
          
          Object result = new GoodsImportDialog.Importer<Object>(getShell()).runImport(session, dataModel);
          if (result == null) return false;

          DepotLocation.DepotLocationFactory locationStore =
            session.getStore(DepotLocation.class);

          // 読込中ダイアログ
          new ProgressDialog(getShell(), "データ取得中").run(new Task<Object>() {
            @Override public Object execute(ProgressTracker info) {
              // A child tracker sized to the row count advances once per row, skipped rows
              // included.
              ProgressTracker progCounter = info.createChild(null, dataModel.getRowCount());
              for (int rowIndex = 0; rowIndex < dataModel.getRowCount(); ++rowIndex) {
                progCounter.inc();
                LocationImportModel.LocationImportRow row =
                  dataModel.getRow(rowIndex);
                // Only rows left in the ENABLED state are added to the model.
                if (row.getState() != com.cm55.gs.db.imp.ImportModel.RowState.ENABLED) {
                  continue;
                }
                Goods goods = (Goods) session.getRecord(row.getGoodsId());
                // The location comes from findOrCreate with this depot's id and the imported
                // location value.
                stocktake.addSlot(goods, locationStore.findOrCreate(stocktake.getDepot().f_id, row.getLocation(), ""),
                  new GsQuantity(row.getInventory()));
              }
              return null;
            }
          });
          // The grid is resized once, after all rows have been added.
          int count = stocktake.getSlotCount();
          goodsGrid.setRowCount(count);
          goodsGrid.setSelection(count - 1, 0);
          return true;
        }
      };
      
      HelpPage help = new HelpPage("window/inventory/StocktakeList.html#Depot");
      
      ImportWizard.ImportWizardView dialog = new ImportWizard.ImportWizardView(getShell(), "在庫数量インポート選択", help);
      dialog.open(session, new ImportWizard.ImportInput(dataModel, setting, processor));
      
    } finally {
      goodsPanel.setFocus();
    }
  }

  /** ボタン押下 */
  @MethodAnnotation public void potRead(SelectionEvent e) {
    try {
      // The do-while(false) lets each cancel or failure break out to the finally block; only a
      // completed read reaches the grid update and the return.
      do {
        PotFile potFile = PotFileDialog.select(getShell(), "在庫修正", "stock.dat");
        if (potFile == null) break; // ユーザーキャンセルの場合はここで終わり。

        InventoryImporter inventoryData;
        try {
          // Parses the selected file's bytes for this depot; a read failure shows a notice and
          // ends the action.
          inventoryData = (InventoryImporter) new InventoryImporter(getShell(), stocktake.getDepot())
            .read(new ByteArrayInputStream(potFile.bytes));
        } catch (IOException ioe) {
          SwtUtils.showNotice(getShell(), "データが読み込めません");
          break;
        }

        StockItem[] goodsLocationQuantities =
          new DataAcceptPanel.DataAcceptDialog<>(getShell(), "在庫修正データ", inventoryData)
            .getResult(session);
        // A null result means the user cancelled the accept dialog.
        if (goodsLocationQuantities == null) {
          break; // ユーザーがキャンセルした場合。
        }

        for (StockItem goodsLocationQuantity : goodsLocationQuantities) {
          // Items whose goods is null are skipped; the others bring their own location record and
          // quantity.
          if (goodsLocationQuantity.goods != null) {
            stocktake.addSlot(goodsLocationQuantity.goods, 
              goodsLocationQuantity.location.getLocationRecord(session), 
              goodsLocationQuantity.quantity);
          }
        }
        int count = stocktake.getSlotCount();
        goodsGrid.setRowCount(count);
        goodsGrid.setSelection(count - 1, 0);
        return;
      } while (false);

    } finally {
      goodsPanel.setFocus();
    }
  }

  /** 行削除押下時 */
  @MethodAnnotation public void deleteRow(SelectionEvent e) {
    try {
      int index = goodsGrid.getSelectedRow();
      // With no row selected there is nothing to delete.
      if (index < 0) return;
      boolean ok = SwtUtils.askRetry(getShell(),"この行を削除しますか？");
      if (!ok) return;
      stocktake.delete(index);
      // If the last row was deleted the selection moves up by one: with 5 rows, deleting index 4
      // leaves 4 and selects index 3; deleting the only row gives index -1.
      if (index >= stocktake.getSlotCount()) index--;
      goodsGrid.setRowCount(stocktake.getSlotCount());
      goodsGrid.setSelection(index, 0);
    } finally {
      goodsPanel.setFocus();
    }
  }

  /** クリップから */
  @MethodAnnotation public void getClip(SelectionEvent e) {
    try {
      // クリップから商品配列を抽出
      Goods[] goodsInfos = GoodsClipboard.getGoods(session);
      // 各行を追加
      for (Goods recGoods : goodsInfos) {
        // Clipboard goods are added with no location and no quantity, to be filled in later
        // through the grid cells.
        stocktake.addSlot(recGoods, null, null);
      }
      // グリッドを更新
      goodsGrid.setRowCount(stocktake.getSlotCount());
      // With an empty clipboard and no rows this selects index -1.
      goodsGrid.setSelection(stocktake.getSlotCount() - 1, 0);
    } finally {
      goodsPanel.setFocus();
    }
  }

  /** 選択したときに呼ばれる */
  @MethodAnnotation public void goodsSelection(GridEvents.GridSelectionEvent e) {
    try {
      // Delete is enabled only while a row is selected; a negative row also skips the goods
      // notification.
      deleteButton.setEnabled(e.row >= 0);
      if (e.row < 0) {
        return;
      }
      Goods.GoodsStore goodsStore = session.getStore(Goods.class);
      // Announces the selected row's goods through the goods store's change notification, with
      // this panel as source.
      goodsStore.fireChangedRecord(this, stocktake.getSlot(e.row).goods);
    } finally {
      goodsPanel.setFocus();
    }
  }

  /**
   * 書き込む
   * 
   * @return 書き込んだ場合はTRUE、エラーまたはキャンセルの場合はnull
   */
  public Boolean save() {

    // チェックする
    String error = stocktake.checkSlots();
    if (error != null) {
      SwtUtils.showNotice(getShell(), error);
      return null;
    }

    // Writing needs explicit confirmation; a refusal returns null just like a validation error.
    if (!SwtUtils.askRetry(getShell(),
      "このデータを書き込みます。\n他の端末が在庫操作中の場合に書き込みが失敗することがありますが、\nその場合には再書き込みを行うことができます。")) {
      return null;
    }

    // Each pass is one write attempt; success returns TRUE, and a database error asks whether to
    // retry, where a refusal breaks out to return null.
    while (true) {

      // 再書き込みのたびにトランザクションを作り直す
      Transaction savept = session.createSavepoint();
      try {

        Trace trace = TerminalTraceFactory.getTerminalTrace(getShell(), session);
        
        // The title is read before the progress task starts, and the task uses that copy.
        String title = titleEdit.getText();
        new ProgressDialog(getShell(), "書込中").run(new Task<Object>() {
          @Override public Object execute(ProgressTracker info) {
            stocktake.createStocktake(info, title, trace);
            return null;
          }
        });
        // The savepoint is committed first, then the session.
        savept.commit();
        session.commit();
        return Boolean.TRUE;
      } catch (DbException ex) {
        boolean yes = SwtUtils.askRetry(getShell(), 
          "書き込みに失敗しました："+ex+"\n" + "再書き込みを行いますか？");
        if (!yes) {
          break;
        }
      } finally {
        // Runs after every attempt, successful or failed, before the method returns or loops
        // again.
        savept.rollback();
      }
    }

    return null;
  }

}
