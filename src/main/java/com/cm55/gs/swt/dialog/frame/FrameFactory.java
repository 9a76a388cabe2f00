/*
 * Keeps at most one frame per factory: getOrCreate builds a frame through createFrame when none is
 * held or the held one is disposed, and registers frameClosing on it so the reference is dropped
 * when the frame closes, letting the next show create a fresh one.
 */
package com.cm55.gs.swt.dialog.frame;

import com.cm55.gs.swt.dialog.ServerWindowBase;
import com.cm55.util.MethodAnnotation;

/**
 * フレームを一つだけ作って持つ。開いていなければ{@link #createFrame()}で作り、開いていればそれを前に出す。
 * フレームが閉じると{@link #frameClosing(FrameEvent)}が呼ばれ、持っているフレームを手放す。
 */
public abstract class FrameFactory<F extends ServerWindowBase<?>> {

  protected F frame;

  /** フレームを作る。画面はこれか{@link #create()}を上書きする */
  protected F createFrame() {
    return create();
  }

  protected F create() {
    // Reached only if a subclass overrides neither createFrame nor create.
    throw new UnsupportedOperationException("createFrame or create must be overridden");
  }

  /** 持っているフレーム。無ければnull */
  public F get() {
    return frame;
  }

  /** 持っているフレームを、無ければ作って返す */
  public F getOrCreate() {
    if (frame == null || frame.isDisposed()) {
      frame = createFrame();
      // The listener is found by the method name frameClosing, so renaming that method breaks the
      // release of the held frame.
      frame.addListener(FrameEvent.class, this, "frameClosing");
    }
    return frame;
  }

  /** フレームを開くか前に出す */
  public F show() {
    F f = getOrCreate();
    f.show();
    return f;
  }

  public F showFrame() {
    return show();
  }

  /** フレームが閉じようとしている */
  @MethodAnnotation
  protected void frameClosing(FrameEvent e) {
    frame = null;
  }
}
