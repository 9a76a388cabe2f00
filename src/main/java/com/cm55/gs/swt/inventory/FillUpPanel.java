/*
 * Builds replenishment instructions for the goods under chosen category tree nodes, for the depot
 * picked in the depot list. Selecting nodes collects the goods codes and clears any earlier
 * result. The create button then builds a DepotFiller under a progress dialog, and its shortage
 * slots and fill slots back the two grids through getShortSlot and getFillSlot. Each settings
 * button opens a replenish settings dialog for the listed goods and, if it returns a result,
 * rebuilds through create; print copies the fill slots into an Excel table. The grid cells, the
 * settings buttons and print all read the shared fillUp field, which nodeSelection resets together
 * with the grids and buttons.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.Task;
import com.cm55.gs.bl.stock.DepotFiller;
import com.cm55.gs.bl.stock.DepotFiller.FillSlot;
import com.cm55.gs.bl.stock.DepotFiller.ShortSlot;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.goods.detail.HandlerGoodsPanel;
import com.cm55.gs.swt.inventory.ReplenishSettings.ReplenishInput;
import com.cm55.gs.swt.inventory.ReplenishSettings.ReplenishSettingsDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.tree.TreeNodeSelectPanel.NodeSelectionEvent;
import com.cm55.gs.swt.settings2.DepotList;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 補充パネル
 *
 */
public class FillUpPanel extends BasePanel {

  private static final Logger LOG = LogFactory2.getLogger(FillUpPanel.class);

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/inventory/FillUpGet.html");
  }

  // 移動対象デポリスト
  private DepotList  depotSelector;

  // 商品カテゴリツリー
  private HandlerGoodsPanel nodeTree;

  // 補充グリッド
  @FieldMarker
  public GridControl2 shortGrid;
  @FieldMarker
  public GridControl2 fillGrid;
  /**
   * Result of the last successful create. nodeSelection sets it to null, and the grid row counts
   * are taken from it, so every cell callback indexes into its slot lists.
   */
  private DepotFiller fillUp;

  // 商品閲覧
  @FieldMarker
  public GoodsInfoPanel infoButton;

  // 下欄ラベル

  @FieldMarker
  public Label2 fillCountLabel;
  @FieldMarker
  public Label2 shortCountLabel;

  // 右部ボタン
  @FieldMarker
  public Button createButton;
  @FieldMarker
  public Button shortSetButton;
  @FieldMarker
  public Button fillSetButton;
  @FieldMarker
  public Button fillPrintButton;

  // 対象商品コードセット
  private Set<Long> targetGoods;

  // 移動元・移動先列の幅見本
  private static final String LOC_SAMPLE = "111-111 111-111   ";

  public FillUpPanel() {

    // 対象デポリスト
    addComponent(depotSelector = new DepotList(false, "補充対象デポ"));

    // 商品閲覧ボタン
    addComponent(infoButton = new GoodsInfoPanel());

    // 商品カテゴリツリー
    addComponent(nodeTree = new HandlerGoodsPanel());

    // 左部
    Item2 nodeItem = new VerticalAttachments(
      depotSelector.getLayoutItem(),
      new TextItem(null, "分類", nodeTree.getLayoutItem()),
      new TextItem(null, "", new HorizontalAttachments(
        infoButton.getLayoutItem(), null, new UDButton("createButton", "指示書作成", "create")
      ))
    );

    // 不足グリッド
    Item2 shortItem = new TextItem(null, "商品不足",
      new VerticalAttachments(
        null, new Bind("shortGrid", GridControl2.class),
        new HorizontalAttachments(
          null, new NamedLabel("shortCountLabel", ""),
          new ItemGroup(new UDButton("shortSetButton", "補充設定", "shortSet"))
        )
      )
    );


    // 補充グリッド
    Item2 fillItem = new TextItem(null, "補充指示書",
      new VerticalAttachments(
        null, new Bind("fillGrid", GridControl2.class),
        new HorizontalAttachments(
          null, new NamedLabel("fillCountLabel", ""),
          new ItemGroup(
            new UDButton("fillSetButton", "補充設定", "fillSet"),
            new UDButton("fillPrintButton", "印刷", "print")
          )
        )
      )
    );

    // 右部 2つのリストグループ
    Item2 rightItem =
      new WeightedRowGroup(
        new Item2[] {
          shortItem,
          fillItem
        },
        new int[] {30, 70}
      );


    // 左右
    panelItem = new ControllerItem(this,
      new WeightedColumnGroup(null,
        new Item2[] {
          nodeItem,
          rightItem
        },
        new int[] {30, 70}
      )
    );
  }

  /**
   * Loads every depot into the selector, registers the tree listener by the method name
   * nodeSelection, and defines the columns of both grids. All four buttons start disabled because
   * no result exists yet; only nodeSelection can enable create, and only create can enable the
   * others.
   */
  @Override
  protected void initialize() {

    // デポのリストを得る
    Depot.DepotStore depotStore = session.getStore(Depot.class);
    depotSelector.setDepots(depotStore.getAllRecords(null));

    // 左側のノード選択のイベントをを受ける
    nodeTree.addListener(NodeSelectionEvent.class, this, "nodeSelection");

    // ボタンは無効
    shortSetButton.setEnabled(false);
    fillSetButton.setEnabled(false);
    fillPrintButton.setEnabled(false);

    // 左のグリッドを設定
    shortGrid.setColumns(
      new NumberColumn("ｺｰﾄﾞ", "1234567890") {
        @Override
        protected Number getNumber(int row) {
          // Each cell callback looks up its slot in fillUp by row, so these run only after create
          // has set a row count taken from fillUp.
          ShortSlot slot = getShortSlot(row);
          return slot.getGoods().gds_code;
        }
      },
      new Column("商品名", null) {
        @Override
        protected String getCellText(int row) {
          ShortSlot slot = getShortSlot(row);
          return slot.getGoods().getFullName();
        }
      },
      new Column("メーカー", "メーカーメーカー") {
        @Override
        protected String getCellText(int row) {
          ShortSlot slot = getShortSlot(row);
          return slot.getGoods().getMakerName();
        }
      },
      new Column("JANｺｰﾄﾞ", "1234567890123456") {
        @Override
        protected String getCellText(int row) {
          ShortSlot slot = getShortSlot(row);
          return slot.getGoods().getJanString();
        }
      },
      new RightAlignedColumn("不足数量", "1234567890") {
        @Override
        protected String getCellText(int row) {
          ShortSlot slot = getShortSlot(row);
          // The shortage column shows the slot's fill quantity, turned into text by string
          // concatenation.
          return ""+slot.getFillQty();
        }
      }
    );
    // 選択リスナを追加
    shortGrid.addListener(GridSelectionEvent.class, this, "shortGridSelection");
    // 複数選択可能
    shortGrid.setMultiSelect(true);

    // 不足数ラベルを右詰めにする
    shortCountLabel.setAlignment(SWT.RIGHT);

    // 右のグリッドを設定
    fillGrid.setColumns(
      new Column("移動元", LOC_SAMPLE) {
        @Override
        protected String getCellText(int row) {
          FillSlot slot = getFillSlot(row);
          // Columns using LOC_SAMPLE are sized to that sample text, which fits a source or
          // destination name.
          return slot.getSrcName();
        }
      },
      new NumberColumn("ｺｰﾄﾞ", "1234567890") {
        @Override
        protected Number getNumber(int row) {
          FillSlot slot = getFillSlot(row);
          return slot.getGoods().gds_code;
        }
      },
      new Column("商品名", null) {
        @Override
        protected String getCellText(int row) {
          FillSlot slot = getFillSlot(row);
          return slot.getGoods().getFullName();
        }
      },
      new Column("メーカー", "メーカーメーカー") {
        @Override
        protected String getCellText(int row) {
          FillSlot slot = getFillSlot(row);
          return slot.getGoods().getMakerName();
        }
      },
      new Column("JANｺｰﾄﾞ", "1234567890123456") {
        @Override
        protected String getCellText(int row) {
          FillSlot slot = getFillSlot(row);
          return slot.getGoods().getJanString();
        }
      },
      new RightAlignedColumn("移動数量", "1234567890") {
        @Override
        protected String getCellText(int row) {
          FillSlot slot = getFillSlot(row);
          // The move quantity comes straight from the fill slot's quantity field.
          return ""+slot.quantity;
        }
      },
      new Column("移動先", LOC_SAMPLE) {
        @Override
        protected String getCellText(int row) {
          FillSlot slot = getFillSlot(row);
          return slot.getDstName();
        }
      }
    );
    // 選択リスナを追加
    fillGrid.addListener(GridSelectionEvent.class, this, "fillGridSelection");
    // 複数選択可能
    fillGrid.setMultiSelect(true);

    // 移動数ラベルを右詰めにする
    fillCountLabel.setAlignment(SWT.RIGHT);

    // ボタンは無効
    createButton.setEnabled(false);
  }

  private final void doNothing() {}

  /**
   * 左の商品ツリーの選択
   * @param event
   */
  @MethodAnnotation
  public void nodeSelection(NodeSelectionEvent event) {

    // Node paths, joined with "＞", are logged only when trace is enabled, which avoids the loop
    // otherwise.
    if (LOG.isTraceEnabled()) {
      LOG.trace("nodeSelection nodes...");
      for (Node node: event.selectedNodes) {
        LOG.trace("  "+node.getPath("＞"));
      }
    }

    // 既存のデータは無効となる
    fillUp = null;
    shortSetButton.setEnabled(false);
    fillSetButton.setEnabled(false);
    fillPrintButton.setEnabled(false);

    // グリッドをクリア
    shortGrid.setRowCount(0);
    fillGrid.setRowCount(0);
    
    shortCountLabel.setText("");
    fillCountLabel.setText("");

    // 選択ノードがない場合
    if (event.selectedNodes == null || event.selectedNodes.length == 0) {
      // With no nodes selected, targetGoods becomes null and create stays disabled, so create
      // never runs without a goods set.
      createButton.setEnabled(false);
      targetGoods = null;
      return;
    }

    // 今回選択されたノードが持つ商品コードを得る
    targetGoods = new HashSet<>();
    for (final Node node: event.selectedNodes) {
      // A recursive anonymous collector walks each selected node and all of its descendants,
      // adding item ids to a set, so a code reached through overlapping selections is kept once.
      // For example, selecting a parent with items 1 and 2 together with its child holding items 2
      // and 3 yields {1, 2, 3}.
      new Object() {
        void collect(Node node) {
          for (Item item: node.getItems()) {
            targetGoods.add(item.id);
          }
          for (Node child: node.getChildren()) collect(child);
        }
      }.collect(node);
    }

    // 対象商品が1件以上あれば
    createButton.setEnabled(targetGoods.size() > 0);
  }


  /**
   * 指示書作成ボタン
   * @param e
   */
  @MethodAnnotation
  public void create(SelectionEvent e) {

    int shortCount;
    int fillCount;

    try {
      // The filler is built inside the progress dialog's task and is given the tracker, the
      // session, the selected depot's id and targetGoods; the depot is read at the moment the task
      // runs.
      fillUp = new ProgressDialog(getShell(), "指示書作成中", true).run(new Task<DepotFiller>() {
        @Override
        public DepotFiller execute(ProgressTracker info) {
          return new DepotFiller(info, session, depotSelector.getSelected().f_id, targetGoods);
        }
      });
      shortCount = fillUp.getShortCount();
      fillCount = fillUp.getSlotCount();
    } catch (ProgressTracker.ProgressException ex) {
      // When the tracker raises ProgressException, the grids are emptied, an alert reports that
      // creation was stopped, and both counts drop to zero so the code below disables the settings
      // and print buttons. fillUp is not reassigned in this path.
      shortGrid.setRowCount(0);
      fillGrid.setRowCount(0);
      SwtUtils.showAlert((Control)getShell(), "指示書作成を中止しました");
      shortCount = 0;
      fillCount = 0;
    }

    // The row counts decide how many rows the grids ask cells for. Each button follows its own
    // count: for example, 0 shortages and 5 fills show "0 件" and "5 件", disable the shortage
    // settings button, and enable fill settings and print.
    shortGrid.setRowCount(shortCount);
    shortCountLabel.setText(shortCount+" 件");
    shortSetButton.setEnabled(shortCount > 0);

    fillGrid.setRowCount(fillCount);
    fillCountLabel.setText(fillCount+" 件");
    fillSetButton.setEnabled(fillCount > 0);
    fillPrintButton.setEnabled(fillCount > 0);
  }

  // ====================================================================================
  // ショートグリッド
  // ====================================================================================
  @MethodAnnotation
  public void shortGridSelection(GridSelectionEvent event) {
    // A negative row means nothing is selected. Otherwise the selected slot's goods record is
    // fired as a changed record on the goods store with a null first argument.
    if (event.row < 0) return;
    ShortSlot slot = getShortSlot(event.row);
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    goodsStore.fireChangedRecord(null, slot.getGoods());
  }

  // ====================================================================================
  // 補充グリッド
  // ====================================================================================
  @MethodAnnotation
  public void fillGridSelection(GridSelectionEvent event) {
    // Handles the fill grid the same way as shortGridSelection, using fill slots.
    if (event.row < 0) return;
    FillSlot slot = getFillSlot(event.row);
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    goodsStore.fireChangedRecord(null, slot.getGoods());
  }


  /**
   * 商品不足の設定ボタン
   * @param e
   */
  @MethodAnnotation
  public void shortSet(SelectionEvent e) {

    // Returns early if there are no shortages or no depot is selected. The dialog receives the
    // depot and the ids of the short goods. A null result means it produced nothing; otherwise
    // create(null) rebuilds both lists for the current depot and the same goods set.
    if (fillUp.getShortCount() == 0) return;
    Depot depot = depotSelector.getSelected();
    if (depot == null) return;
    Boolean result = new ReplenishSettingsDialog(getShell()).open(
      session, new ReplenishInput(depot, fillUp.getShortGoodsIds())
    );
    if (result == null) return;
    create(null);  // 作りなおし
  }

  /**
   * 補充の設定ボタン
   * @param e
   */
  @MethodAnnotation
  public void fillSet(SelectionEvent e) {

    // Follows the same flow as shortSet, but passes the ids of the goods in the fill slots.
    if (fillUp.getSlotCount() == 0) return;
    Depot depot = depotSelector.getSelected();
    if (depot == null) return;
    Boolean result = new ReplenishSettingsDialog(getShell()).open(
      session, new ReplenishInput(depot, fillUp.getSlotGoodsIds())
    );
    if (result == null) return;
    create(null);  // 作りなおし
  }

  /**
   * 補充の印刷ボタン
   * @param event
   */
  @MethodAnnotation
  public void print(SelectionEvent event) {

    // Writes one row per fill slot, in the same order and column sequence as the fill grid. Code
    // and quantity are written as strings built by concatenation, and the table is then shown in a
    // report dialog.
    ExcelTable table = new ExcelTable(); {
      String title = "補充指示書";
      table.setTitle(title);
      table.setColumns(
        new ExcelColumn("移動元", -15, 0),
        new ExcelColumn("コード", 5, 2),
        new ExcelColumn("商品名", -55, 0),
        new ExcelColumn("メーカー", -15, 0),
        new ExcelColumn("ﾊﾞｰｺｰﾄﾞ", 8, 0),
        new ExcelColumn("数量", 3, 2),
        new ExcelColumn("移動先", -15, 0)
      );
      for (int i = 0; i < fillUp.getSlotCount(); i++) {
        FillSlot slot = fillUp.getSlot(i);
        ExcelRow row = table.addRow();
        row.addCell().setValue(slot.getSrcName());
        row.addCell().setValue(""+slot.getGoods().gds_code);
        row.addCell().setValue(slot.getGoods().getFullName());
        row.addCell().setValue(slot.getGoods().getMakerName());
        row.addCell().setValue(slot.getGoods().getJanString());
        row.addCell().setValue(""+slot.quantity);
        row.addCell().setValue(slot.getDstName());
      }
    }

    ReportDialog.show(getShell(), "補充指示書", table);
  }

  /**
   * Grid rows map one-to-one onto slot indexes in fillUp, as they do for getShortSlot.
   */
  private FillSlot getFillSlot(int row) {
    return fillUp.getSlot(row);
  }


  private ShortSlot getShortSlot(int row) {
    return fillUp.getShortSlot(row);
  }

  /**
   * Opens the panel as its own window. prepareSession attaches the panel to the session and shell
   * before calling start, so the panel has both by the time it starts.
   */
  public static class FillUpDialog extends BasePanel.PanelFactory<FillUpPanel> {

    public FillUpDialog(Control parentControl) {
      super(parentControl, "補充指示書", new FillUpPanel());
    }

    @Override
    public void prepareSession(Session session) {
      panel.attach(session, getShell());
      super.start(session);
    }

  }


}
