/*
 * Extraction window that reuses the search panel and adds an export button. export sends the ids
 * of the matching goods, paired with extract columns taken from the counting panel's filter list,
 * to a goods export dialog.
 */
package com.cm55.gs.swt.goods.counting.analysis;

import com.cm55.gs.swt.exportsettings.ExportPanel;
import com.cm55.gs.swt.extract.column.ExtractColumn;
import com.cm55.gs.swt.goods.counting.GoodsExtractExporter;
import com.cm55.gs.swt.goods.counting.extract.ExtractSearchDialog;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Item2;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.Pair;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 商品抽出。条件で商品を抽出して一覧し、抽出した商品をエクスポートする。
 */
public class GoodsAnalysis extends ExtractSearchDialog {

  public GoodsAnalysis(Control parent) {
    super(parent, "商品抽出");
  }

  @Override
  protected Item2 buttonsItem() {
    return new BorderAttachments.HorizontalAttachments(null, null, new UDButton(null, "ｴｸｽﾎﾟｰﾄ", "export"));
  }

  /** 抽出した商品を、表示状態の抽出値の列を加えてエクスポートする */
  @MethodAnnotation
  public void export(SelectionEvent e) {
    Long[] ids = panel.getGoodsIds();
    // When no goods match, the user gets a notice and no export dialog opens.
    if (ids.length == 0) {
      SwtUtils.showNotice(getShell(), "抽出された商品がありません");
      return;
    }
    // The columns are derived from the same filter list that produced the ids, so the exported
    // values correspond to the conditions set in the panel.
    ExtractColumn[] columns = ExtractColumn.displayedColumns(panel.getCountingPanel().getFilterList());
    new ExportPanel.ExportDialog<GoodsExtractExporter, Pair<ExtractColumn[], Long[]>>(getShell(),
        new ExportPanel.GoodsExportPanel<GoodsExtractExporter, Pair<ExtractColumn[], Long[]>>())
      .runExport(panel.session, GoodsExtractExporter.class, new Pair<ExtractColumn[], Long[]>(columns, ids));
  }
}
