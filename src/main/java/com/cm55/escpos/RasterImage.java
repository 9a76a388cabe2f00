/*
 * Decodes an image file with ImageIO and packs it row after row into a 1-bit raster ready for GS v
 * 0; the getters expose the byte width, the row count and the packed bytes.
 */
package com.cm55.escpos;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * GS v 0 で印字する白黒のラスタ画像。
 * 一行は横8ドットを1バイト（最上位ビットが左）とし，明るさが半分未満のドットを黒とする。
 */
public class RasterImage {

  /** 一行のバイト数 */
  private final int width;
  /** 行数（ドット） */
  private final int height;
  private final byte[] imageData;

  /** 画像ファイル（PNG，GIF，JPEG，BMP）の内容から */
  public RasterImage(byte[] fileBytes) throws IOException {
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(fileBytes));
    if (image == null) throw new IOException("Unknown image format");
    // Rounds the pixel width up to whole bytes: 100 pixels give (100+7)/8 = 13 bytes, leaving the
    // last 4 bits of each row white.
    this.width = (image.getWidth() + 7) / 8;
    this.height = image.getHeight();
    this.imageData = new byte[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        int argb = image.getRGB(x, y);
        int alpha = (argb >>> 24) & 0xff;
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        // Weighted brightness from 0 to 255; pure red gives 255*299/1000 = 76, which is below 128,
        // so it prints black.
        int luminance = (r * 299 + g * 587 + b * 114) / 1000;
        // 透明は白
        if (alpha >= 128 && luminance < 128) imageData[y * width + x / 8] |= (byte)(0x80 >> (x % 8));
      }
    }
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public byte[] getImageData() {
    return imageData;
  }
}
