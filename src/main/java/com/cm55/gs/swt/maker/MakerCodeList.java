/*
 * Lists every maker barcode key as one grid row, ordered either by maker or by code, and lets the
 * user open the owning maker for editing or export the list to a report. populate builds the
 * columns and ranks each maker id by its group's reading, then reset flattens the per-maker codes
 * into the slots array, sorts it and refreshes the grid and count label. All column renderers and
 * print read slots by index, so the array order is the order shown. edit reloads everything
 * through reset when the maker dialog returns an id.
 */
package com.cm55.gs.swt.maker;

import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.MakerBarcodes;
import com.cm55.gs.db.maker.MakerBarcodes.BarcodeKey;
import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.report.ReportDialog;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WaitCursor;
import com.cm55.ui.GridControl.Column;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * メーカーＪＡＮコード一覧
 */
public class MakerCodeList extends BasePanel {
  
  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/customer/MakerCodeList.html");
  }

  /**
   * 作成ファクトリ
   */
  public static class MakerCodeListFactory extends PanelFactory<MakerCodeList> {
    
    public MakerCodeListFactory(Control parentControl) {
      // The panel instance is built here and handed to the factory together with its title.
      super(parentControl, "ﾒｰｶｰJANｺｰﾄﾞ一覧", new MakerCodeList());
    }
  }

  private static final Log log = LogFactory.getLog(MakerCodeList.class);

  /** ＪＡＮコードのグリッド */
  @FieldMarker public GridControl2 codeGrid;
  
  /** ソート方法のラジオボタン */
  @FieldMarker public RowPanel sortRadios;
  
  /** 件数ラベル */
  @FieldMarker public Label2 countLabel;
  
  @FieldMarker public Button editButton;
  
  /** ＪＡＮコード */
  protected MakerBarcodes codeSource;
  
  /** メーカーデータソース */
  protected Maker.MakerStore makerStore;
  
  /** メーカーIDから、よみ順の順位へのMap。用途はソート */
  protected Map<Long, Integer> makerOrder;
  
  /**
   * One entry per maker and barcode pair; grid row i and report row i both come from slots[i], and
   * reset replaces the whole array.
   */
  protected CodeSlot [] slots;
  
  /**
   * コンストラクタ。画面レイアウトを定義
   */
  public MakerCodeList() {

    // Grid on top, with a bottom bar holding the sort radios, the count label and the buttons; the
    // last string of each RadioItem and UDButton matches the name of a handler method below, such
    // as "sortChanged" or "print".
    Item2 contentItem =
      new BorderAttachments.VerticalAttachments(
        null,
        // ＪＡＮグリッド
        new Bind("codeGrid", GridControl2.class),
        // 件数／コントロール
        new BorderAttachments.HorizontalAttachments(
          // 並び替えラジオボタン
          new RadioItem("sortRadios", new String[] { "メーカー順", "JANコード順" }, "sortChanged"),
          // 件数ラベル
          new NamedLabel("countLabel", ""),
          new ItemGroup(
            new UDButton("editButton", "編集", "edit"),
            new UDButton(null, "印刷", "print")
          )
        )
      );

    panelItem = new ControllerItem(this, new TextItem(null, "ﾒｰｶｰJANｺｰﾄﾞ一覧", contentItem));

  }

  @Override
  protected void populate() {

    // カラム生成
    codeGrid.setColumns( 
        new Column[] {
          // メーカー名
          makerColumn,
          // 種類
          typeColumn,
          // ＪＡＮコード
          janColumn
        }
    );
    // Multi-select is on, but edit only uses the row returned by getSelectedRow.
    codeGrid.setMultiSelect(true);

    // 選択変化イベント
    codeGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");

    // 選択なければボタン無効
    editButton.setEnabled(false);

    // ソートラジオ
    sortRadios.select(0);

    // 件数ラベルは右寄せにする
    countLabel.setAlignment(SWT.RIGHT);

    // メーカ順を保持
    List<Long> makerIds = new ArrayList<>();
    // The left outer join keeps makers without a matching group in the result, and ordering by
    // group reading decides the rank stored for each maker.
    QueryResult qr = session.query("select M.f_id from gs_maker M left outer join br_group G on G.f_id=M.mkr_group_id order by G.grp_yomi");
    makerOrder = new HashMap<>();
    try {
      // Ranks count up from zero in query order: the first maker returned gets 0, the next gets 1,
      // and so on; sortByMaker compares these ranks.
      for (int order = 0; qr.next();) {
        Long id = (Long)qr.getObject(0);
        makerOrder.put(id, order++);
      }
    } finally {
      // Closed in finally so the result is released even if reading a row throws.
      qr.close();
    }
    
    makerStore = session.getStore(Maker.class);
    
    // Must run last, because the sort and the name lookups use makerOrder and makerStore.
    reset();
  }

  /*
   * メーカー、ＪＡＮコードをソートして、フィールドを更新する
   */
  protected void reset() {
    // Codes are fetched again on every call, so a reload after editing shows the current data.
    codeSource = MakerBarcodes.getInstance(session);
    Map<Long, BarcodeKey[]> data = codeSource.getCodesByMaker();

    // メーカーごとにループ
    ArrayList<CodeSlot> slotList = new ArrayList<>();
    // The map's key order does not matter here, because sortChanged reorders the slots right
    // after.
    for (Long makerId: data.keySet()) {
      for (BarcodeKey code: data.get(makerId)) {
        slotList.add(new CodeSlot(makerId, code));
      }
    }

    // スロット配列に変換
    this.slots = slotList.toArray(new CodeSlot[0]);

    // ソートラジオ
    sortChanged(null);

    // グリッド更新
    codeGrid.setRowCount(slots.length);
    codeGrid.redraw();

    // 件数ラベル
    countLabel.setText("全 " + slots.length + " 件");
  }

  /**
   * 選択。ボタン動作。
   */
  @MethodAnnotation
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    // A negative row means nothing is selected, so the edit button stays disabled.
    editButton.setEnabled(e.row >= 0);
  }

  /**
   * ソート方法変更。
   * ラジオボタンからの呼び出し。ソートを実行して、グリッドコントロールを更新
   */
  @MethodAnnotation
  public void sortChanged(SelectionEvent e) {
    // Radio index 0 is maker order and 1 is code order, matching the order of the labels given to
    // the RadioItem.
    switch (sortRadios.getSelectionIndex()) {
    case 0:
      sortByMaker();
      break;
    case 1:
      sortByJan();
      break;
    default:
      assert(false);
    }
    codeGrid.redraw();
  }

  /** メーカー→種類→コードで比較*/
  protected void sortByMaker() {
    Arrays.sort(this.slots, new Comparator<CodeSlot>() {
      @Override public int compare(CodeSlot a, CodeSlot b) {
        // The ranks from populate are subtracted, so a maker ranked 3 sorts before one ranked 5 (3
        // - 5 = -2). Ties fall back to barcode type order and then to the key's own ordering.
        int r = makerOrder.get(a.makerId) - makerOrder.get(b.makerId);
        if (r != 0) return r;
        r = a.code.getType().ordinal() - b.code.getType().ordinal();
        if (r != 0) return r;
        return a.code.compareTo(b.code);
      }
    });
  }

  /** 種類→コード→メーカーで比較 */
  protected void sortByJan() {
    Arrays.sort(this.slots, new Comparator<CodeSlot>() {
      @Override public int compare(CodeSlot a, CodeSlot b) {
        int r = a.code.getType().ordinal() - b.code.getType().ordinal();
        if (r != 0) return r;
        r = a.code.compareTo(b.code);
        if (r != 0) return r;
        // The maker reading only breaks ties between identical type and code, looked up from
        // makerStore on each comparison.
        return a.getMakerYomi().compareTo(b.getMakerYomi());
      }
    });
  }

  /** 編集ボタン。該当メーカーの編集ウィンドウを開く */
  @MethodAnnotation public void edit(SelectionEvent e) {
    int subIndex = codeGrid.getSelectedRow();
    if (subIndex < 0) return;
    // A null result is treated as cancel and leaves the list unchanged; otherwise reset reloads
    // codes and ranks and redraws.
    Long ret = new MakerPanel.MakerPanelDialog(getShell()).edit(session, slots[subIndex].makerId);
    if (ret == null) return;
    reset();
  }

  @MethodAnnotation
  public void print(SelectionEvent e1) {
    ExcelTable table = new ExcelTable();
    table.setTitle("ﾒｰｶｰJANｺｰﾄﾞ表");
    table.setColumns(
        new ExcelColumn[] {
            new ExcelColumn("メーカー", -100, 0),
            new ExcelColumn("種類", 5, 0),
            new ExcelColumn("JANｺｰﾄﾞ", 8, 0)
        }   
    );
    
    // The wait cursor is disposed in finally, so it is cleared even if building a row throws.
    WaitCursor cursor = new WaitCursor(getShell());
    try {
      for (int i = 0; i < slots.length; i++) {
        CodeSlot slot = slots[i];
        ExcelRow row = table.addRow();
        // A row whose maker matches the previous row prints a ditto mark instead of the name, the
        // same rule makerColumn uses on screen.
        if ((i > 0) && slots[i-1].makerId == slot.makerId) row.addCell().setValue("　　〃");
        else row.addCell().setValue(slot.getMakerName());
        row.addCell().setValue(slot.code.getType()+"");
        row.addCell().setValue(slot.code.getHead());
      } 
    } finally {
      cursor.dispose();
    }
    ReportDialog.show(getShell(), "ﾒｰｶｰJANｺｰﾄﾞ一覧", new ExcelTable[]{table});
  }
  
  /** メーカーＪＡＮコードスロット */
  protected class CodeSlot {
    /**
     * Holds only the maker id; the name and reading are looked up from makerStore each time they
     * are asked for.
     */
    Long makerId;
    BarcodeKey code;
    private CodeSlot(Long makerId, BarcodeKey code) {
      this.makerId = makerId;
      this.code = code;
    }
    String getMakerYomi() {
      return makerStore.get(makerId).getYomi();
    }
    String getMakerName() {
      return makerStore.get(makerId).getName();
    }
  }
  
  private final void noop() {
    
  }

  /** メーカー名コラム */
  private Column makerColumn = new Column("メーカー", null) {
    @Override public String getCellText(int index) {
      // The first row always shows the name; later rows show a ditto mark while the maker stays
      // the same as the row above.
      if (index > 0 && (slots[index - 1].makerId == slots[index].makerId)) return "　　〃";
      return slots[index].getMakerName();
    }
  };

  /** バーコード種類コラム */
  private Column typeColumn = new Column("タイプ", "**********") {
    @Override public String getCellText(int index) { 
      return slots[index].code.getType().toString();
    }
  };
  
  /** ＪＡＮコラム */
  private Column janColumn = new Column("JANコード", "123456789012345") {
    @Override public String getCellText(int index) {
      return slots[index].code.getHead();
    }
  };
  
}
