/*
 * Base type for keys; the nested ImageKey wraps a possibly null image id.
 */
package com.cm55.gs.gui.varcol;

public abstract class KeyBase { 
  
  public static class ImageKey extends KeyBase implements Comparable<ImageKey> {
    public final Long imageId;
    public ImageKey(Long imageId) { this.imageId = imageId; }
    @Override public int compareTo(ImageKey that) {
      // Null ids compare as 0, so a null key and a key of 0 sort as equal, while toString gives ""
      // only for null.
      Long thisId = this.imageId == null ? 0L : this.imageId;
      Long thatId = that.imageId == null ? 0L : that.imageId;
      return thisId.compareTo(thatId);
    }
    @Override public String toString() {
      if (imageId == null) return "";
      return imageId + "";
    }
  }
  
}
