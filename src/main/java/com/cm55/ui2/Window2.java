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
   * Base class for option objects that carry the window they refer to. Its constructor is
   * protected, so only subclasses create it.
   */
  static class FrameRef {
    public final Window2 frame;
    protected FrameRef(Window2 frame) {this.frame = frame;}
  }
  
  /**
   * 装飾。
   *
   */
  static class DecoratedOption extends FrameRef {
    /**
     * Decoration is visible unless this is set otherwise.
     */
    public boolean visible = true;
    public DecoratedOption(Window2 frame) {
      super(frame);
    }
  }
  
  /**
   * アンカー。
   *
   */
  static class Anchor extends FrameRef {
    public Anchor(Window2 frame) {
      super(frame);
    }
  }
  
  /**
   * 表示位置
   *
   */
  static class Position extends FrameRef {
    public Position(Window2 frame) {
      super(frame);
    }
  }
  
  static class Sizing extends FrameRef {
    public Sizing(Window2 frame) {
      super(frame);
    }
  }
}
