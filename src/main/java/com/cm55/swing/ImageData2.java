/*
 * Image2 backed by encoded image bytes. The bytes are decoded lazily with ImageIO on the first
 * getBufferedImage call and cached for later calls; a read failure surfaces as an unchecked
 * RuntimeException.
 */
package com.cm55.swing;

import com.cm55.ui2.Image2;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageData2 implements Image2 {

  private byte[] bytes;

  private BufferedImage image;

  public ImageData2(byte[] bytes) {
    this.bytes = bytes;
  }

  public BufferedImage getBufferedImage() {
    if (image == null) {
      ByteArrayInputStream in = new ByteArrayInputStream(bytes);
      try {
        image = ImageIO.read(in);
      } catch (IOException ex) {
        throw new RuntimeException(ex);
      }
    }
    return image;
  }
}
