/*
 * Lists every goods record whose nonzero JAN code is shared with at least one other record, and
 * lets the user open the selected record for editing. check reloads the array from the goods
 * store, sorts it, and resets the grid, the count label and the edit button; initialize runs it
 * once after building the columns. Selecting a grid row enables editing and announces the chosen
 * record through the goods store. After the edit window returns, the list is rebuilt, so
 * duplicates that were fixed drop out.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * JAN重複チェック。
 * 同じJANコードを持つ商品をJANコード順に一覧し、編集できるようにする。
 */
public class JanDuplicateCheck extends BasePanel {

  @FieldMarker public GridControl2 goodsGrid;
  @FieldMarker public Label2 countLabel;
  @FieldMarker public Button editButton;

  /**
   * Child panel added in the constructor; its item is placed at the lower left of the layout,
   * beside the edit button group.
   */
  private GoodsInfoPanel infoButton;

  /** JANの重複している商品。JANコード順、同じJANではコード順 */
  private Goods[] goodsArray = new Goods[0];

  @Override
  protected HelpPage getHelp() {
    return new HelpPage("window/goods/JanDuplicateCheck.html");
  }

  public JanDuplicateCheck() {
    addChild(infoButton = new GoodsInfoPanel());
    panelItem = new ControllerItem(this, new VerticalAttachments(
      new HorizontalAttachments(new UDButton(null, "チェック", "check"), new NamedLabel("countLabel", ""), null),
      new Bind("goodsGrid", GridControl2.class),
      new HorizontalAttachments(infoButton.getItem(), null,
        new ItemGroup(new Item2[] {new UDButton("editButton", "商品編集", "editGoods")}))
    ));
  }

  @Override
  protected void initialize() {
    goodsGrid.setColumns(new GridControl.Column[] {
      new GridControl.Column("JAN", "1234567890123*") {
        @Override
        protected String getCellText(int row) {
          return goodsArray[row].getJanString();
        }
      },
      new GridControl.Column("コード", "12345678") {
        @Override
        protected String getCellText(int row) {
          return String.valueOf(goodsArray[row].gds_code);
        }
      },
      new GridControl.Column("商品", null) {
        @Override
        protected String getCellText(int row) {
          return goodsArray[row].getFullName();
        }
      },
      new GridControl.Column("メーカー", "＊＊＊＊＊＊＊＊＊＊") {
        @Override
        protected String getCellText(int row) {
          return goodsArray[row].getMakerName();
        }
      }
    });
    goodsGrid.addNamedListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    editButton.setEnabled(false);
    // Runs the first search so the grid is filled when the panel opens; the check button calls the
    // same method with a null event.
    check(null);
  }

  /** 重複を調べ直す */
  @MethodAnnotation
  public void check(SelectionEvent e) {
    Goods.GoodsStore store = session.getStore(Goods.class);
    // The subquery finds JAN codes used by more than one record. Zero is excluded in both places,
    // so records with a zero JAN are never listed as duplicates of each other. Example: three
    // records sharing one JAN and two records with 0 give three rows.
    goodsArray = store.getRecordsWhere(null,
      "gds_jan_code<>0 and gds_jan_code in " +
      "(select gds_jan_code from gs_goods where gds_jan_code<>0 group by gds_jan_code having count(*)>1)");
    // The SQL has no order by, so the order is fixed here: JAN first, then goods code, which keeps
    // records that share a JAN next to each other.
    Arrays.sort(goodsArray, new Comparator<Goods>() {
      @Override
      public int compare(Goods a, Goods b) {
        int r = Long.compare(a.gds_jan_code, b.gds_jan_code);
        if (r != 0) return r;
        return Integer.compare(a.gds_code, b.gds_code);
      }
    });
    countLabel.setText(goodsArray.length == 0 ? "JANの重複はありません" : "重複商品数：" + goodsArray.length);
    goodsGrid.setRowCount(goodsArray.length);
    // The selection is cleared because old row indices no longer match the new array; the edit
    // button is disabled to match.
    goodsGrid.setSelection(-1, -1);
    goodsGrid.redraw();
    editButton.setEnabled(false);
  }

  @MethodAnnotation
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    // A negative row means nothing is selected, which also disables editing.
    editButton.setEnabled(e.row >= 0);
    if (e.row < 0) return;
    Goods.GoodsStore store = session.getStore(Goods.class);
    // Other listeners on the goods store can follow the selection, with this panel given as the
    // event source.
    store.fireChangedRecord(this, goodsArray[e.row]);
  }

  @MethodAnnotation
  public void editGoods(SelectionEvent e) {
    int row = goodsGrid.getSelectedRow();
    if (row < 0) return;
    // Once the edit call returns, check rebuilds the list, because an edited JAN can remove
    // duplicates or create new ones.
    new GoodsEditPanel.GoodsEditWindow(getShell()).edit(session, goodsArray[row].f_id);
    check(null);
  }

  /** JAN重複チェックのウインドウ */
  public static class Window extends BasePanel.PanelFactory<JanDuplicateCheck> {
    public Window(Control parentControl) {
      super(parentControl, "JAN重複チェック", new JanDuplicateCheck());
    }
  }
}
