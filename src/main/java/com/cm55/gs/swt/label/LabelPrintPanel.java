/*
 * Base panel for printing labels from a list of record IDs. The constructor builds the layout,
 * with the settings panel on top and the grid and buttons below. initialize connects the settings
 * panel to labelModel and sets the grid columns. addByIds and addInputs turn IDs into label items
 * through labelModel.loadInfo and append them to infos, which the grid reads by row index.
 * printLabels passes the whole list to labelModel.printInfos. Subclasses must assign labelModel
 * before this initialize runs and must supply the columns. copiesSpinner may remain null, which
 * initialize and addByIds check for.
 */
package com.cm55.gs.swt.label;

import com.cm55.gs.swt.dialog.IntInputDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.MethodItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.ui.HorizontalAttachments;
import com.cm55.ui.VerticalAttachments;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Spinner;

/**
 * 各種ラベル印刷パネル
 * <p>
 * 顧客、社員、在庫、販売取引などのIDを入力として、そのIDに対応するラベルを印刷するためのページである。
 * 
 */
public abstract class LabelPrintPanel <S extends LabelPrinter<T>, T extends LabelPrinter.LabelItem>
    extends BasePanel {

  private static final Logger logger = LogFactory2.getLogger(LabelPrintPanel.class);

  protected S labelModel;

  private SettingsPanel labelLayout;

  @FieldMarker public Spinner copiesSpinner;

  @FieldMarker public GridControl2 infoGrid;

  /** リスト内の情報 */
  protected ArrayList<T> infos = new ArrayList<>();

  /** 枚数最小値 */
  public static final int MIN_COPIES = 0;

  /** 枚数最大値 */
  public static final int MAX_COPIES = 10000;

  /**
   * コンストラクタ
   */
  public LabelPrintPanel(boolean isPrinter) {
    addComponent(labelLayout = new SettingsPanel());

    Item2 editItem = null;
    // When isPrinter is false, or createEditItem returns null, editItem stays null, and neither
    // the default-copies spinner nor the subclass buttons are placed in the layout.
    if (isPrinter) {
      editItem = createEditItem();
      if (editItem != null) {
      editItem = new HorizontalAttachments(
          new TextItem(null, "ﾃﾞﾌｫﾙﾄ枚数",
              new MethodItem("copiesSpinner", null)
          ),
          new TextItem(null, "", editItem), 
          null
      );
      }
    }

    Item2 recordItem = new VerticalAttachments(
        null,
        new TextItem(null, "対象リスト", new Bind("infoGrid", GridControl2.class)),
        new HorizontalAttachments(
            null,
            editItem,
            new TextItem(null, "印刷",
                new UDButton(null, "印刷実行", "printLabels"))
        )
    );

    panelItem = new ControllerItem(this,
        new VerticalAttachments(labelLayout.getItem(), recordItem, null));
  }
  
  protected Item2 createEditItem() {
    return null;
  }

  /**
   * グリッド初期化
   */
  @Override
  protected void initialize() {

    // 必要なイベントを登録
    labelLayout.setPrinter(labelModel);

    // 枚数の初期値
    if (copiesSpinner != null) {
      // The selection is set before the minimum, so the default count starts at one and cannot be
      // lowered below one.
      copiesSpinner.setSelection(1);
      copiesSpinner.setMinimum(1);
    }

    // カラムリスト
    List<Column> columns = new ArrayList<Column>(Arrays.asList(createColumns()));

    // 枚数
    NumberColumn numberColumn = new NumberColumn("枚数", "枚数　　　") {

      @Override
      protected Number getNumber(int row) {
        return infos.get(row).copies;
      }

      @Override
      protected boolean isEditableCell(int row) {
        return true;
      }

      @Override
      protected void onRowClicked(int row) {

        // 枚数を入力
        Integer newValue = new IntInputDialog(
            getShell(), "枚数").getInput();
        // A cancelled dialog (null) or a negative entry keeps the old count; zero is accepted.
        if (newValue == null || newValue < 0)
          return;
        infos.get(row).copies = newValue;
        redrawRow(row);
      }

    };
    // The copies column is always appended after the subclass columns, so it is the rightmost
    // column.
    columns.add(numberColumn);

    // グリッドの初期化
    infoGrid.setMultiSelect(true);
    infoGrid.setColumns(columns.toArray(new Column[0]));
  }
  
  /**
   * カラムを作成
   */
  @SuppressWarnings("rawtypes")
  protected abstract Column[] createColumns();

  /**
   * IDリストを追加し、グリッドをリセットする
   */
  public void addByIds(Long[] ids) {

    // Without a spinner, each new row gets one copy.
    int defaultCopies = 1;
    if (copiesSpinner != null) {
      defaultCopies = copiesSpinner.getSelection();
    }
    for (Long id : ids) {
      T info = labelModel.loadInfo(id);
      info.copies = defaultCopies;
      infos.add(info);
    }
    infoGrid.setRowCount(infos.size());
    // Rows are only appended, never replaced. After the row count is refreshed, the selection
    // moves to the last row.
    infoGrid.setSelection(infos.size() - 1, 0);
  }

  /**
   * IDリストを追加し、グリッドをリセットする
   */
  public void addInputs(LabelPrinter.PrintRequest[] inputs) {

    for (LabelPrinter.PrintRequest input : inputs) {
      T info = labelModel.loadInfo(input.recordId);
      // Unlike addByIds, each row takes the copy count carried in its request instead of the
      // spinner value.
      info.copies = input.copies;
      infos.add(info);
    }
    infoGrid.setRowCount(infos.size());
    infoGrid.setSelection(infos.size() - 1, 0);
  }

  /**
   * 印刷ボタンイベント
   */
  @MethodAnnotation
  public void printLabels(SelectionEvent e) {
    // A non-null string from printInfos is shown to the user as a notice; null produces no
    // message.
    String s = labelModel.printInfos(infos);
    if (s != null) {
      SwtUtils.showNotice(getShell(), s);
    }
  }

}
