/*
 * Holds variant-column values that are references; ImageRef wraps an image id that may be null.
 */
package com.cm55.gs.gui.varcol;

import java.io.Serializable;

/**
 * バリアントコラムの値のうち、表示文字列ではなく参照として扱うもの。
 */
public class VarColumnValues {

  /** 商品画像への参照。画像が無ければimageIdはnull */
  public static class ImageRef implements Serializable, Comparable<ImageRef> {
    private static final long serialVersionUID = 1L;
    public final Long imageId;
    public ImageRef(Long imageId) {
      this.imageId = imageId;
    }
    /** 画像の無いものが先、あとはID順 */
    @Override public int compareTo(ImageRef that) {
      // Null ids sort first and two nulls compare equal; for example, null, 7 and 3 sort as null,
      // 3, 7.
      if (imageId == null) return that.imageId == null? 0:-1;
      if (that.imageId == null) return 1;
      return imageId.compareTo(that.imageId);
    }
    @Override public String toString() {
      return imageId == null? "":imageId.toString();
    }
  }
}
