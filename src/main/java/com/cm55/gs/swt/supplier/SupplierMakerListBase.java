/*
 * Lists the makers linked to one supplier, sorted by reading and shown by group name; in editor
 * mode it also adds and removes those links. The base loads the Maker records through the
 * MakerSupplier store for the current supplier id. The `makers` list keeps the Maker objects in
 * the same order as the visible name list, so a list index picks its Maker. The editor subclass
 * opens a maker-selection dialog, inserts a link row for the chosen maker, and deletes the link on
 * removal. refreshView uses the stores fetched in initControls, so the controls are initialised
 * before the list is filled.
 */
package com.cm55.gs.swt.supplier;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Group2.GroupStore;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.MakerSupplier;
import com.cm55.gs.db.maker.MakerSupplier.MakerSupplierStore;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.maker.MakerSelectDialog;
import com.cm55.gs.swt.maker.MakerSelectedEvent;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SelectList;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class SupplierMakerListBase extends RecordPanel<Supplier> {

  private final static Log log = LogFactory.getLog(SupplierMakerListBase.class);

  protected Long supplierId;
  
  protected MakerSupplierStore makerStore;
  protected GroupStore groupStore;

  /** 追加ボタン */
  @FieldMarker
  public Button addButton;

  /** 除去ボタン */
  @FieldMarker
  public Button removeButton;

  /** メーカ名一覧 */
  @FieldMarker
  public SelectList makerNameList;

  /** メーカ一覧。メーカ名一覧とインデックスが対応する */
  protected ArrayList<Maker> makers;

  protected SupplierMakerListBase(boolean editMode) {
    super(Supplier.class, editMode);
  }

  /**
   * In view mode `start` stays null, so the panel holds only the name list and no add or remove
   * buttons.
   */
  protected void create() {
    Item2 start = null;
    if (editorMode) start = new AlignedItem.RightAligned(
      new ItemGroup(
        new UDButton("addButton", "追加", "addMaker"),
        new UDButton("removeButton", "除去", "removeMaker")
      )
    );
    panelItem = new BorderAttachments.VerticalAttachments(null,
      new Bind("makerNameList", SelectList.class), start);
    panelItem = new ControllerItem(this, panelItem);
  }

  @Override
  protected void initControls() {
    makerStore = (MakerSupplierStore)session.getStore(MakerSupplier.class);
    groupStore = (GroupStore)session.getStore(Group2.class);

    makerNameList.addListener(SelectList.SelectionInfo.class, this, "listSelection");
  }

  /** リスト選択イベント */
  @MethodAnnotation
  public void listSelection() {
    updateButtons();
  }

  /** 表示を初期化する */
  @Override
  public boolean setRecordById(Long supplier_id) {
    supplierId = supplier_id;
    refreshView();
    return true;
  }

  public boolean checkSupplier(Supplier supplier) {
    return true;
  }

  @Override
  protected void refreshView() {
    // 仕入先IDに基づいてMakerSupplierレコードを取得してメーカ一覧を取得
    Maker[] makers = new Maker[0];
    // A null supplier id gives an empty list.
    if (supplierId != null) {
      makers = makerStore.findMakersBySupplier(supplierId);
    }

    // メーカを保持しておく
    makerNameList.clearItems();
    this.makers = new ArrayList<>();
    for (Maker maker: makers) {
      this.makers.add(maker);
    }

    // ソートする
    Collections.sort(this.makers, new Comparator<Maker>() {
      @Override
      public int compare(Maker o1, Maker o2) {
        return o1.getYomi().compareTo(o2.getYomi());
      }
    });

    // ソート後の順でメーカ名をリスト表示する
    for (Maker maker: this.makers) {
      // Each row costs one group lookup to get its display name.
      Group2 group = groupStore.findRecord(maker.mkr_group_id);
      makerNameList.addItem(group.grp_name);
    }

    updateButtons();
  }

  public static class SupplierMakerListView extends SupplierMakerListBase {
    public SupplierMakerListView() {
      super(false);
      create();
    }
  }

  public static class SupplierMakerListEditor extends SupplierMakerListBase {

    protected MakerSelectDialog  makerSelectDialog;

    public SupplierMakerListEditor() {
      super(true);
      create();
    }

    @Override
    protected void initControls() {
      super.initControls();

      // メーカ選択ダイアログを生成し、イベントを受け取るようにする
      makerSelectDialog = new MakerSelectDialog(addButton.getShell(), session);
      makerSelectDialog.addListener(MakerSelectedEvent.class, this, "makerSelection");
    }

    /** ボタンの状態を更新する */
    @Override
    protected void updateButtons() {
      // getSelectionIndex is negative when no row is selected. Remove is enabled only while the
      // panel is enabled and a row is selected.
      int index = makerNameList.getSelectionIndex();
      removeButton.setEnabled(enabled && index >= 0);
    }

    // 追加ボタンが押された

    @MethodAnnotation
    public void addMaker(SelectionEvent e) {
      makerSelectDialog.open(addButton, 1024);
    }

    /** メーカが選択されたら、それを追加する */
    @MethodAnnotation
    public void makerSelection(MakerSelectedEvent e) {
      Maker maker = (Maker)e.object;
      // 未選択
      if (maker == null) return;
      
      // すでに登録されていれば通知して終わる
      for (Maker m: makers) {
        // The duplicate check compares ids.
        if (!Objects.equals(m.f_id, maker.f_id)) continue;
        SwtUtils.showNotice(addButton.getShell(), "既に登録されています");
        return;
      }

      // The link row is inserted straight away rather than at save time.
      MakerSupplier rec = makerStore.newRecord();
      rec.mks_maker_id = maker.f_id;
      rec.mks_supplier_id = supplierId;
      rec.insert(null);
      Group2 group = groupStore.findRecord(maker.mkr_group_id);
      makerNameList.addItem(group.grp_name);
      // The name and the Maker are both appended at the end, keeping indexes aligned. The new row
      // is not sorted into place until the next refresh.
      makers.add(maker);
      makerNameList.select(makerNameList.count() - 1);
      updateButtons();
    }

    // 削除ボタンが押された

    @MethodAnnotation
    public void removeMaker(SelectionEvent e) {

      int index = makerNameList.getSelectionIndex();
      if (index < 0) return;

      // 確認
      boolean ok = SwtUtils.askRetry(
        removeButton.getShell(),
        "仕入先「" + makerNameList.getItem(index) + "」を除去するのですね？"
      );
      if (!ok) return;

      // 削除実行
      Maker maker = makers.get(index);
      // The link is deleted first, then the entry at the same index is dropped from both lists.
      // Selection moves to the row that slid into its place, or back one row if the last row was
      // removed. For example, with 3 rows, removing index 2 leaves a count of 2, which is at most
      // 2, so index 1 is selected. Emptying the list gives -1.
      makerStore.deleteLink(maker.f_id, supplierId);
      makerNameList.removeItem(index);
      makers.remove(index);
      if (makerNameList.count() <= index) index--;
      makerNameList.select(index);
      updateButtons();
    }
  }
}
