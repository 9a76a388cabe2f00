/*
 * Shows a maker list on the left and a goods group list on the right, each sortable by code, name
 * or reading through a radio row indexed into sortNames. The two sort choices are loaded from
 * per-terminal preferences when the session is set, and written back whenever the user changes
 * either radio row. Clicking a goods group while a maker is selected fires a MakerGroupSelection
 * event carrying both; with no maker selected, a notice is shown instead. A dialog class hosts the
 * panel and exposes it as the bus on which that selection arrives.
 */
package com.cm55.gs.swt.label;

import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents.GridSelectionEvent;
import com.cm55.ui.Item2;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.NumberColumn;
import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.br.ChangeReason;
import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.db.goods.GoodsGroup.GoodsGroupStore;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.Maker.MakerStore;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.util.Bean;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * メーカー・商品グループUI
 * <p>
 * 左側にメーカー選択、右側に商品グループ選択を配置する
 */
public class MakerGoodsGroupPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(MakerGoodsGroupPanel.class);

  private MakerPanel makerPanel;

  private GroupPanel goodsPanel;

  /**
   * Per-terminal sort choices, loaded in onSessionSet; the subpanel callbacks change one field and
   * persist the whole object at once.
   */
  private Setting setting;

  /**
   * The index order (0 code, 1 name, 2 reading) is shared by both sort switches and by the ints
   * stored in Setting, so reordering this array changes what saved values mean.
   */
  public static final String[] sortNames = new String[] { "コード順", "名称順", "よみ順" };

  public MakerGoodsGroupPanel() {

    // Each anonymous subclass copies its current radio index into the matching Setting field and
    // saves immediately, so every sort change survives a restart.
    addSubPanel(makerPanel = new MakerPanel() {
      @Override
      protected void onSortChanged() {
        setting.makerSort = getSort();
        saveSetting();
      }
    });

    addSubPanel(goodsPanel = new GroupPanel() {
      @Override
      protected void onSortChanged() {
        setting.goodsSort = getSort();
        saveSetting();
      }

      @Override
      protected void onGroupSelected(GoodsGroup group) {
        openGroupDialog(group);
      }

    });

    // Places the two subpanels side by side with equal weights of 50 each.
    this.panelItem = new ControllerItem(this, new WeightedColumnGroup(new Item2[] { makerPanel.getItem(), goodsPanel.getItem() }, new int[] { 50, 50 }));

  }

  @Override
  protected void onSessionSet() {
    if (log.isTraceEnabled()) log.trace("MakerGoodsGroupPanel.sessionSet");
    // Applying the stored indexes through setSort selects the radio and re-sorts the list, so the
    // saved order is visible as soon as the session starts.
    setting = TerminalPreference.getForCurrentTerminal(session, Setting.class);
    makerPanel.setSort(setting.makerSort);
    goodsPanel.setSort(setting.goodsSort);
  }

  protected void saveSetting() {
    if (log.isTraceEnabled()) log.trace("saveSetting " + setting);
    TerminalPreference.setForCurrentTerminal(session, setting);
  }

  /**
   * Opening requires a maker: the maker grid allows multi-select, but only the single row reported
   * by getSelectedRow is sent with the group.
   */
  private void openGroupDialog(GoodsGroup group) {
    Maker maker = makerPanel.getSelectedMaker();
    if (maker == null) {
      SwtUtils.showNotice(getShell(), "先にメーカーを選択してください");
      return;
    }
    fireEvent(new MakerGroupSelection(maker, group));
  }

  /**
   * Immutable pair that is published through fireEvent to listeners on the outer panel.
   */
  public static class MakerGroupSelection {
    public final Maker maker;
    public final GoodsGroup group;

    public MakerGroupSelection(Maker maker, GoodsGroup group) {
      this.maker = maker;
      this.group = group;
    }

  }

  public static abstract class MakerPanel extends BasePanel {

    /**
     * Maker ids in display order; grid rows index into this array and each cell fetches its maker
     * by id, so the grid's row count must equal its length, which sort maintains.
     */
    private Long[] makerIds;

    @FieldMarker
    public RowPanel makerSortRadios;

    @FieldMarker
    public GridControl2 makerGrid;

    public MakerPanel() {
      this.panelItem = new ControllerItem(this, new TextItem(null, "メーカー選択",
          new VerticalAttachments(new RadioItem("makerSortRadios", sortNames, "makerSortSelection"), new Bind("makerGrid", GridControl2.class), null)));
    }

    @Override
    protected void onSessionSet() {
      if (log.isTraceEnabled()) log.trace("MakerPanel.sessionSet");
      
      // メーカーストアを取得
      MakerStore makerStore = session.getStore(Maker.class);

      // メーカー一覧
      makerGrid.setColumns(new Column[] { new NumberColumn("コード", "1234567890") {
        @Override
        protected Number getNumber(int row) {
          // メーカーIDをもとにメーカーを取得
          Maker maker = session.find(makerIds[row]);
          // The code column shows the maker's group code, the same field family the query orders
          // by.
          return maker.getGroupCode();
        }
      }, new Column("名称", null) {
        @Override
        protected String getCellText(int row) {
          // メーカーIDをもとにメーカーを取得
          Maker maker = session.find(makerIds[row]);
          return maker.getName();
        }
      }, });
      makerGrid.setMultiSelect(true);
    }

    @MethodAnnotation
    public void makerSortSelection(SelectionEvent event) {
      sort();
      onSortChanged();
    }

    public void setSort(int selection) {
      makerSortRadios.select(selection);
      sort();
    }

    public int getSort() {
      return makerSortRadios.getSelectionIndex();
    }

    protected abstract void onSortChanged();

    // メーカー一覧をコード順、名称順、よみ順で並び替える
    private void sort() {
      // Joins each maker to its group and to a customer on that group, keeping only groups whose
      // strike flag equals the NONE ordinal.
      String sql = "select MKR.f_id from gs_maker MKR "
          + "left outer join br_group GRP on GRP.f_id=mkr_group_id "
          + "left outer join gs_customer CST on GRP.f_id=cst_group_id "
          // 廃止でない, 「ChangeReason.NONE」以外の型は表示しない
          + "where grp_striked=" + ChangeReason.NONE.ordinal();

      // An index outside 0 to 2, such as -1 when no radio is selected, adds no order by clause,
      // leaving rows in database order.
      switch (makerSortRadios.getSelectionIndex()) {
      case 0:
        sql += " order by cst_code";
        break;
      case 1:
        sql += " order by grp_name";
        break;
      case 2:
        sql += " order by grp_yomi";
        break;
      }

      // The id array is replaced, so the row count is reset and the selection cleared; an old row
      // index would now point at a different maker.
      makerIds = session.selectValues(Long.class, sql);
      makerGrid.setRowCount(makerIds.length);
      makerGrid.setSelection(-1, -1);
      makerGrid.redraw();
    }

    /**
     * Returns null when no row is selected; otherwise it looks the maker up again by the id at
     * that row.
     */
    public Maker getSelectedMaker() {
      final int index = makerGrid.getSelectedRow();
      if (index < 0) return null;
      return session.find(makerIds[index]);
    }

  }

  /**
   * Unlike the maker list, groups are loaded once per session and sorted in memory.
   */
  public static abstract class GroupPanel extends BasePanel {
    private GoodsGroup[] groups;

    @FieldMarker
    public RowPanel groupSortRadios;

    @FieldMarker
    public GridControl2 groupGrid;

    public GroupPanel() {
      this.panelItem = new ControllerItem(this, new TextItem(null, "商品グループ選択",
          new VerticalAttachments(new RadioItem("groupSortRadios", sortNames, "groupSortSelection"), new Bind("groupGrid", GridControl2.class), null)));
    }

    @Override
    protected void onSessionSet() {
      if (log.isTraceEnabled()) log.trace("GroupPanel.sessionSet");

      // 商品グループを取得
      GoodsGroupStore groupStore = session.getStore(GoodsGroup.class);
      groups = groupStore.findAll(null);

      // 商品グループ表示
      groupGrid.setColumns(new Column[] { new NumberColumn("コード", "1234567890") {
        @Override
        protected Number getNumber(int row) {
          return groups[row].ggr_code;
        }
      }, new Column("名称", null) {
        @Override
        protected String getCellText(int row) {
          return groups[row].ggr_name;
        }
      } });
      groupGrid.setMultiSelect(true);
      // The row count is set only here, which is valid because sort reorders the same array in
      // place without changing its length.
      groupGrid.setRowCount(groups.length);
      groupGrid.addListener(GridSelectionEvent.class, this, "groupSelection");
    }

    @MethodAnnotation
    public void groupSortSelection(SelectionEvent event) {
      sort();
      onSortChanged();
    }

    private void sort() {
      // The comparator is chosen by the radio index, matching the order of sortNames.
      Comparator<GoodsGroup> comp = null;
      switch (groupSortRadios.getSelectionIndex()) {
      case 0:
        comp = new Comparator<GoodsGroup>() {
          @Override
          public int compare(GoodsGroup o1, GoodsGroup o2) {
            // The sign of the difference gives the order, e.g. codes 5 and 12 give -7, so 5 sorts
            // first.
            return o1.ggr_code - o2.ggr_code;
          }
        };
        break;
      case 1:
        comp = new Comparator<GoodsGroup>() {
          @Override
          public int compare(GoodsGroup o1, GoodsGroup o2) {
            return o1.ggr_name.compareTo(o2.ggr_name);
          }
        };
        break;
      case 2:
        comp = new Comparator<GoodsGroup>() {
          @Override
          public int compare(GoodsGroup o1, GoodsGroup o2) {
            return o1.ggr_yomi.compareTo(o2.ggr_yomi);
          }
        };
        break;
      }

      // In-place sort; since the cells read groups[row], a redraw is enough to show the new order.
      Arrays.sort(groups, comp);
      groupGrid.redraw();
    }

    // ソート方式を設定する
    public void setSort(int selection) {
      groupSortRadios.select(selection);
      sort();
    }

    // 現在のソート方式を取得する
    public int getSort() {
      return groupSortRadios.getSelectionIndex();
    }

    @MethodAnnotation
    public void groupSelection(GridSelectionEvent event) {
      // Returns early when no row is selected.
      final int index = groupGrid.getSelectedRow();
      if (index < 0) return;
      // 選択表示を少し残してから解除する
      SwtUtils.invokeLater(new Runnable() {
        public void run() {
          try {
            Thread.sleep(300);
          } catch (Exception ex) {
          }
          groupGrid.setSelection(-1, -1);
        }
      });
      // The index was read before the deferred clear, so it still names the clicked group.
      onGroupSelected(groups[index]);
    }

    protected abstract void onGroupSelected(GoodsGroup group);

    protected abstract void onSortChanged();

  }

  /**
   * 設定内容
   */
  @Bean
  public static class Setting implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Index into sortNames; an int field defaults to 0, code order, when nothing else is assigned.
     */
    public int makerSort;
    public int goodsSort;

    public String toString() {
      return "makerSort:" + makerSort + ", " + "goodsSort:" + goodsSort;
    }
  }

  public static class MakerGoodsGroupDialog extends BasePanelWindow<MakerGoodsGroupPanel> {
    public MakerGoodsGroupDialog(Control parentControl) {
      // Each dialog builds its own panel, so its settings are loaded when that panel's session is
      // set.
      super(parentControl, "メーカー・商品グループ選択", new MakerGoodsGroupPanel());
    }

    /** 選択（MakerGroupSelection）が通知されるパネルのイベントバス */
    public MakerGoodsGroupPanel getEventBus() {
      return panel;
    }

    @Override
    protected void buildContent() {
      super.buildContent();
      // The Placeholder event is posted only after the inherited content build has run.
      postEvent(new Placeholder());
    }
  }

  public static class Placeholder {

  }

}
