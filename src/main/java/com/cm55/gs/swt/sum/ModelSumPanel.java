/*
 * Shows a SumTable model as a header, a titled table group, and a graph box beside an export box.
 * A subclass can add items above the table, below it, and to the left of the graph. setModel
 * pushes the model into the header, graph and export panels and then calls reset. reset loads an
 * unloaded model behind a progress dialog, then refills the table and redraws the graph. Header
 * events apply the model to the header again and rerun reset.
 */
package com.cm55.gs.swt.sum;

import com.cm55.ui.Task;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.gs.bl.sales.SumTable;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog.ProgressDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProgressTracker;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

/**
 * モデルのサマリ表示パネルです。
 */
public class ModelSumPanel<T extends SumTable> extends BasePanel {

  /**
   * Window wrapper bound to one fixed model. open attaches the panel to the session and shell,
   * sets the model, then calls applyValue.
   */
  public static class ModelSumWindow extends PanelFactory<ModelSumPanel<SumTable>> {
    private SumTable model;
    public ModelSumWindow(Control parent, SumTable model) {
      super(parent, model.getTitle(), new ModelSumPanel<SumTable>(true));
      this.model = model;
      assert model != null;
    }  
    
    @Override
    public void open(Session session) {
      panel.attach(session, getShell());
      assert model != null;
      panel.setModel(model);
      applyValue(session);
    }
  }

  private static final Logger logger = LogFactory2.getLogger(ModelSumPanel.class);
  
  private HeaderPanel headerPanel;
  
  private SumTablePanel tablePanel;

  private GraphPanel<T> graphPanel;
   
  private SumExportPanel<T> outputPanel;
  
  @FieldMarker public Group tableGroup;
  
  protected T model;

  /**
   * 初期化フラグを持ったコンストラクタ
   * @param build レイアウトを構築する場合true
   */
  public ModelSumPanel(boolean build) {
    // With false, no layout is built and no child panels are created, so setup and setModel cannot
    // work until buildLayout has run.
    if (build) {
      buildLayout(null, null, null);
    }
  }
  
  
  protected ModelSumPanel(Item2 upper, Item2 lower, Item2 additional) {
    buildLayout(upper, lower, additional);
  }

  /**
   * Any of the three extra items may be null. upper goes in the middle slot of a row above the
   * table, lower goes below the table, and additional goes to the left of the graph and export
   * boxes.
   */
  protected void buildLayout(Item2 upper, Item2 lower, Item2 additional) {

    addChild(headerPanel = new HeaderPanel());

    addChild(tablePanel = new SumTablePanel());
    
    addChild(graphPanel = new GraphPanel<T>());

    addChild(outputPanel = new SumExportPanel<T>());
    
    panelItem = new ControllerItem(this,
      new VerticalAttachments(
          headerPanel.getItem(),
          new TextItem("tableGroup", "",
            new VerticalAttachments(
              new HorizontalAttachments(null, upper, null),
              tablePanel.getItem(),
              lower
            )
          ), 
        new HorizontalAttachments(null, additional,
          new HorizontalAttachments(null,
            new TextItem(null, "集計グラフ", graphPanel.getItem()),
            new TextItem(null, "出力", outputPanel.getItem())
          )
        ))
      );
    
  }

  @Override
  protected void setup() {
    headerPanel.addListener(HeaderPanel.HeaderEvent.class, new Object() {
      @MethodAnnotation
      public void processEvent(HeaderPanel.HeaderEvent e) {
        // Header events that arrive before any model is set are ignored.
        if (model == null) return;
        headerPanel.setModel(model);
        reset();
      }
    });
  }
  
  /**
   * ヘッダパネルを取得します。
   */
  public HeaderPanel getHeaderPanel() {
    return headerPanel;
  }
  
  /**
   * モデルを設定します。
   */
  public ModelSumPanel<T> setModel(T model) {
    if (logger.isTraceEnabled()) logger.trace("setModel " + model); 
    assert model != null;
    // モデルを設定する
    this.model = model;
    // ヘッダを設定
    headerPanel.setModel(model);    
    tableGroup.setText(model.getTitle());

    graphPanel.setModel(model);
    outputPanel.setModel(model);
    
    reset();
    return this;
  }
  
  /**
   * Needs a model, so it runs only after setModel or from a header event once a model exists.
   */
  protected void reset() {
    if (logger.isTraceEnabled()) logger.trace("reset " + model);
    // A model that is already loaded skips loading but still refills the table and redraws the
    // graph.
    if (model.isUnloaded()) try {
      new ProgressDialog(getShell(), "集計中", true).run(new Task<T>() {      
        @Override
        public T execute(ProgressTracker info) {
          model.load(info);
          return null;
        }  
      });
    } catch (ProgressTracker.ProgressException k) {
      // When loading ends in a ProgressException, an alert is shown and the model's rows are
      // cleared. The table below is then filled from the emptied model.
      SwtUtils.showAlert((Control) getShell(), "集計は中止されました");
      model.clearRows();
    }

    // 表の内容を設定
    tablePanel.fillTable(model);
    
    // 集計グラフを再描画
    graphPanel.redraw();    
  }
}
