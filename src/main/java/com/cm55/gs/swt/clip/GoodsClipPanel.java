/*
 * Adapts the generic clip panel to goods: slots are built from the Goods store and shown in five
 * columns. A POT import button feeds the valid rows of a file into the clip. Imported ids go
 * through addRecords like normal clipping, so the current duplicate mode applies to them too.
 */
package com.cm55.gs.swt.clip;

import com.cm55.gs.db.clip.GoodsClip;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.goods.GoodsInfoPanel;
import com.cm55.gs.swt.pot.DataAcceptPanel.DataAcceptDialog;
import com.cm55.gs.swt.pot.PotFileDialog;
import com.cm55.gs.swt.pot.PotTableData;
import com.cm55.gs.swt.pot.file.PotFile;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;

/**
 * 商品クリップパネル。商品クリップの表示、選択、削除が可能。
 */
public class GoodsClipPanel extends RecordClipPanel<Goods, GoodsClip.Slot> {
  
  static private final Logger log = LogFactory2.getLogger(GoodsClipPanel.class);
  
  public GoodsClipPanel() {
    super(GoodsClip.class);
  }
 
  @Override
  protected HelpPage getHelpPage() {
    return new HelpPage("window/system/Clip.html#Goods");
  }
  
  @Override
  protected Item2 createInfoItem() {
    // The info panel is registered, then laid out beside the POT button inside a ControllerItem
    // bound to this panel, which is how the button's name potDataRead reaches the method below.
    GoodsInfoPanel infoButton = new GoodsInfoPanel();
    registerPanel(infoButton);
    return new ControllerItem(this,
        new ItemGroup(
            infoButton.getItem(),
            new UDButton(null, "POT読込", "potDataRead")));
  }
  
  @Override
  protected void onSlotSelected(GoodsClip.Slot slot) {
    Goods.GoodsStore store = session.getStore(Goods.class);
    // Runs only when exactly one row is selected; the store's change listeners are given the
    // slot's id.
    store.fireChanged(null, slot.id);
  }
  
  @Override
  protected void initView() {
    super.initView();
    recordTable
      .addColumn("時刻", 50, 0)
      .addColumn("コード", 50, 2)
      .addColumn("名称", 300, 0)
      .addColumn("メーカー", 100, 0)
      .addColumn("JAN", 100, 2)
      ;   
  }
  
  /**
   * 全てのレコードをキャッシュする
   */
  @Override
  protected void cacheRecords(Session session, Long[] recordIds) {
    Goods.GoodsStore store = session.getStore(Goods.class);
    if (log.isTraceEnabled()) log.trace("cache start " + System.currentTimeMillis());
    // The result is discarded; the call fetches the whole batch in one go before addRecords looks
    // each id up through loadSlot.
    store.selectByIds(null, recordIds);
    if (log.isTraceEnabled()) log.trace("cache end " + System.currentTimeMillis());
  }
  
  @Override
  protected GoodsClip.Slot loadSlot(Session session, Long id) {
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    Goods goods = goodsStore.findById(id);
    // A null return makes addRecords skip this id and show the notice about records that cannot be
    // clipped yet.
    if (goods == null) return null;
    GoodsClip.Slot slot = new GoodsClip.Slot(id);
    slot.code = goods.gds_code;
    slot.name = goods.getFullName();
    slot.maker = goods.getMakerName();
    slot.jan = goods.getJanString();
    return slot;
  }
  
  /**
   * POTデータを読む
   */
  @MethodAnnotation
  public void potDataRead(SelectionEvent e) {
    PotFile file = PotFileDialog.select(getShell(), "クリップ",  "clip.dat");
    // A null file ends the action without a message.
    if (file == null) return;
    
    PotTableData data;
    try {
      PotDataImporter potDataImporter = new PotDataImporter(session);
      // The file's bytes are parsed into rows by the importer; an IOException there shows a notice
      // and leaves the clip unchanged.
      data = (PotTableData) potDataImporter.read(new ByteArrayInputStream(file.bytes));
    } catch (IOException e1) {
      SwtUtils.showNotice(getShell(), "データが読み込めません");
      return;
    }
    // 表示し、受け入れる
    DataAcceptDialog<Object> dialog 
      = new DataAcceptDialog<Object>(getShell(), "特売商品データ", data);
    dialog.getResult(session);
    
  }
  
  private class PotDataImporter extends PotTableData {

    public PotDataImporter(Session session) {
      super(session);
    }

    @Override
    public Object accept() {
      int count = 0;
      List<Long> goodsIds = new ArrayList<Long>();
      for (Row row:rows) {
        // Invalid rows are skipped silently; the rest go to the enclosing panel as one batch, so
        // the current duplicate mode decides where they land.
        if (!row.isValid()) continue;
        goodsIds.add(row.goods.f_id);
        count++;
      }
      GoodsClipPanel.this.addRecords(session, goodsIds.toArray(new Long[0]));
      return null;
    }
  }
 
}
