/*
 * Groups a maker's barcode panel and supplier panel under two labelled rows and forwards the
 * current maker's f_id to both in setRecord. The view and editor subclasses differ only in which
 * barcode and supplier variants they create and add as children. The editor's buildResult closes
 * both children's results before building its own.
 */
package com.cm55.gs.swt.maker;

import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.TextItem;

/**
 * メーカーの詳細情報
 * 
 * <ul>
 * <li>メーカーJANコード</li>
 * <li>取引仕入先</li>
 * </ul>
 *
 */
public abstract class MakerDetailPanel extends RecordPanel<Maker> {

	protected BarcodePanel barcodePanel;
	protected SupplierPanel supplierPanel;

	protected MakerDetailPanel(boolean editorMode) {
		super(Maker.class, editorMode);
	}

	/**
	 * メーカーを受け入れる。基部クラスでは、バーコードパネル、仕入先パネルにも通達する
	 */
	@Override
	public boolean setRecord(Maker maker) {
		this.record = maker;
		refreshView();
		
		// The children receive only the id, so maker must be non-null here because record.f_id is
		// read.
		this.supplierPanel.setRecordById(record.f_id);
		if (barcodePanel != null) 
			this.barcodePanel.setRecordById(record.f_id);
		refreshView();
		return true;
	}

	@Override
	protected void refreshView() {

	}
	
	/**
	 * 閲覧用
	 */
	public static class MakerDetailView extends MakerDetailPanel {
		public MakerDetailView() {
			super(false);
			
			addChild(barcodePanel = new BarcodePanel.BarcodePanelView());
			addChild(supplierPanel = new SupplierPanel.SupplierPanelView());
			
			// Both children are assigned above, so their getItem results can be embedded in the
			// two labelled rows.
			panelItem = new ControllerItem(this, 
					new ItemGroup(
							new TextItem("ﾒｰｶｰJANｺｰﾄﾞ", barcodePanel.getItem()),
							new TextItem("取引仕入先", supplierPanel.getItem())
						)
					);
		}
	}
	
	/**
	 * 編集用
	 */
	public static class MakerDetailEditor extends MakerDetailPanel {
		public MakerDetailEditor() {
			super(true);
			addChild(barcodePanel = new BarcodePanel.BarcodePanelEditor());
			addChild(supplierPanel = new SupplierPanel.SupplierPanelEditor());
			
			panelItem = new ControllerItem(this,
					new ItemGroup(
							new TextItem("ﾒｰｶｰJANｺｰﾄﾞ", barcodePanel.getItem()),
							new TextItem("取引仕入先", supplierPanel.getItem())
						)
					);
		}	
		
		@Override
		public RecordResult buildResult() {
			// The barcode result is built first, so its store write happens before the supplier
			// result is built.
			barcodePanel.buildResult().close();
			supplierPanel.buildResult().close();
			return super.buildResult();
		}
	}	
	
}
