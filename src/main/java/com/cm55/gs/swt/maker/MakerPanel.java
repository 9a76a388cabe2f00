/*
 * A top-level maker panel that shows group information and maker details as two named choices and
 * routes a selected Maker into both children. setRecord keeps the Maker, then gives the group
 * panel the maker's mkr_group_id and the detail panel its f_id. The editor subclass builds its
 * children's results in the same order, and MakerPanelDialog wraps a new editor for editing.
 */
package com.cm55.gs.swt.maker;

import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.group.GroupPanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.MultiChoiceDefinition;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Control;

/**
 * メーカーテーブルの編集を行うパネル
 * 
 * 
 */
public abstract class MakerPanel extends RecordPanel<Maker> {

	private static final Log log = LogFactory.getLog(MakerPanel.class);
	
	protected MakerDetailPanel detailPanel;
	protected GroupPanel groupPanel;

	public MakerPanel(boolean editorMode) {
		super(Maker.class, editorMode);
	}
	
	@Override
	public boolean setRecord(Maker maker) {
		// maker must be non-null, since mkr_group_id is read below even when tracing is off.
		if (log.isTraceEnabled()) log.trace("setTarget " + maker + " ... group_id" + maker.mkr_group_id);
		record = maker;
		
		// 自分のViewをリフレッシュする
		refreshView();
		
		// 子のセットを行う
		groupPanel.setRecordById(maker.mkr_group_id);
		// The detail panel is keyed by the maker's own id, unlike the group panel above, which
		// gets the group id.
		detailPanel.setRecordById(maker.f_id);
	
		return true;
	}

	@Override
	protected void refreshView() {
		// リフレッシュするものがない
	}

	public static class MakerPanelView extends MakerPanel {
		public MakerPanelView() {
			super(false);
			
			// グループ情報
			addChild(groupPanel = new GroupPanel.GroupPanelView());
			// メーカー情報
			addChild(detailPanel = new MakerDetailPanel.MakerDetailView());
			
			// Each tab name is paired with a child's item. Both children must be assigned before
			// this point because their getItem results are embedded.
			panelItem = new ControllerItem(this, new MultiChoiceDefinition(null, null,
					new MultiChoiceDefinition.NamedItem("グループ情報", groupPanel.getItem()),
					new MultiChoiceDefinition.NamedItem("メーカー情報", detailPanel.getItem())
			));
		}
	}
	
	public static class MakerPanelEditor extends MakerPanel {
		public MakerPanelEditor() {
			super(true);
			// グループ情報
			addChild(groupPanel = new GroupPanel.GroupPanelEditor());
			// メーカー情報
			addChild(detailPanel = new MakerDetailPanel.MakerDetailEditor());
			
			panelItem = new ControllerItem(this, new MultiChoiceDefinition(null, null,
					new MultiChoiceDefinition.NamedItem("グループ情報", groupPanel.getItem()),
					new MultiChoiceDefinition.NamedItem("メーカー情報", detailPanel.getItem())
			));
		}

		@Override
		protected void refreshView() {

		}
		
		@Override
		public RecordResult buildResult() {
			// 固有の処理はない。結果クローズをチェックする
			groupPanel.buildResult().close();
			detailPanel.buildResult().close();
			// The result carries the f_id of the Maker last passed to setRecord, instead of
			// delegating to the base buildResult.
			return new RecordResult(record.f_id);
		}
		
	
	}
	
	public static class MakerPanelDialog extends RecordEditDialog<MakerPanelEditor> {
		public MakerPanelDialog(Control parentControl) {
			super(parentControl, "メーカー編集", new MakerPanelEditor());
		}
	}
}
