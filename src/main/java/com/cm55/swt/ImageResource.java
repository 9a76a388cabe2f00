/*
 * Holds encoded image bytes and decodes them lazily into SWT ImageData and a JFace-created Image.
 * Both are cached after the first call, and getSize triggers the same decoding so its dimensions
 * come from the decoded data.
 */
package com.cm55.swt;

import com.cm55.ui2.Image2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

public class ImageResource implements Image2 {

  private byte[] bytes;
  
  protected ImageResource(byte[] bytes) {
    this.bytes = bytes;    
  }
  
  private ImageData imageData;
  private Image image;
  
  public Image getImage() {
    if (imageData == null) {
      InputStream in = new ByteArrayInputStream(bytes);
      imageData = new ImageData(in);
    }
    if (image == null) {
      ImageDescriptor imageDesc = ImageDescriptor.createFromImageData(imageData);
      return image = imageDesc.createImage();
    }
    return image;
    
  }
  
  public Point getSize() {
    // Called for its side effect of filling imageData; it also creates the Image if none exists
    // yet.
    getImage();
    return new Point(imageData.width, imageData.height);
  }
  
}
