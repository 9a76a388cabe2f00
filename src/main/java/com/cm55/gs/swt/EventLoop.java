/*
 * Runs the SWT dispatch loop for one shell and drives a shared set of second-based countdown
 * timers from it. run stores the display statically, schedules a self-renewing one-second task
 * that ticks every registered IntervalTimer, and installs display filters so mouse moves, clicks
 * and key presses reset them. Timers add themselves to a static list when constructed.
 * IntervalTimer ignores the reset, while NoInputTimer restarts its countdown on any input, which
 * makes it an idle timeout. The loop ends when the shell is disposed, and then the display is
 * disposed.
 */
package com.cm55.gs.swt;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * イベントループ
 */
public class EventLoop {
  
  private final static Log log = LogFactory.getLog(EventLoop.class);
  
  private static EventLoop instance;
  
  /**
   * Meant to be called once; the assert guards this only when assertions are enabled, and
   * otherwise a second call replaces the instance.
   */
  public static EventLoop setInstance(EventLoop newInstance) {
    assert(instance == null);
    instance = newInstance;
    return newInstance;
  }
  
  public static EventLoop getInstance() {return instance;}
  
  /** イベントループ */
  public void run(Shell shell) {
    display = shell.getDisplay();
    
    
    display.timerExec(1000, timerTask);
    display.addFilter(SWT.MouseMove, filterListener);
    display.addFilter(SWT.MouseDown, filterListener);
    display.addFilter(SWT.KeyDown, filterListener);
    
    while (!shell.isDisposed()){      
      try {
        // Errors and runtime exceptions from dispatch go to handleError first and are then
        // rethrown, which leaves the loop without reaching display.dispose.
        if (!display.readAndDispatch()) display.sleep();
      }catch (Error er) {
        handleError(shell, er);
        throw er;
      }catch (RuntimeException ex) {
        handleError(shell, ex);
        throw ex;
      }
    }
    display.dispose();  
  }
  
  protected void handleError(Shell shell, Throwable th) {
    
  }
  
  /**
   * Static so that the timer task can reach it; it is set in run.
   */
  protected static Display display;
  
  int tickCount = 0;
  private Runnable timerTask = new Runnable() {
    public void run() {
      if (display.isDisposed()) return;

      // タイマータスクの実行
      for (IntervalTimer timer: timers) timer.tick();

      // Re-arms itself on each run, giving a one-second tick until the display is disposed.
      display.timerExec(1000, timerTask);
    }
  };
  
  private org.eclipse.swt.widgets.Listener filterListener = new org.eclipse.swt.widgets.Listener() {
    
    @Override
    public void handleEvent(Event event) {
      for (IntervalTimer timer: timers) timer.reset();
    }
  };
  
  private static ArrayList<IntervalTimer> timers = new ArrayList<>();
  
  
  public static class IntervalTimer {
    
    protected int interval;
    protected int remaining;
    protected Runnable runnable;
    
    public IntervalTimer(Runnable runnable) {
      assert(runnable != null);
      this.runnable = runnable;
      EventLoop.timers.add(this);
      if (log.isTraceEnabled()) {
        log.trace("IntervalTimer created");
      }
    }
    
    public void start(int seconds) {
      assert(seconds >= 0);
      if (seconds == 0) {
        stop();
        return;
      }
      this.interval = seconds;
      this.remaining = seconds;
    }
    
    public void stop() {
      this.remaining = 0;
      this.interval = 0;
    }
    
    private void tick() {
      if (interval == 0) return;
      if (remaining == 0) return;
      
      if (log.isTraceEnabled()) {
        log.trace("NoInputTimer decrement "+interval+","+remaining);
      }
      
      // Counts down once per second: start(3) fires on the third tick, and fire then reloads
      // remaining, so the timer repeats.
      if (--remaining > 0) return;
      fire();
    }
    
    protected void fire() {
      remaining = interval;
      runnable.run();
    }
    
    protected void reset() {      
    }
    
  }
  
  public static class NoInputTimer extends IntervalTimer {

    public NoInputTimer(Runnable runnable) {
      super(runnable);
    }
    
    @Override
    protected void fire() {
      // Clearing interval before the reload leaves remaining at 0 as well, so tick skips this
      // timer afterwards and it fires only once until started again.
      interval = 0;
      super.fire();
    }
    
    @Override
    protected void reset() {
      // Does nothing when the countdown is full or stopped (both 0); otherwise any input restores
      // the full interval, e.g. remaining 2 of 5 goes back to 5.
      if (interval == remaining) return;
      if (log.isTraceEnabled()) {
        log.trace("NoInputTimer reset");
      }
      remaining = interval; 
    }

    
  }
}
