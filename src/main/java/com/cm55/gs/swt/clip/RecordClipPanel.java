/*
 * Base panel that keeps an ordered list of slots, one per clipped record id, shows it in a table
 * and saves it per terminal. initView loads the clip through TerminalPreference and restores its
 * selection. onClose writes the current selection back into the slots and stores the clip again,
 * so initView must run before any access to the list. Adding, deleting and deduplicating all edit
 * the slot list first and then reset the table's item count, because fillItem reads rows from that
 * list by index. Subclasses supply loadSlot and cacheRecords, and may add an info item, a help
 * page and a single-selection hook.
 */
package com.cm55.gs.swt.clip;

import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.clip.RecordClip;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.widget.table.DataSelectionEvent;
import com.cm55.gs.swt.widget.table.DataTable;
import com.cm55.gs.swt.widget.table.FillItemEvent;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.ArrayConverter;
import com.cm55.util.ETime;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;

/**
 * レコードのクリッピングを行う。<br>
 * 一定の仕様とレイアウトに従う。<br><br>
 * 
 * @param <R> レコードの種別
 * @param <S> スロットの種別
 */
public abstract class RecordClipPanel<R extends Record, S extends RecordClip.Slot> extends BasePanel {

  /**
   * Class passed to TerminalPreference to find this terminal's stored clip.
   */
  protected Class<? extends RecordClip<S>> clipClass;
  
  static private final Logger log  = LogFactory2.getLogger(RecordClipPanel.class);

  private static final String addFailedMessage =
    "作成したばかりのデータはクリップに追加できません。\n"
    + "元の画面を一度閉じてからクリップに追加してください。";
  
  /** レコードのリスト */
  @FieldMarker
  public DataTable recordTable;
  
  /** 重複不可/重複可能の選択 */
  @FieldMarker
  public RowPanel typeRadios;
  
  /** ステータス表示 */
  @FieldMarker
  public Label2 statusLabel;
  
  public RecordClipPanel(Class recordClipClass) {
    this.clipClass = recordClipClass;
    
    Item2 buttonsItem = new ItemGroup(
      new UDButton(null, "全選択", "selectAll"),
      new UDButton(null, "選択削除", "delete"),
      new UDButton(null, "閉じる", "close")
    );
    
    Item2 bottomItem = new HorizontalAttachments(
      new RadioItem("typeRadios", new String[] { "重複不可", "重複可能" }, "typeSelection"),
      new NamedLabel("statusLabel", ""),
      buttonsItem);

    // Called from the constructor, so a subclass override runs before that subclass's own field
    // initializers.
    Item2 infoItem = createInfoItem();
    if (infoItem != null) {
      bottomItem = new HorizontalAttachments(infoItem, bottomItem, null);
    }

    this.panelItem = new ControllerItem(this,
      new VerticalAttachments(null, 
        new Bind("recordTable", DataTable.class),
        new HorizontalAttachments(
          new UDButton(null, "ヘルプ", "help"),
          bottomItem, null)
      ));
  }
  
  @MethodAnnotation
  public void help(SelectionEvent e) {
    HelpPage help=getHelpPage();
    if (help !=null) help.show();
  }
  
  @Override
  protected HelpPage getHelpPage() {
    return null;
  }
    
  protected Item2 createInfoItem() {
    return null;
  }
  
  //////////////////////////////////////////////////////////////////////////////
  //
  //  クリッピングの対象となるスロットリスト
  //
  //////////////////////////////////////////////////////////////////////////////
  
  /** クリップ。閉じる時に保存される */
  private RecordClip<S> clip;
  
  /**
   * Returns the list held inside the clip itself, so every edit made here changes what onClose
   * saves.
   */
  protected ArrayList<S> getSlotList() {
    return clip.slotList;
  }
 
  /** 「重複不可」 */
  private static final int TYPE_DEDUPLICATE = 0;
  
  /** 「重複可能」 */
  private static final int TYPE_APPEND = 1;
  
  /** 表示を初期化する */
  @SuppressWarnings("unchecked")
  @Override
  protected void initView() {
    // Until this runs, clip is null, so no method that reads the slot list may be called first.
    this.clip = (RecordClip<S>) TerminalPreference.getForCurrentTerminal(session, this.clipClass);
    if (log.isTraceEnabled()) log.trace("Loading recordClip " + clip);
    
    // Each time the view is built, the mode starts as 重複不可, whatever was chosen before.
    typeRadios.select(TYPE_DEDUPLICATE);
 
    recordTable.setMultiSelect(true);

    /* 選択イベント */
    recordTable.addListener(DataSelectionEvent.class, this, "selectionChanged");
    /* リストのアイテムを表示するとき */
    recordTable.addListener(FillItemEvent.class, this, "fillItem");

    statusLabel.setAlignment(SWT.RIGHT);
    
    recordTable.setItemCount(getSlotList().size());
    // Restores the selection that the clip stored when it was last closed.
    recordTable.setSelection(clip.getSelectionIndices());
    recordTable.redraw();
    
    updateStatus();
  }
  
  private final void doNothing() {} 
  
  /** 選択 */
  protected void gridSelection(GridEvents.GridSelectionEvent e) {
    updateStatus();
  }
  
  /** ステータスを更新する */
  protected void updateStatus() {
    // With an empty list the label is blank; otherwise it reads, for example, 全 5 件、選択中 2 件 for
    // five slots with two selected.
    if (getSlotList().size() == 0) {
      statusLabel.setText("");
      return;
    }
    statusLabel.setText(
        "全 " + getSlotList().size() + " 件、"
        + "選択中 " + recordTable.getSelectionIndices().length + " 件"
        );
  }
  
  /** 全選択ボタン */
  @MethodAnnotation
  public void selectAll(SelectionEvent e) {
    // Guards the empty list, where the range would run from 0 to -1.
    if (getSlotList().size() == 0) return;
    recordTable.setSelection(0, getSlotList().size() - 1);
    updateStatus();
  }

  /** 選択削除ボタン */
  @MethodAnnotation
  public void delete(SelectionEvent e) {
    int[] indices = recordTable.getSelectionIndices();
    
    if (log.isTraceEnabled()) log.trace("delete... " + indices.length);
    
    // Indices are sorted and removed from the highest down, so each removal leaves the smaller
    // indices in place. For selected rows 3 and 1, row 3 goes first and row 1 still names the same
    // slot.
    Arrays.sort(indices);
    
    for (int i=indices.length-1; i>=0; i--) {
      getSlotList().remove(indices[i]);
    }
    recordTable.setItemCount(getSlotList().size());
    recordTable.deselectAll();
    recordTable.redraw();
    
    updateStatus();
  }
  
  /** 選択が変更された */
  @MethodAnnotation
  protected void selectionChanged() {
    
    if (log.isTraceEnabled()) {
      log.trace("gridSelection ... ");
      for (int index:recordTable.getSelectionIndices()) {
        log.trace("  index:" + index);
      }
    }
    
    // 一つだけ選択されている場合のみ通知する
    int[] indices = recordTable.getSelectionIndices();
    // A multiple or empty selection only refreshes the status.
    if (indices.length == 1) {
      S slot = getSlotList().get(indices[0]);
      onSlotSelected(slot);
    }
    updateStatus();
  }
    
  protected void onSlotSelected(S slot) {
  }
  
  /** 指定されたindexのアイテムを満たす */
  @MethodAnnotation
  protected void fillItem(FillItemEvent e) {
    // Rows are drawn on demand from the slot list by index, so e.index must stay below the list
    // size; that is why each edit resets the item count.
    e.item.setText(
        getSlotList().get(e.index).getDisplayText()
        );
  }

  /** 重複可能/重複不可・変更時 */
  @MethodAnnotation
  public void typeSelection(SelectionEvent e) {
    // 重複可能が選択された場合、なにもしない
    if (typeRadios.getSelectionIndex() != TYPE_DEDUPLICATE) return;
    
    if (log.isTraceEnabled()) log.trace("typeSelection before:" + getSlotList().size());
    
    // 重複チェック
    int prevCount = getSlotList().size();
    Set<Long> idSet = new HashSet<Long>();
    // Walking from the end keeps the last copy of each id. For ids 5, 7, 5 the first 5 is removed,
    // leaving 7, 5.
    for (int i=getSlotList().size()-1; i>=0; i--) {
      S slot = getSlotList().get(i);
      if (idSet.contains(slot.id)) {
        // 重複。削除
        getSlotList().remove(i);
      } else {
        idSet.add(slot.id);
      }
    }
    
    if (log.isTraceEnabled()) log.trace(" ... after " + getSlotList().size());
    
    // 重複無し。何もしない
    if (prevCount == getSlotList().size()) return;

    // 重複があった
    recordTable.setItemCount(getSlotList().size());
    // Indices have shifted, so the old selection is dropped.
    recordTable.deselectAll();
    recordTable.redraw();
    updateStatus();
  }
  
  /** 閉じるボタン */
  @MethodAnnotation
  final public void close(SelectionEvent e) {
    fireEvent(new CloseEvent());
  }
  
  /** パネルが閉じられた場合 */
  static public class CloseEvent {}
  
  protected void onClose() {
    if (log.isTraceEnabled()) log.trace("RecordClipPanel.onClose");
    
    // Selection flags are rebuilt from the table so that the saved clip reflects exactly the rows
    // selected at close.
    clip.clearSelection();
    for (int index:recordTable.getSelectionIndices()) {
      clip.slotList.get(index).selection = true;
    }
    if (log.isTraceEnabled()) log.trace("Saving RecordClip " + clip);
    TerminalPreference.setForCurrentTerminal(session, clip);
  }

  //////////////////////////////////////////////////////////////////////////////
  //
  //  記録を追加する。連続して使用する場合、事前に全てのレコードをキャッシュするようになっている
  //
  //////////////////////////////////////////////////////////////////////////////
  
  public void addRecord(Session session, Long id) {
    addRecords(session, new Long[] {id});
  }
  
  /** レコードを追加する */
  public void addRecords(Session session, Long[] ids) {
    
    // The whole batch is fetched before the per-id loadSlot calls below.
    cacheRecords(session, ids);

    int appendStart;
    // In 重複可能 mode every id becomes a new slot at the end, even if it is already clipped, and all
    // of them are stamped with one time.
    if (typeRadios.getSelectionIndex() != TYPE_DEDUPLICATE) {
      /* 入力順 */
      appendStart = getSlotList().size();
      
      /* 現在時刻 */
      ETime time = new ETime();
      // Set when an id had no record and was skipped. One notice is shown after the loop, not one
      // per id.
      boolean skipped = false;
      for (Long id:ids) {
        S slot = loadSlot(session, id);
        if (slot == null) { skipped = true; continue; };
        slot.time = time;
        getSlotList().add(slot);
      }
      if (skipped) {
        SwtUtils.showNotice(getShell(), addFailedMessage);
      }
    } else {
      /* 同種別は後ろに */
      appendStart = appendRecords(ids);
    }
    recordTable.setItemCount(getSlotList().size());
    recordTable.redraw();
    // appendStart equals the size when nothing was added, and the selection is then left alone;
    // otherwise the new rows from appendStart to the end are selected.
    if (appendStart < getSlotList().size()) {
      recordTable.setSelection(appendStart, getSlotList().size() - 1);
      updateStatus();
    }
    
  }

  /** 追加 */
  private int appendRecords(Long[] ids) {
    // Every slot made in this call shares one timestamp.
    ETime time = new ETime();

    // 追加予定のIDたちのSetとリスト
    Set<Long> appendSet = new HashSet<Long>();
    List<Long> appendList = new ArrayList<Long>();
    // An id repeated in the input keeps only its first position.
    for (Long id:ids) {
      if (appendSet.contains(id)) continue;
      appendSet.add(id);
      appendList.add(id);
    }
    if (log.isTraceEnabled()) log.trace("appendSet " + appendSet.size());

    // 既に存在している場合、削除
    ArrayList<S> slotList = getSlotList();
    // Existing slots with an incoming id are removed, so each id ends up once, at the end. For a
    // list A, B, C and ids B, D, B, the list becomes A, C, B, D and 2 is returned.
    for (int i=slotList.size()-1; i>=0; i--) {
      if (appendSet.contains(slotList.get(i).id)) {
        if (log.isTraceEnabled()) log.trace("removing " + i);
        slotList.remove(i);
      }
    }
    
    // 追加位置
    int appendPosition = slotList.size();
    if (log.isTraceEnabled()) log.trace("appendPosition " + appendPosition);

    // スロット生成
    boolean skipped = false;
    for (Long id:appendList) {
      S slot = loadSlot(session, id);
      if (slot == null) { skipped = true; continue; }
      slot.time = time;
      slotList.add(slot);
    }
    if (skipped) {
      SwtUtils.showNotice(getShell(), addFailedMessage);
    }
    
    // The index of the first new slot, or the list size when no slot could be loaded.
    return appendPosition;
  }
  
  protected abstract S loadSlot(Session session, Long id);
  
  public Long[] getSelectedIds() {
    int[] indices = recordTable.getSelectionIndices();
    // Sorting makes the ids follow list order, whatever order getSelectionIndices reports.
    Arrays.sort(indices);
    Long[] result = new Long[indices.length];
    for (int i = 0; i<indices.length; i++) {
      result[i] = getSlotList().get(indices[i]).id;
    }
    return result;
  }
  
  public Long[] getAllIds() {
    ArrayConverter<RecordClip.Slot, Long> converter = new ArrayConverter<RecordClip.Slot, Long>(Long.class) {
      @Override
      public Long convert(RecordClip.Slot slot) {
        return slot.id;
      }
    };
    // Includes duplicate ids when slots were added in 重複可能 mode, and keeps list order.
    return converter.convertToArray(getSlotList().toArray(new RecordClip.Slot[0]));
  }
  
  
  protected abstract void cacheRecords(Session session, Long[] recordIds);

}
