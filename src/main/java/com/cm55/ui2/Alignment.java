/*
 * Alignment data for a component, packing two codes into one int. The low four bits, masked by
 * HORIZONTAL, hold horizontal placement, and the next four bits, masked by VERTICAL, hold vertical
 * placement. For example, ALIGN_END is 0x30 and BOTTOM_LEFT is 0x21.
 */
package com.cm55.ui2;

public interface Alignment extends Spaced {
  
  /** 0x0fの範囲の整列値 */
  static final int H_ALIGN_NONE = 0;
  static final int H_ALIGN_START = 1;
  static final int H_ALIGN_CENTER = 2;
  static final int H_ALIGN_END = 3;
  
  /** 左右配置のための0x0f */
  static final int HORIZONTAL = 0x0f;
  /** 0xf0の範囲の整列値 */
  static final int ALIGN_NONE = 0;
  static final int ALIGN_START = 1<<4;
  static final int ALIGN_CENTER = 2<<4;
  static final int ALIGN_END = 3<<4;
  
  /** 上下配置のための0xf0 */
  static final int VERTICAL = 0xf0;
  
  
  
  
  /** 中央配置 */
  static final int CENTER = 0x00;
  
  /** 左配置 */
  static final int LEFT = 0x01;
  
  /** 右配置 */
  static final int RIGHT = 0x02;
  
  static final int TOP = 1<<4;
  
  static final int BOTTOM = 2<<4;
  
  
  static final int BOTTOM_LEFT = (2<<4)|0x01;
  
  static final int BOTTOM_RIGHT = (2<<4)|0x02;
  
  static final int TOP_LEFT = (1<<4)|0x01;
  
  static final int TOP_RIGHT = (1<<4)|0x02;
}
