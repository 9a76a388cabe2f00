/*
 * Base window that hosts a clip panel and ties its lifetime to the panel: the panel's close button
 * closes the shell, and the frame's closing event lets the panel save its clip. Subclasses
 * implement loadRecords, usually by calling requireSelectedIds and turning those ids into records.
 * getRecordIds and getRecordIdSet build on that result.
 */
package com.cm55.gs.swt.clip;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.ServerWindowBase;
import com.cm55.gs.swt.dialog.frame.FrameEvent;
import com.cm55.ui.SwtUtils;
import com.cm55.util.ArrayConverter;
import com.cm55.util.MethodAnnotation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.graphics.Image;

/**
 * 
 * @param <R> 取得するレコード
 * @param <T> クリッピングするもの
 */
public abstract class RecordClipFrame<R extends Record, T extends RecordClipPanel> extends ServerWindowBase<T> {
  
  public RecordClipFrame(String title, Image iconImage, T panel) {
    super(title, panel, false, iconImage);
    // The listeners are given as method names, so renaming panelClose or frameClosing breaks them.
    panel.addListener(RecordClipPanel.CloseEvent.class, this, "panelClose");
    addListener(FrameEvent.class, this, "frameClosing");
  }

  /** panel側から通知がある */
  @MethodAnnotation
  protected void panelClose(RecordClipPanel.CloseEvent e) {
    shell.close();
  }
  
  /** 閉じようとしている */
  @MethodAnnotation
  protected void frameClosing() {
    panel.onClose();
  }
  
  /** 
   * 単一のレコードを追加する。
   */
  public void addRecord(Session session, Long id) {
    addRecords(session, new Long[] {id});
  }
  
  /** 
   * 複数のレコードを追加する。
   */
  public void addRecords(Session session, Long[] ids) {
    getPanel().addRecords(session, ids);
  }
  
  /**
   * 選択されているクリップのIDを取得する。
   * @return 選択されているIDを返す。クリップが空、または何も選択されていなければnull
   */
  protected Long[] requireSelectedIds() {
    // All clips are checked before the selection, so an empty clip gets its own notice rather than
    // the selection alert.
    Long[] all = getPanel().getAllIds();
    if (all.length == 0) {
      SwtUtils.showNotice(shell, "何もクリップされていません");
      return null;
    }
    
    Long[] selectedIds = getPanel().getSelectedIds();
    if (selectedIds.length == 0) {
      SwtUtils.showAlert(shell, "何も選択されていません\nクリップ取得対象を選択してください");
      return null;
    }
    return selectedIds;
  }
  
  
  /**
   * 選択されているクリップのレコードを取得する。
   * @return 選択されているレコードを返す
   */
  public abstract R[] loadRecords(Session session);
  
  /**
   * 選択されているクリップのレコードのIDを取得する。
   * 
   * @return 選択されているレコードのIDを返す
   */
  public Long[] getRecordIds(Session session) {
    @SuppressWarnings("unchecked")
    ArrayConverter<R, Long> converter = new ArrayConverter<R,Long>(Long.class) {
      @Override
      public Long convert(R rec) {
        return rec.f_id;
      }
    };
    // Ids come from the loaded records rather than the panel's slots, so the result is empty
    // whenever loadRecords returns an empty array.
    return converter.convertToArray(loadRecords(session));
  }

  /**
   * 選択されているクリップのレコードのIDをSetとして取得する
   * @return レコードIDのセット
   */
  public Set<Long> getRecordIdSet(Session session) {
    // Duplicate ids collapse and the order is lost.
    return new HashSet<Long>(Arrays.asList(getRecordIds(session)));
  }
}
