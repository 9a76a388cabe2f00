/*
 * Shows and edits the stored image of one Goods record through a child ImagePanel. initControls
 * fetches the GoodsImage store from the session and clears the picture. refreshView then looks up
 * the image row by the record's f_id, pushes its bytes (or null) into the panel and remembers them
 * in imageData. The view variant re-runs refreshView on each IdEvent the store fires. The edit
 * variant compares the panel's bytes with imageData in buildResult and saves only when they
 * differ.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsImage;
import com.cm55.gs.db.goods.GoodsImage.GoodsImageStore;
import com.cm55.gs.orm.IdEvent;
import com.cm55.gs.swt.SizedDialog.ValueConsumer;
import com.cm55.gs.swt.goods.select.GoodsRecordPanel;
import com.cm55.gs.swt.image.ImagePanel;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.TextItem;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.widgets.Control;

public abstract class GoodsImagePanel extends RecordPanel<Goods> {
  private static final Logger log = LogFactory2.getLogger(GoodsImagePanel.class);
  
  protected GoodsImageStore imageService;
  
  protected GoodsImagePanel(boolean editorMode) {
    super(Goods.class, editorMode);
    if (log.isTraceEnabled()) log.trace("GoodsImagePanel constructor");
    // The child is created and added before panelItem is built, because the wrapping TextItem
    // needs imagePanel's own panel item.
    this.addChild(imagePanel = new ImagePanel(editorMode));
    panelItem = new ControllerItem(this, new TextItem(null, "", imagePanel.getPanelItem()));
  }
  
  protected ImagePanel imagePanel;
  
  @Override
  protected void initControls() {
    imageService = (GoodsImageStore)session.getStore(GoodsImage.class);
    imagePanel.clearBytes();
  }
  
  /** 現在設定されているイメージ */
  protected byte[] imageData;
  
  /** イメージをGUIに反映する。*/
  @Override
  protected void refreshView() {
    if (log.isTraceEnabled()) log.trace("setupControls "+ record);    
    // With no record the picture is cleared and imageData keeps whatever value it held before.
    if (record == null) { imagePanel.clearBytes(); return; }
    GoodsImage imageRec = imageService.findByGoodsId(record.f_id);
    if (imageRec == null) {
      imageData = null;
    } else {
      imageData = imageRec.goi_image_data;
    }
    imagePanel.setImageBytes(imageData);    
  }

  /**
   * 参照モード
   *
   */
  public static class GoodsImageViewPanel extends GoodsImagePanel {
    
    public GoodsImageViewPanel() {
      super(false);
    }
    
    @Override
    protected void initControls() {
      super.initControls();
      // recordChanged is registered by name, so each IdEvent fired by the image store redraws this
      // panel from the database.
      imageService.addListener(IdEvent.class, this, "recordChanged");
    }
    
    @MethodAnnotation
    public void recordChanged(IdEvent e) {
      // Events can arrive after the window has closed; the disposed check keeps refreshView away
      // from freed widgets.
      if (this.getShell().isDisposed()) return;
      refreshView();
    }
  }
  
  public static class GoodsImageEditPanel extends GoodsImagePanel {
    
    public GoodsImageEditPanel() {
      super(true);
    }
    
    @Override
    public RecordResult buildResult() {
      byte[] newImageBytes = imagePanel.getImageBytes();
      if (log.isTraceEnabled()) log.trace("write "+newImageBytes);
      // This is a reference comparison: the image is written only when the panel holds a different
      // array object than the one loaded in refreshView, so an untouched image is not saved again.
      if (newImageBytes != imageData) {
        imageService.saveImage(record.f_id, newImageBytes);
      }
      return null;
    }
   
  }

  public static class GoodsImageWindow 
  extends GoodsRecordPanel 
    implements ValueConsumer {

    public GoodsImageWindow(Control parentControl) {
      super(parentControl, "商品画像", new GoodsImageViewPanel());
    } 
  }
  
  public static class GoodsImageDialog 
    extends RecordEditDialog<GoodsImageEditPanel>
  {
    public GoodsImageDialog(Control parentControl) {
      super(parentControl, "商品画像", new GoodsImageEditPanel());
    }
  }


}
