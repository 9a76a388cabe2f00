/*
 * Sets the staple kind of the discontinued goods in a loaded goods list, inside a dialog. The
 * factory passes the list in through setInput, which displays the discontinued count, and builds
 * its output through applyStapleKind. That method asks for confirmation and returns null if the
 * user declines. Otherwise it collects the single registered goods id of every DISCONTINUE row,
 * marks those rows PROCESSED, writes the chosen staple id into each goods once, and returns the
 * same list.
 */
package com.cm55.gs.swt.supplier.excelmaker;

import com.cm55.gs.bl.supplier.xls.GoodsList;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.StapleKind;
import com.cm55.gs.orm.LockException;
import com.cm55.gs.swt.goods.staple.StapleKindSource;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.WaitCursor;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class DiscontinuedPage extends BasePanel {

  private final static Logger log = LogFactory2.getLogger(DiscontinuedPage.class);

  /**
   * Supplies the chosen staple kind; a null choice clears the staple setting.
   */
  private StapleKindSource staplePicker;
  
  @FieldMarker public Label guideLabel;
  
  /**
   * Set by showGoodsList, which must run before applyStapleKind reads it.
   */
  private GoodsList goodsList;

  public static class DiscontinuedPageFactory extends DialogBase<DiscontinuedPage, GoodsList> {
    public DiscontinuedPageFactory(Control control) {
      super(control, "廃番設定", new DiscontinuedPage());
      // The dialog can be resized and starts 500 wide.
      resizable = true;
      setWidth(500);
    }
    
    @Override
    protected void setInput(GoodsList goodsList) {
      panel.showGoodsList(goodsList);
    }
    
    @Override
    protected GoodsList getOutput() {
      return panel.applyStapleKind();
    }
  }
  
  public DiscontinuedPage() {
    
    addChild(staplePicker = new StapleKindSource("廃番商品の定番区分設定"));
    
    panelItem = new ControllerItem(this,
      new BorderAttachments.Vertical(
        staplePicker.getItem(),
        new LabelItem("guideLabel", ""),
        null
      )
    );    
  }
  
  @Override
  protected void initControls() {

  }
  
  
  
  protected void showGoodsList(GoodsList goodsList) {
    this.goodsList = goodsList;

    // Shows the count taken from the list's statistics, not from scanning the rows.
    guideLabel.setText("廃番数は " + goodsList.getStats().discontinueCount + " 件です");
  }
  
  protected GoodsList applyStapleKind() {
    StapleKind stapleKind = staplePicker.getStapleKind();
    StringBuilder message = new StringBuilder();
    message.append(
      "" + goodsList.getStats().discontinueCount + " 件の商品の定番区分を ");
    // The message names the kind, or "（未設定）" when none is chosen, in which case the loop below
    // clears gds_staple_id.
    if (stapleKind == null) {
      message.append("（未設定）");
    } else {
      message.append(stapleKind.stk_name);
    }
    message.append(" に設定します。");
    boolean yes = SwtUtils.askRetry(getShell(), message.toString());
    if (!yes) return null;
    // The wait cursor is removed in the finally block even if loading or writing throws.
    WaitCursor cursor = new WaitCursor(getShell());
    try {
      // The set removes duplicates, so two rows with the same registered goods id cause one write.
      Set<Long> idSet = new HashSet<Long>();
      for (int i = 0; i < goodsList.getRowCount(); i++) {
        GoodsList.Row row = goodsList.getRow(i);
        // Rows that are not DISCONTINUE, have no JAN attribute, or whose JAN is not REGISTERED are
        // skipped and keep their status.
        if (row.getStatus() != GoodsList.RowStatus.DISCONTINUE) continue;
        GoodsList.JanAttribute janAttr = row.getJanAttribute();
        if (janAttr == null) continue;
        if (janAttr.getKind() != GoodsList.JanKind.REGISTERED) continue;
        assert janAttr.ids.length == 1;
        idSet.add(janAttr.ids[0]);    
        // Rows are marked before any goods is written, so a row stays PROCESSED even if its goods
        // fails to write.
        row.setStatus(GoodsList.RowStatus.PROCESSED);
      }    
      for (Long goodsId: idSet) {
        Goods goods = (Goods)session.load(goodsId);
        // The field is reset first, so a null kind leaves it null and a chosen kind stores its
        // f_id.
        goods.gds_staple_id = null;
        if (stapleKind != null) goods.gds_staple_id = stapleKind.f_id;
        try {
          // A LockException on one goods is swallowed and the loop goes on with the remaining ids.
          goods.write(null);
        } catch (LockException e) { 
          // 書込に失敗した商品は無視する
        }        
      }
    } finally {
      cursor.dispose();
    }
    
    // Returns the same list object, now with updated row statuses.
    return goodsList;
  }
  
}
