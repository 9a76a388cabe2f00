/*
 * Shows one image held as raw bytes in a canvas, with a status line giving byte count and pixel
 * size, and buttons to load, clear and save it. The nested ImagePage dialog wraps an editable
 * panel and maps byte arrays in and out of it. The imageBytes field is the state from which button
 * enabling, saving and the dialog output are all computed. setImageBytes, loadFile and clearImage
 * change that field only after the canvas accepts the new bytes. Files arrive either from the load
 * button's chooser or from a drop on the canvas, and both paths go through loadFile. updateState
 * must run after every change.
 */
package com.cm55.gs.swt.image;

import static com.cm55.ui.SwtUtils.askRetry;
import static com.cm55.ui.SwtUtils.showNotice;

import com.cm55.gs.db.util.ImageType;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Bind;
import com.cm55.ui.FileChooser;
import com.cm55.ui.ImageView;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class ImagePanel extends BasePanel {

  /**
   * Always builds an editable panel. getOutput returns EMPTY_BYTES instead of null when no image
   * is held, so the dialog's result is never null.
   */
  public static class ImagePage extends DialogBase<ImagePanel, byte[]> {

    public ImagePage(Control parent) {
      super(parent, "イメージ", new ImagePanel(true));
    }

    @Override
    protected void setInput(byte[] value) {
      // If the canvas rejects the bytes, setImageBytes returns early and the panel keeps its
      // previous image and enabled state.
      panel.setImageBytes(value);
    }

    @Override
    protected byte[] getOutput() {
      return panel.imageBytes==null?EMPTY_BYTES:panel.imageBytes;
    }
  }

  /** ロガー */
  private static final Logger log = LogFactory2.getLogger(ImagePanel.class);

  /**
   * Limit in kilobytes: loadFile passes MAX_BYTES * 1000 = 300000 as the byte limit, and the
   * notice label shows the same 300.
   */
  private static final int MAX_BYTES = 300;

  /**
   * Fixed at construction. When false, only a save button is built, and updateState leaves
   * loadButton and clearButton alone.
   */
  private boolean editable;

  /** 現在の画像のバイト配列 */
  private byte[] imageBytes;

  /** イメージキャンバス */
  @FieldMarker
  public ImageView imageCanvas;

  /** ステータス */
  @FieldMarker
  public Label2 statusLabel;

  /** 読込 */
  @FieldMarker
  public Button loadButton;

  /** 保存 */
  @FieldMarker
  public Button saveButton;

  /** クリア */
  @FieldMarker
  public Button clearButton;

  /**
   * コンストラクタ
   */
  public ImagePanel(boolean editable) {
    if (log.isTraceEnabled()) log.trace("ImagePanel "+editable);

    this.editable = editable;

    Item2 controlItem = null;
    // The third UDButton argument names the @MethodAnnotation handler below, for example
    // "loadImage". The first argument names the matching @FieldMarker field.
    if (editable) controlItem = new BorderAttachments.HorizontalAttachments(
        null,
        new NamedLabel(null, "※受入可能な画像ファイルは最大 "+MAX_BYTES+" Kバイトです"),
        new ItemGroup(new Item2[] {
          new UDButton("loadButton", "読込", "loadImage"),
          new UDButton("clearButton", "クリア", "clearImage"),
          new UDButton("saveButton", "保存", "saveImage")
        })
    );
    else {
      controlItem = new AlignedItem.RightAligned(
          new UDButton("saveButton", "保存", "saveImage")
      );
    }


    // Stacks the status label, the canvas and the button row vertically. The names "statusLabel"
    // and "imageCanvas" match the @FieldMarker fields.
    panelItem = new ControllerItem(this,
      new BorderAttachments.VerticalAttachments(
        new NamedLabel("statusLabel", ""), // ステータスラベル
        new Bind("imageCanvas", ImageView.class), // イメージキャンバス
        controlItem
      )
    );

  }

  /**
   * リセット
   */
  @Override
  protected void onReset() {
    // Disabling the panel makes updateState disable every button and remove the drop listener, but
    // imageBytes is kept.
    setEnabled(false);
    updateState();
  }

  /**
   * 画像を設定する
   * @param imageBytes 画像のバイト配列
   */
  public void setImageBytes(byte [] imageBytes) {
    if (log.isTraceEnabled()) log.trace("setImageBytes "+imageBytes);
    // A null array is also handed to the canvas; if the canvas accepts it, the status line simply
    // stays blank.
    if (!imageCanvas.loadImage(imageBytes)) return;

    this.imageBytes = imageBytes;
    // Cleared first so that a null image leaves it empty; a 20480-byte 640x480 image shows "20480
    // バイト   640 × 480".
    statusLabel.setText("");
    if (this.imageBytes!=null) {
      Point size = imageCanvas.getImageSize();
      statusLabel.setText(imageBytes.length+" バイト   "+size.x+" × "+size.y);
    }

    // Any accepted value, null included, enables the panel.
    setEnabled(true);
    updateState();
  }

  /**
   * 画像バイトを返す
   * @return 画像のバイト配列
   */
  public byte [] getImageBytes() {
    return imageBytes;
  }

  /**
   * 画像を持たないようにする
   */
  public void clearBytes() {
    // Unlike clearImage, this asks nothing and drops imageBytes whatever loadImage(null) returns.
    this.imageBytes = null;
    imageCanvas.loadImage(null);
    setEnabled(false);
    updateState();
  }


  /**
   * 有効・無効状態設定する。
   */
  private void updateState() {
    if (log.isTraceEnabled())
      log.trace("changeState enabled:"+isEnabled()+", imageBytes:"+imageBytes);

    if (editable) {
      loadButton.setEnabled(isEnabled());
      // Clear and save need both an image and an enabled panel; load needs only an enabled panel.
      clearButton.setEnabled(imageBytes!=null && isEnabled());
    }

    saveButton.setEnabled(imageBytes!=null && isEnabled());
    // Drops are accepted only while the panel is editable and enabled; otherwise the listener is
    // removed.
    if (editable && isEnabled()) {
      imageCanvas.setDropListener(imageListener);
    } else {
      imageCanvas.setDropListener((ImageView.FileDropListener)null);
    }
  }

  /**
   * Static, so the save chooser of every panel starts in the folder of the last file chosen for
   * saving.
   */
  private static File lastDirectory = null;

  /**
   * 画像を読み込む
   */
  @MethodAnnotation
  public void loadImage(SelectionEvent e) {
    // A cancelled chooser returns null and nothing changes.
    File file = FileChooser.open(getShell(), new String [] {"jpg", "jpeg", "gif", "png"});
    if (file==null) return;
    loadFile(file);
  }

  /** ファイルをロードする */
  private boolean loadFile(File file) {
    // 画像ないわけではない場合、まず確認
    if (imageCanvas.hasImage()) {
      // Declining the replacement returns false, which a drop handler passes back to the canvas as
      // the drop result.
      boolean ok = askRetry(imageCanvas.getControl(), "画像を置換しますか？");
      if (!ok) return false;
    }

    byte [] bytes;
    try {
      // Reads at most 300000 bytes. Both an IOException and a null result end the load with false
      // and keep the current image.
      bytes = com.cm55.util.FileUtil.readBytes(file, MAX_BYTES * 1000);
    } catch (java.io.IOException ex) {
      bytes = null;
    }
    if (bytes==null) {
      return false;
    }

    // The direct enables are then recomputed by updateState, so they stay on only while the panel
    // itself is enabled.
    if (imageCanvas.loadImage(bytes)) {
      imageBytes = bytes;
      clearButton.setEnabled(true);
      saveButton.setEnabled(true);
      updateState();
      return true;
    }
    // A rejected image leaves imageBytes as it was, but the button states are still refreshed.
    updateState();
    return false;
  }

  /**
   * 画像をファイル保存する
   */
  @MethodAnnotation
  public void saveImage(SelectionEvent e) {
    // The save button is also disabled in this state.
    if (imageBytes==null) return;

    // The type is detected from the bytes, not from a file name, and its extension is offered to
    // the chooser.
    ImageType imageType = ImageType.detect(imageBytes);
    if (imageType==null) {
      showNotice(getShell(), "画像タイプが判定できません");
      return;
    }

    File file = FileChooser.chooseFile(getShell(), "保存ファイル名", imageType.extension, lastDirectory, true);
    if (file==null) return;
    // Stored before writing, so the folder is remembered even if the write fails.
    lastDirectory = file.getParentFile();

    try {
      OutputStream os = new FileOutputStream(file);
      // On a write failure the stream is closed, the partial file deleted and the exception
      // rethrown. The outer catch shows it, just as it does for a failure to open the file.
      try {
        os.write(imageBytes);
        os.close();
      } catch (IOException ex) {
        try {os.close();} catch (IOException ex2) {}
        file.delete();
        throw ex;
      }
    } catch (IOException ex) {
      showNotice(
          getShell(),
          "保存できません："+ex.toString()
      );
      return;
    }
  }

  /**
   * イメージをクリアする
   */
  @MethodAnnotation
  public void clearImage(SelectionEvent e) {
    // Confirmation comes first; if the canvas rejects null, the image and buttons stay as they
    // were.
    boolean ok = askRetry(getShell(), "画像を消去しますか？");
    if (!ok) return;
    if(!imageCanvas.loadImage(null)) return;
    imageBytes = null;
    updateState();
  }

  /** イメージキャンバスのリスナー */
  protected final ImageView.FileDropListener imageListener = new ImageView.FileDropListener() {
    /**
     * ファイルを受け取ったときの処理
     */
    public boolean onFileDropped(File file) {
      // The boolean from loadFile tells the canvas whether the drop was taken.
      return loadFile(file);
    }
  };

  /**
   * Zero-length array that ImagePage.getOutput returns when no image is held.
   */
  public static byte [] EMPTY_BYTES = new byte[0];

}
