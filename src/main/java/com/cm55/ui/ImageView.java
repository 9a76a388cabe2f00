/*
 * Canvas that shows one image, scaled to fit the client area and centred with its aspect ratio
 * kept, or a centred "no image" text when none is loaded. `loadImage` decodes bytes into a new SWT
 * Image, disposes the previous one and redraws. A dispose listener releases the last image
 * together with the canvas. Files dropped onto the canvas go to the `FileDropListener`, which
 * receives the first dropped entry that is an existing non-directory file.
 */
package com.cm55.ui;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

public class ImageView extends BaseControl {

  private static final Logger log = LogFactory2.getLogger(ImageView.class);
  
  protected Canvas canvas;
  protected int style = SWT.NONE;
  /**
   * Pixel size of the last decoded image. It is null before any load, after loading null bytes,
   * and after a failed decode.
   */
  protected Point imageSize;

  @Override
  public Control createControl(Composite parent) {
    canvas = new Canvas(parent, style);
    canvas.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        paintImage(e);
      }
    });
    canvas.addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent e) {
        releaseImage(e);
      }
    });
    initDropTarget();
    return canvas;
  }
  
  public interface FileDropListener {
    boolean onFileDropped(File file);
  }
  
  protected FileDropListener dropListener;

  /**
   * Only when this is false is the image first stretched over the whole client area, before the
   * aspect-correct copy is drawn over it.
   */
  protected boolean drawBackground = true;
  
  public void setDropListener(FileDropListener listener) {
    this.dropListener = listener;
  }
  
  /**
   * This one instance is both registered on the drop target and checked in `dragEnter`.
   */
  protected Transfer fileTransfer = FileTransfer.getInstance();
  
  /**
   * Owned by this view: `setImage` disposes it when it is replaced, and `releaseImage` disposes
   * the last one.
   */
  protected Image image;

  protected void initDropTarget() {
    Transfer[] types = new Transfer[] { fileTransfer };
    DropTarget dropTarget = new DropTarget(canvas, DND.DROP_COPY);
    dropTarget.setTransfer(types);
    dropTarget.addDropListener(new FileDropHandler());
  }

  protected class FileDropHandler extends DropTargetAdapter {

    @Override
    public void dragEnter(DropTargetEvent event) {
      // With no listener set, `dragEnter` returns early and leaves the drag operation untouched.
      if (dropListener == null) return;
      if (fileTransfer.isSupportedType(event.currentDataType)) {
        event.detail = DND.DROP_COPY;
      }
    }

    @Override
    public void drop(DropTargetEvent event) {
      if (log.isTraceEnabled()) log.trace("drop " + event.data);
      // `FileTransfer` delivers the dropped items as an array of path strings.
      String[] filePaths = (String[]) event.data;
      for (String filePath:filePaths) {
        File file = new File(filePath);
        if (file.isDirectory()) {
          continue;
        }
        if (!file.exists()) {
          continue;
        }        
        if (dropListener != null) {
          dropListener.onFileDropped(file);
        }
        // Stops after the first entry that passed both checks, whether or not a listener exists.
        // The listener's boolean result is not used.
        break;
      }
    }

  }

  public boolean loadImage(byte[] bytes) {
    // Cleared first, so that a decode failure below leaves it null.
    imageSize = null;
    if (bytes == null) {
      // Null bytes clear the displayed image and count as success.
      setImage((ImageDescriptor)null);
      return true;
    }
    ByteArrayInputStream in = new ByteArrayInputStream(bytes);
    try {
      // Decoding happens here; malformed data throws and makes the method return false.
      ImageData imageData = new ImageData(in);
      imageSize = new Point(imageData.width, imageData.height);
      return setImage(ImageDescriptor.createFromImageData(imageData));
    } catch (OutOfMemoryError er) {
      // memory shortage
      return false;
    } catch (Exception ex) {
      return false;
    } finally {
      try {
        in.close();
      } catch (Exception ex) {}
    }
  }

  public Point getImageSize() {
    return imageSize;
  }
  
  private boolean setImage(ImageDescriptor imageDesc) {
    // The new image is created before the old one is disposed, so if creation throws, the method
    // returns false and the previous image stays displayed.
    Image newImage = null;
    if (imageDesc != null) {
      try {
        newImage = imageDesc.createImage();
      } catch (Exception ex) {
        return false;
      }
    }
    if (image != null) image.dispose();
    image = newImage;
    // Queues a repaint so `paintImage` shows the change; the canvas must already exist.
    canvas.redraw();
    return true;
  }
  public boolean hasImage() {
    return image != null;
  }
  
  public void paintImage(PaintEvent e) {
    GC gc = e.gc;
    Rectangle clientArea = canvas.getClientArea();
    if (image == null) {
      String text = "画像はありません";
      gc.getFont();
      Point extent = gc.stringExtent(text);
      // Centres the text: half the client width minus half the text width, and the same
      // vertically.
      gc.drawText(text, clientArea.x + clientArea.width / 2 - extent.x / 2,
          clientArea.y + clientArea.height / 2 - extent.y / 2);
    } else {
      Rectangle imageBounds = image.getBounds();
      if (!drawBackground) {
        gc.drawImage(image, imageBounds.x, imageBounds.y, imageBounds.width,
            imageBounds.height, clientArea.x, clientArea.y, clientArea.width,
            clientArea.height);
      }
      int drawWidth, drawHeight;
      // Compares aspect ratios by cross-multiplying instead of dividing. For example, a 400x200
      // image in a 300x300 area gives 200*300 < 300*400, so the width fills: drawWidth 300 and
      // drawHeight 300*200/400 = 150.
      if (imageBounds.height * clientArea.width < clientArea.height
          * imageBounds.width) {
        drawWidth = clientArea.width;
        drawHeight = (drawWidth * imageBounds.height) / imageBounds.width;
      } else {
        drawHeight = clientArea.height;
        drawWidth = (drawHeight * imageBounds.width) / imageBounds.height;
      }
      // Centres the scaled image using the space left over. In the example above, x = (300-300)/2
      // = 0 and y = (300-150)/2 = 75.
      gc.drawImage(image, imageBounds.x, imageBounds.y, imageBounds.width,
          imageBounds.height, (clientArea.width - drawWidth) / 2,
          (clientArea.height - drawHeight) / 2, drawWidth, drawHeight);
    }
  }

  /**
   * Runs from the canvas dispose listener, so the image is freed when the canvas goes away.
   */
  public void releaseImage(DisposeEvent e) {
    if (image != null) {
      image.dispose();
      image = null;
    }
  }
}
