package com.cm55.ui2;

import java.awt.Dimension;

/**
 * W is the implementing type, so packWindow, centerOnScreen and similar calls return that type for chaining.
 */
public interface Window2<W extends Window2> extends Widget2 {
    
  W packWindow();
  
  W centerOnScreen();
  
  W close();
    
  W setWindowSize(int width, int height);
  
  Dimension getSize();
  
  /**
   * Base class for the window events, which carry the window they refer to. Its constructor is
   * protected, so only subclasses create it.
   */
  static class FrameRef {
    public final Window2 frame;
    protected FrameRef(Window2 frame) {this.frame = frame;}
  }
  
  /**
   * 閉じてよいかの問い合わせ。
   *
   */
  static class CloseRequest extends FrameRef {
    /**
     * Closing goes ahead unless a listener clears this.
     */
    public boolean allowed = true;
    public CloseRequest(Window2 frame) {
      super(frame);
    }
  }
  
  /**
   * 閉じることが認められた。
   *
   */
  static class CloseAccepted extends FrameRef {
    public CloseAccepted(Window2 frame) {
      super(frame);
    }
  }
  
  /**
   * 閉じた。
   *
   */
  static class Closed extends FrameRef {
    public Closed(Window2 frame) {
      super(frame);
    }
  }
  
  static class Disposed extends FrameRef {
    public Disposed(Window2 frame) {
      super(frame);
    }
  }
}
