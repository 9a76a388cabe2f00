/*
 * Base for panels that show or edit one Record, plus the dialogs that host them. A panel fetches
 * its RecordStore in onSessionSet and listens for IdEvents, so an update or delete made elsewhere
 * redisplays or clears its record. setRecord stores the record, calls recordChanged, then
 * refreshView, and in editor mode asks the lock checker whether an existing record is unlocked.
 * RecordEditDialog opens a transaction, loads the panel, and on OK builds the result, closes it
 * and commits; showAndGetId rolls back in finally. RecordSelectDialog follows the store's
 * selection events, and RecordViewDialog shows a record with a close button.
 */
package com.cm55.gs.swt.lock;

import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.DeletedEvent;
import com.cm55.gs.orm.IdEvent;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Record.RecordState;
import com.cm55.gs.orm.RecordSelectionEvent;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.UpdatedEvent;
import com.cm55.gs.swt.FormBuilder;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MarginItem;
import com.cm55.ui.UDButton;
import com.cm55.ui2.DialogShell.ModalType;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public abstract class RecordPanel<T extends Record> extends BasePanel
{
  private static final Logger logger = LogFactory2.getLogger(RecordPanel.class);

  /** レコードクラス */
  protected Class<T> recordClass;

  /** レコードソース */
  protected RecordStore<T> recordSource;

  /** 編集レコード */
  public T record;

  /** 編集モードか否か */
  protected boolean editorMode;

  /** 編集モードレコードにインターロックを適用するためのもの */
  protected RecordLockChecker recordValidator;

  /** レコードイベントを無視するか否か */
  protected boolean suppressEvents;

  /**
   * コンストラクタ
   */
  protected RecordPanel(Class<T> recordClass, boolean editorMode) {
    this.recordClass = recordClass;
    this.editorMode = editorMode;
  }

  public T getRecord() {
    return record;
  }

  /**
   * Returns this cast to whatever type the caller assigns it to so calls can chain; a wrong target
   * type fails with ClassCastException at the call site.
   */
  @SuppressWarnings("unchecked")
  public <S> S setSuppressEvents(boolean value) {
    suppressEvents = value;
    return (S)this;
  }

  public boolean isSuppressEvents() {
    return suppressEvents;
  }

  /**
   * セッションバインド
   */
  @Override
  public void bindSession(Session session, Shell shell)
  {
    super.bindSession(session, shell);
    // The checker needs the shell, so it is created here rather than in the constructor.
    recordValidator = new RecordLockChecker(shell);
  }

  @Override
  @SuppressWarnings({"unchecked"})
  protected void onSessionSet()
  {
    if (logger.isTraceEnabled()) logger.trace("internalSessionSet");
    // The store for recordClass is looked up and internalRecordEvent subscribed by name;
    // onSessionClear removes this subscription.
    recordSource = (RecordStore<T>) session.getDao(recordClass);
    recordSource.addChildListener(IdEvent.class, this, "internalRecordEvent");
  }

  @Override public void onSessionClear()
  {
    // The listener is removed before the base clear runs.
    recordSource.removeListener(IdEvent.class, this);
    super.onSessionClear();
  }

  /**
   * Filters events in order: suppressed, no record, id not in the event, sent by this panel. Then
   * an update re-sets the same record and a delete sets null.
   */
  @MethodAnnotation
  public void internalRecordEvent(IdEvent event)
  {
    if (suppressEvents)
      return;

    if (logger.isTraceEnabled()) {
      logger.trace("internalRecordEvent " + event + ", this=" + getClass());
    }

    /* 編集対象無ければ何もしない */
    if (record == null) {
      if (logger.isTraceEnabled()) logger.trace("no targetRecord");
      return;
    }

    /* 当該レコードとは関係無いイベントなら何もしない */
    if (!event.ids.contains(record.f_id)) {
      if (logger.isTraceEnabled()) logger.trace("not for targetRecord");
      return;
    }

    /* 自分が出したイベントなら何もしない */
    if (isSelfSender(event.sender)) {
      if (logger.isTraceEnabled()) logger.trace("event by myself");
      return;
    }

    /* 更新されたイベントなら */
    if (event instanceof UpdatedEvent) {
      if (logger.isTraceEnabled())
        logger.trace("UpdatedEvent");
      /* 編集モードでは起こり得ない */
      if (editorMode) {
        System.err.println("error object:" + this);
        assert !editorMode;
      }

      /* 編集対象レコードを設定する */
      setRecord(this.record);
      return;
    }

    /* 削除されたイベントなら */
    if (event instanceof DeletedEvent) {
      if (logger.isTraceEnabled())
        logger.trace("DeletedEvent");
      /* 編集モードでは起こり得ない */
      assert !editorMode;
      /* 編集対象レコードをnullに */
      setRecord(null);
      return;
    }

    // Only UpdatedEvent and DeletedEvent are expected; any other IdEvent fails this assertion.
    assert false;

  }

  protected boolean isSelfSender(Object sender)
  {
    return isSelf(sender);
  }

  /**
   * Looks the id up through getOrCreate and returns setRecord's result, so false means the lock
   * check refused the record.
   */
  public boolean setRecordById(Long id)
  {
    return setRecord(recordSource.getOrCreate(id));
  }

  public boolean setRecordId(Long id)
  {
    return setRecordById(id);
  }

  public boolean setTarget(T rec)
  {
    return setRecord(rec);
  }

  /** 記録が設定された後、表示の前に呼ばれる */
  protected void recordChanged()
  {
  }

  /**
   * Returns true unless editor mode finds the existing record locked; the view is refreshed in
   * every case, null included.
   */
  public boolean setRecord(T rec)
  {
    if (logger.isTraceEnabled())
      logger.trace("setRecord " + rec + ", " + getClass());

    this.record = rec;
    recordChanged();
    if (record == null) {
      refreshView();
      return true;
    }

    boolean result = true;
    // For example, a viewer panel or a new record skips checkUnlocked and always returns true.
    if (editorMode && rec.getState() == RecordState.EXISTING) {
      /* 既存レコードを編集すべく開いた場合には */
      result = recordValidator.checkUnlocked(this, rec);
      refreshView();
    } else
      refreshView();
    /* 新規レコードを編集すべく開いた場合には、そのレコードがロック状態かはチェックせず、表示のみする。 */

    return result;
  }

  /**
   * 編集結果を作成する
   */
  public RecordResult buildResult()
  {
    /* 編集モードの場合には */
    if (editorMode) {
      /* 無印の戻り値を返す */
      return new RecordResult();
    }
    assert false;
    return null;
  }

  /* プログラムから設定された後に元データが変化した場合のリフレッシュ */
  protected abstract void refreshView();

  /**
   * 結果レコードクラス
   */
  public static class RecordResult
  {
    public Long id;

    public RecordResult()
    {
    }

    public RecordResult(Long id)
    {
      this.id = id;
    }

    public void close()
    {
    }
  }

  /**
   * Subclasses must override close; this version fails its assertion.
   */
  public static abstract class ClosingRecordResult extends RecordResult
  {
    @Override
    public void close()
    {
      assert false;
    }
  }

  public static class ExistingRecordResult extends RecordResult
  {
    public ExistingRecordResult(Long id)
    {
      this.id = id;
    }
  }

  /**
   * レコード編集ダイアログ
   */
  public static class RecordEditDialog<P extends RecordPanel> extends SizedDialog
  {
    @FieldMarker
    public Group group;

    protected P editPanel;

    @FieldMarker
    public Button okButton;

    @FieldMarker
    public Button cancelButton;

    private HelpPage helpSystem;

    protected Transaction transaction;

    protected Long resultId;

    public RecordEditDialog(Control parentControl, String title, P editPanel)
    {
      super(parentControl, title, ModalType.PRIMARY_MODAL, true);
      this.editPanel = editPanel;
      Item2 helpItem = null;
      helpSystem = this.editPanel.getHelpSystem();
      if (helpSystem != null)
        helpItem = new UDButton(null, "ヘルプ", "help");

      new FormBuilder().bind(content, this,
        new MarginItem(
          new VerticalAttachments(null, editPanel.getPanelItem(),
            new HorizontalAttachments(helpItem, null,
              new ItemGroup(new Item2[] {
                new UDButton("okButton", "ＯＫ", "ok"),
                new UDButton("cancelButton", "ｷｬﾝｾﾙ", "cancel")})))));

      // pack sizes the shell to the form that was just bound.
      getShell().pack();
    }

    /**
     * The transaction opens before the panel is bound and loaded. If setRecord refuses the record,
     * null is returned without applyValue, and the finally still rolls back. resultId is set only
     * by ok.
     */
    public Long showAndGetId(Session session, Long targetId)
    {

      transaction = session.beginTransaction();
      try {
        editPanel.bindSession(session, getShell());
        if (!editPanel.setRecordById(targetId))
          return null;
        super.applyValue(session);
      } finally {
        // 編集を元に戻す
        transaction.rollback();
      }

      return resultId;
    }

    public Long edit(Session session, Long targetId)
    {
      return showAndGetId(session, targetId);
    }

    @MethodAnnotation
    public void help(SelectionEvent e)
    {
      if (helpSystem != null) {
        helpSystem.show();
      }
    }

    @MethodAnnotation
    public void ok(SelectionEvent e)
    {
      RecordResult result = editPanel.buildResult();
      // A null result keeps the dialog open with nothing committed.
      if (result == null)
        return;
      this.resultId = result.id;

      // close runs before commit, so whatever it does, such as a delete, happens ahead of the
      // commit.
      result.close();

      transaction.commit();

      close();
    }

    @MethodAnnotation
    public void cancel(SelectionEvent e)
    {
      if (!canCancel())
        return;

      close();
    }

    /**
     * Hook that subclasses can override to block Cancel; this one always allows it.
     */
    protected boolean canCancel()
    {
      return true;
    }

    @Override
    protected void onDisposed()
    {
      super.onDisposed();
      // When the dialog is disposed, the panel's session is cleared, which removes its store
      // listener.
      editPanel.onSessionClear();
    }

  }

  /**
   * レコード選択ダイアログ
   */
  public static class RecordSelectDialog<S extends Record> extends SizedDialog
  {
    protected Class<S> targetClass;

    protected RecordStore<S> recordSource;

    @FieldMarker
    public Label nameLabel;

    /*
     * レコード選択に使うパネル
     */
    protected RecordPanel<S> recordPanel;

    protected S currentRecord;

    public RecordSelectDialog(Control parentControl, String title, Class<S> targetClass,
                              RecordPanel<S> recordPanel)
    {
      this(parentControl, title, targetClass, recordPanel, null);
    }

    public RecordSelectDialog(Control parentControl, String title, Class<S> targetClass,
                              RecordPanel<S> recEditPanel, ModalType modalFlag)
    {
      super(parentControl, title, modalFlag, true);
      // Unlike the other dialogs, this one is modeless whatever modal type is passed.
      setModeless(true); // これは結構特殊パターン
      this.targetClass = targetClass;
      this.recordPanel = recEditPanel;

      new Binder().bind(content, this,
        new MarginItem(
          new VerticalAttachments(
            new LabelItem("nameLabel", ""),
            recEditPanel.getPanelItem(),
            null)));

      // サイズ決め打ち
      getShell().setSize(300, 400);
    }

    /**
     * Binds the panel, subscribes to selection and id events by method name, then replays the
     * store's last selection when it is unique, so the dialog opens on the current choice.
     */
    public void accept(Session session)
    {

      recordPanel.bindSession(session, getShell());

      /* レコードソース */
      recordSource = (RecordStore<S>) session.getDao(targetClass);

      /* レコード選択を受け取る */
      recordSource.addChildListener(RecordSelectionEvent.class, this, "recordSelection");

      /* レコードからナマエを変化させるためにイベントを受け取る */
      recordSource.addChildListener(IdEvent.class, this, "recordEvent");

      /* 最後のイベントから処理 */
      RecordSelectionEvent<S> lastEvent = recordSource.getLastEvent();
      if (lastEvent != null && lastEvent.isUnique()) {
        S rec = lastEvent.getRecord();
        recordPanel.setRecord(rec);
        nameLabel.setText(describeRecord(rec));
      }

      applyValue(session);
    }

    /** セッションを与えて開く。パネルを結び付けてから開くよう{@link #accept(Session)}を通す */
    @Override
    public void open(Session session)
    {
      accept(session);
    }

    protected String describeRecord(S rec)
    {
      return rec.toString();
    }

    @MethodAnnotation
    public void recordSelection(RecordSelectionEvent<S> event)
    {
      if (logger.isTraceEnabled()) logger.trace("recordSelection");

      // Selections that are not unique are ignored and leave the shown record as it was.
      if (!event.isUnique())
        return;

      currentRecord = event.getRecord();
      recordPanel.setRecord(currentRecord);
      nameLabel.setText(describeRecord(currentRecord));
    }

    @MethodAnnotation
    public void recordEvent(IdEvent event)
    {
      if (logger.isTraceEnabled()) logger.trace("recordEvent");
      // Store events can arrive after the dialog is disposed; the label is left untouched then.
      if (nameLabel.isDisposed())
        return;

      if (currentRecord == null)
        return;

      if (!event.ids.contains(currentRecord.f_id))
        return;

      // A deleted record blanks the name, and an updated one is described again.
      if (event instanceof DeletedEvent)
        nameLabel.setText("");

      if (event instanceof UpdatedEvent)
        nameLabel.setText(describeRecord(currentRecord));
    }

    @Override protected void onDisposed()
    {
      super.onDisposed();
      recordSource.removeListener(RecordSelectionEvent.class, this);
      recordSource.removeListener(DeletedEvent.class, this);
      recordPanel.onSessionClear();
    }
  }

  /**
   * レコード表示ダイアログ
   */
  public static class RecordViewDialog<T extends Record> extends SizedDialog
  {
    protected RecordPanel<T> panel;

    private HelpPage helpSystem;

    public RecordViewDialog(Control parentControl, String title, RecordPanel<T> panel)
    {
      super(parentControl, title, ModalType.PRIMARY_MODAL, true);
      this.panel = panel;
      helpSystem = panel.getHelpSystem();
      Item2 helpItem = null;
      if (helpSystem != null)
        helpItem = new UDButton(null, "ヘルプ", "help");

      new Binder().bind(content, this,
        new MarginItem(
          new VerticalAttachments(null, panel.getPanelItem(),
            new HorizontalAttachments(helpItem, null,
              new UDButton(null, "閉じる", "close")))));

      // サイズ決め打ち
      getShell().setSize(300, 400);
    }

    @MethodAnnotation
    public void help(SelectionEvent e)
    {
      if (helpSystem != null) {
        helpSystem.show();
      }
    }

    public void close(SelectionEvent e)
    {
      close();
    }

    public void setCloseOnEscape(boolean value)
    {
      setEscapeCloses(value);
    }

    public void show(Session session, T rec)
    {
      showRecord(session, rec);
    }

    /**
     * The panel is bound and loaded before open, so it is filled when the dialog appears.
     */
    public void showRecord(Session session, T rec)
    {
      panel.bindSession(session, getShell());
      panel.setRecord(rec);

      super.open();

    }

    @Override
    protected void onDisposed()
    {
      panel.onSessionClear();
      super.onDisposed();
    }

  }

}
