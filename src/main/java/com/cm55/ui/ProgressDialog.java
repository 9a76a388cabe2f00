/*
 * Runs a Task on a worker thread while this modal dialog shows its progress, then returns the
 * task's result or rethrows its RuntimeException. The task reports through a ProgressTracker,
 * whose Event2 events reach progressEvent. That method runs on the reporting thread, so widget
 * updates go through asyncExec. Cancel is cooperative: the button only raises a flag, and the next
 * event that is not a DoneEvent throws ProgressException into the reporting code. When the worker
 * ends it calls done on the tracker; a DoneEvent then joins the worker and closes the shell, which
 * releases showAndWait.
 */
package com.cm55.ui;

import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;
import com.cm55.util.ProgressTracker.DoneEvent;
import com.cm55.util.ProgressTracker.Event2;
import com.cm55.util.ProgressTracker.ProgressEvent;
import com.cm55.util.ProgressTracker.ProgressException;
import com.cm55.util.ProgressTracker.TitleEvent;
import com.cm55.ui2.DialogShell.ModalType;
import com.cm55.ui2.DialogShell.ShellStyle;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.ProgressBar;

public class ProgressDialog extends DialogBase {
  private static final Logger log = LogFactory2.getLogger(ProgressDialog.class);

  private String message;
  private ProgressTracker progressMonitor;

  @FieldMarker
  public Group group;
  @FieldMarker
  public ProgressBar progressBar;
  @FieldMarker
  public Label2 activityLabel;
  @FieldMarker
  public Label2 percentLabel;

  private Thread worker;

  public ProgressDialog(Control owner, String message) {
    this(owner, message, false);
  }

  public ProgressDialog(Control owner, String message, boolean canCancel) {
    super(owner, "お待ちください", 
        EnumSet.of(ShellStyle.HAS_BORDER, ShellStyle.HAS_TITLE),
        ModalType.APPLICATION_MODAL);

    if (message == null) message = "";
    this.message = message;

    Item2 body = new HorizontalAttachments(
        new NamedLabel("activityLabel", "        "), 
        new IntegerItem("progressBar"),
        new NamedLabel("percentLabel", " 100 %  "));

    if (canCancel) {
      body = new HorizontalAttachments(
          null,
          body,
          new UDButton(null, "中止", "cancel")
      );
    }

    Item2 items =
        new TextItem("group", message, body);
    new Binder().bind(getShell(), this, new SingleItemLayout(items));
    getShell().pack();

    Point size = getShell().getSize();
    // The width is fixed at 600 while the packed height is kept.
    getShell().setSize(600, size.y);

    activityLabel.setAlignment(SWT.CENTER);
    // The bar's maximum matches the counter scale, where 10000 is a full bar.
    progressBar.setMaximum(10000);
    percentLabel.setAlignment(SWT.CENTER);
    percentLabel.setText("0 %");

    progressMonitor = new ProgressTracker();
    // The listener is named by the method name, which must match progressEvent.
    progressMonitor.addListener(Event2.class, this, "progressEvent");
  }

  // このイベントは割合の表示。0..10000の範囲
  // !!!!!!!!!!!!!!!!!!!!!!!!!!
  // 1000の場合は10%という意味。100の場合、1%という意味。
  // !!!!!!!!!!!!!!!!!!!!!!!!!!
  protected volatile int counter;

  protected volatile long startedAt;
  protected volatile long eventCount;

  public interface Task<T> {
    T execute(ProgressTracker monitor);
  }

  private enum ProgressState {
    NONE,
    /** Flaged:Eventが来たときに、NOTIFIEDにして例外投げるヨ */
    FLAGED,
    /** すでにNOTIFIEDした */
    NOTIFIED
  };

  /**
   * Moves from NONE to FLAGED on cancel, and from FLAGED to NOTIFIED when the exception is thrown,
   * so the exception is thrown at most once.
   */
  private volatile ProgressState cancelState = ProgressState.NONE;

  @MethodAnnotation
  public void cancel(SelectionEvent e) {
    if (cancelState != ProgressState.NONE) return;
    cancelState = ProgressState.FLAGED;
    if (log.isTraceEnabled()) log.trace("cancel flaged");
  }

  @MethodAnnotation
  public void progressEvent(Event2 e) {
    if (log.isTraceEnabled()) log.trace("processEvent " + e);
    // A DoneEvent passes through even after cancel, so the dialog still closes.
    if (cancelState == ProgressState.FLAGED && !(e instanceof DoneEvent)) {
      if (log.isTraceEnabled()) log.trace("cancel notifying");
      cancelState = ProgressState.NOTIFIED;
      throw new ProgressException();
    }

    eventCount++;
    if (e instanceof ProgressEvent) {
      // For example, progress 12.345 gives per 1235, the label "12 %" and a bar at 1235 of 10000.
      // An event that rounds to the current counter schedules no UI work.
      int per = Math.round(((ProgressEvent) e).progress * 100f);
      if (per == counter) return;
      counter = per;

      // The runnable reads counter when it runs, so it may show a newer value than the one that
      // scheduled it.
      getShell().getDisplay().asyncExec(new Runnable() {
        @Override
        public void run() {
          percentLabel.setText("" + counter / 100 + " %");
          progressBar.setSelection(counter);
        }
      });
    }

    else if (e instanceof DoneEvent) {
      getShell().getDisplay().asyncExec(new Runnable() {
        @Override
        public void run() {
          try {
            // Joining before close means the worker has stored result or error before showAndWait
            // returns in run2.
            worker.join();
          } catch (java.lang.InterruptedException e) {}
          if (!getShell().isDisposed()) getShell().close();
        }
      });

    }

    else if (e instanceof TitleEvent) {

      String _title = ((TitleEvent) e).fullTitle;

      final String title;
      // A null title is shown as an empty suffix after the message.
      if (_title == null)
        title = "";
      else
        title = _title;

      getShell().getDisplay().asyncExec(new Runnable() {
        @Override
        public void run() {
          group.setText(message + "：：" + title);
        }
      });
    }
  }

  private Object result;
  private RuntimeException error;
  
  /** Runs the task on a worker thread while the dialog shows its progress, and returns its result. */
  public <T> T run(Task<T> task) throws RuntimeException {
    return run2(task);
  }

  @SuppressWarnings("unchecked")
  public <T> T run2(Task runnable) throws RuntimeException {
    // result and error are written on the worker and read on the calling thread after showAndWait;
    // the join in the DoneEvent handler orders the two.
    worker = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          result = runnable.execute(progressMonitor);
        }        
        catch (RuntimeException ex) {
          ex.printStackTrace();
          error = ex;
        } 
        finally {
          progressMonitor.done();
        }
      }
    });
    worker.start();
    super.showAndWait();
    // A task error is rethrown here instead of returned; with no error, the result is cast
    // unchecked to the caller's type.
    if (error != null) throw error;
    return (T)result;
  }
  
}
