/*
 * Tracks nested task progress while acting as an event bus itself. Each tracker splits its work
 * into totalDivisions steps. createChild links a child whose events reach processChildEvent, which
 * rescales the child's progress into one division, forwards titles and activity, and advances the
 * parent when the child finishes. Listeners added in the constructor turn ProgressEvent and
 * TitleEvent into a MessageEvent that carries the latest joined title and the rounded percent.
 */
package com.cm55.util;

import java.io.Serializable;

/**
 * 進捗を追跡する
 */
public class ProgressTracker extends EventBus2 {
  private static final Logger log = LogFactory2.getLogger(ProgressTracker.class);

  protected final String title;

  protected ProgressTracker parent;

  /**
   * このタスクの下位にある分割の数
   */
  private int totalDivisions;

  /**
   * このタスクの下位で完了した分割の数
   */
  protected int completedDivisions;

  /**
   * 現在の子情報
   */
  private ProgressTracker child;

  /**
   * 完了
   */
  private boolean finished;

  /**
   * 最後に送信したメッセージ
   */
  private String message = "";

  /**
   * 最後に送信したパーセンテージ
   */
  private int percent = 0;

  /**
   * 引数なしで構築するとtotalDivisions=1となる。
   */
  public ProgressTracker() {
    this(null, 1);
  }

  public ProgressTracker(int divisions) {
    this(null, divisions);
    // This check runs after the delegated constructor, which rejects only negatives, so zero
    // divisions is refused here.
    if (divisions <= 0) throw new IllegalArgumentException();
  }

  /**
   * Accepts zero divisions, and createChild treats such a child as already finished.
   */
  private ProgressTracker(String title, int totalDivisions) {
    if (totalDivisions < 0) throw new IllegalArgumentException();
    this.title = title;
    this.totalDivisions = totalDivisions;

    // 自身の進捗イベントを処理してMessageEventとしてリスナに転送
    this.addListener(ProgressEvent.class, new Object() {
      @MethodAnnotation
      public void processEvent(ProgressEvent e) {
        // Rounding before comparing means only whole-percent changes post a MessageEvent; for
        // example, 33.3 followed by 33.4 both round to 33, so the second is dropped.
        int newProgress = Math.round(e.progress);
        if (percent != newProgress) {
          percent = newProgress;
          post(new MessageEvent(ProgressTracker.this, message, percent));
        }
      }
    });

    // 自身のタイトルイベントを処理してMessageEventとしてリスナに転送
    this.addListener(TitleEvent.class, new Object() {
      @MethodAnnotation
      public void processEvent(TitleEvent e) {
        if (e.fullTitle == null) return;
        if (e.fullTitle.equals(message)) return;
        message = e.fullTitle;
        post(new MessageEvent(ProgressTracker.this, message, percent));
      }
    });

  }

  /**
   * Joins this tracker's title with the titles down the chain of current children, skipping nulls.
   * For example, titles A, null and C with sep ">" give "A>C", and the result is null when every
   * title is null.
   */
  public String joinTitles(String sep) {
    String childTitle = null;
    if (child != null) {
      childTitle = child.joinTitles(sep);
    }
    if (title != null && childTitle != null) {
      return title + sep + childTitle;
    }
    if (title != null) return title;
    if (childTitle != null) return childTitle;
    return null;
  }

  public ProgressTracker createChild(String title, int divisions) {
    ProgressTracker child = new ProgressTracker(title, divisions);
    child.parent = this;

    // A finished parent returns a child it does not follow.
    if (finished) return child;
    this.child = child;
    // The parent is registered on the child, so every Event2 the child posts reaches
    // processChildEvent.
    this.child.addChildListener(Event2.class, this, "processChildEvent");

    // A zero-division child has nothing to do, so the parent advances at once and no title event
    // is posted.
    if (this.child.totalDivisions == 0) {
      inc();
      return child;
    }

    if (title != null) {
      // Posted on the child so that it climbs through processChildEvent to each ancestor.
      this.child.post(new TitleEvent(this.child, title));
    }
    return child;
  }

  public UnnamedTracker createUnnamedChild() {
    UnnamedTracker child = new UnnamedTracker();
    child.parent = this;

    if (finished) return child;
    this.child = child;
    this.child.addChildListener(Event2.class, this, "processChildEvent");

    return child;

  }

  public String findTitle() {
    ProgressTracker info = this;
    for (;;) {
      if (info == null) return null;
      if (info.title != null) return info.title;
      info = info.parent;
    }
  }

  /**
   * 一つ進む
   */
  public void inc() {
    if (finished) return;

    // Dropping the child means a late event from it fails processChildEvent's child check.
    if (child != null) {
      child.removeListener(Event2.class, this);
      child = null;
    }

    completedDivisions++;
    // For example, with 4 divisions the second inc posts 50.0, and the fourth calls done instead
    // of posting 100.
    if (completedDivisions >= totalDivisions) {
      done();
    } else {
      post(new ProgressEvent(this, 100.0f * completedDivisions / totalDivisions));
    }
  }

  /**
   * タスクの活動を報告する。
   */
  public void reportActivity() {
    post(new ActivityEvent(this));
  }

  /**
   * 完了通知
   */
  public void done() {
    // Guarded so that DoneEvent is posted only once.
    if (finished) return;
    finished = true;
    post(new DoneEvent(this));
  }


  public boolean isDone() {
    return finished;
  }


  /**
   * 子情報からのイベントを処理
   */
  @MethodAnnotation
  public void processChildEvent(Event2 e) {
    // すでに終了している場合は何も処理しない
    if (finished) return;
    // 配下の子以外の場合は何も処理しない
    if (e.tracker != child) return;

    if (e instanceof TitleEvent) {
      String title = ((TitleEvent)e).title;
      post(new TitleEvent(this, title));
    }

    else if (e instanceof ProgressEvent) {
      float childProgress = ((ProgressEvent)e).progress;
      // The child's progress fills the share of one division; for example, 1 of 4 done with the
      // child at 50 gives 25 + 12.5 = 37.5.
      post(new ProgressEvent(this, 100.0f * completedDivisions / totalDivisions + childProgress / totalDivisions));
    }

    else if (e instanceof ActivityEvent) {
      post(new ActivityEvent(this));
    }

    else if (e instanceof DoneEvent) {
      // Reposts the nearest title from this tracker upward, then inc counts the finished child as
      // one division.
      String title = findTitle();
      if (title != null) post(new TitleEvent(this, title));
      // このタスクの完了と同期
      inc();
    }
  }

  /**
   * 他の（サーバ側などの）トラッカーから届いたイベントを，このトラッカーのリスナに送る
   */
  public void report(Event2 e) {
    post(e);
  }

  ///////////////////////////////////////////////////////////////////////////

  public static class Event2 implements Serializable {
    /**
     * Transient, so a deserialized event has a null tracker and toString prints "info null".
     */
    private final transient ProgressTracker tracker;
    private Event2(ProgressTracker info) {
      this.tracker = info;
    }


    @Override
    public String toString() {
      if (tracker == null) return "info null";
      return "info[" + tracker.title + "]";
    }
  }

  public static class TitleEvent extends Event2 {
    public final String title;
    public final String fullTitle;
    private TitleEvent(ProgressTracker info, String title) {
      super(info);
      this.title = title;
      // Built when the event is constructed, from the tracker's current chain of children.
      this.fullTitle = info.joinTitles("＞");
    }
    @Override
    public String toString() {
      return super.toString() + ", title:" + title;
    }
  }

  public static class ProgressEvent extends Event2 {
    public final float progress;
    private ProgressEvent(ProgressTracker info, float progress) {
      super(info);
      this.progress = progress;
    }
    @Override
    public String toString() {
      return super.toString() + ", progress:" + progress;
    }
  }

  public static class ActivityEvent extends Event2 {
    private ActivityEvent(ProgressTracker info) {
      super(info);
    }
    @Override
    public String toString() {
      return super.toString() + ", activity";
    }
  }

  public static class DoneEvent extends Event2 {
    private DoneEvent(ProgressTracker info) {
      super(info);
    }
    @Override
    public String toString() {
      return super.toString() + ",  done";
    }
  }

  public static class MessageEvent extends Event2 {
    public final String message;
    public final int percent;
    private MessageEvent(ProgressTracker info, String message, int percent) {
      super(info);
      this.message = message;
      this.percent = percent;
    }
    @Override
    public String toString() {
      return super.toString() + ", " + message + ", " + percent;
    }
  }

  public static class ProgressException extends RuntimeException {

  }

  /**
   * 名前無し
   */
  public static class UnnamedTracker extends ProgressTracker {

    private String extMessage = "";

    private UnnamedTracker() {
      // Untitled with 100 divisions, so each inc is one percent.
      super("", 100);
    }

    @Override
    public String joinTitles(String sep) {
      // The title is empty, so with no child this returns just extMessage.
      return extMessage + super.joinTitles(sep);
    }

    public void set(String extMessage, int percent) {
      // percent is capped at 100, and inc repeats until completedDivisions reaches it. For
      // example, 40 followed by 25 leaves progress at 40 because it never goes back, and 100 ends
      // in done.
      percent = Math.min(100,  percent);

      if (extMessage != null && !this.extMessage.equals(extMessage)) {
        this.extMessage = extMessage;
        this.post(new TitleEvent(this, extMessage));
      }

      while (!isDone() && completedDivisions < percent) inc();
    }
  }



  /**
   * 進捗をstdoutに
   */
  public static class ProgressPrinter {

    /**
     * Starts at 0, so a first progress that rounds to 0 prints nothing.
     */
    private int lastPercent;

    public ProgressPrinter(ProgressTracker info) {
      attach(info, "", "");
    }

    public ProgressPrinter(ProgressTracker info, final String pred, final String succ) {
      attach(info, pred, succ);
    }

    private void attach(ProgressTracker info, final String pred, final String succ) {
      info.addListener(ProgressEvent.class, new Object() {
        @MethodAnnotation
        public void processEvent(ProgressEvent e) {
          int newProgress = Math.round(e.progress);
          if (newProgress == lastPercent) return;
          lastPercent = newProgress;
          System.out.println(pred + lastPercent + succ);
        }
      });
    }
  }


  public static interface ProgressListener {
    void setProgress(int percent);
  }
}
