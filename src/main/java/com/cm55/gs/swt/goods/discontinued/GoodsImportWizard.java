/*
 * Lays out a supplier selector above an import wizard screen and wraps them in a frame that feeds
 * in the model, template source and validator. Setting the template source loads the global list
 * (null supplier). Each supplier change reloads the list for that supplier and passes the supplier
 * to the model and the list to the screen. The wizard's next-screen action is redirected to
 * execute, which validates the screen and then the rows. setDataModel must run before
 * setTemplateIO, because loading touches the data model.
 */
package com.cm55.gs.swt.goods.discontinued;

import com.cm55.gs.db.goods.imp.GoodsUpdateImportModel;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.imp.ImportWizard;
import com.cm55.gs.swt.imp.TemplateListSource;
import com.cm55.gs.swt.imp.Validatable;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.widgets.Control;

public class GoodsImportWizard extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(GoodsImportWizard.class);

  public static class Frame2 extends BasePanel.Frame<GoodsImportWizard, Input> {
    public Frame2(Control parent, String title, HelpPage help) {
      super(parent, title, new GoodsImportWizard(help));
    }

    @Override
    protected void setInput(Input input) {

      // Order matters: setTemplateIO calls loadTemplates, which calls dataModel.setSupplier, so
      // the model has to be in place first or dataModel would still be null.
      panel.setDataModel(input.dataModel);
      panel.setTemplateIO(input.templateIO);
      panel.setProcessor(input.processor);
    }

    @Override
    protected void resetFrame() {
      // The import screen's input is cleared before the base frame resets itself.
      panel.reset();
      super.resetFrame();
    }

    @Override
    protected void saveOnClose() {
      // Templates held by the import screen are saved when the frame closes.
      panel.importScreen.saveTemplates();
    }
  }

  /**
   * Carries the three values that Frame2.setInput passes on to the panel.
   */
  public static class Input {

    private GoodsUpdateImportModel<?> dataModel;

    private TemplateListSource<Supplier> templateIO;

    private Validatable processor;

    public Input(GoodsUpdateImportModel<?> dataModel, TemplateListSource<Supplier> templateIO,
        Validatable processor) {
      this.dataModel = dataModel;
      this.templateIO = templateIO;
      this.processor = processor;
    }
  }

  private SupplierSelectPanel supplierPanel;

  private ImportWizard importScreen;

  private GoodsUpdateImportModel<?> dataModel;

  private TemplateListSource<Supplier> templateIO;

  /**
   * The list most recently loaded by loadTemplates; it is replaced on every supplier change.
   */
  private ImportTemplate.AList templateList;

  private Validatable processor;

  private HelpPage help;

  public GoodsImportWizard(HelpPage help) {
    this.help = help;
    addChild(supplierPanel = new SupplierSelectPanel(true, "仕入先選択"));
    // The anonymous subclass turns the wizard's next-screen step into a call to execute on this
    // panel.
    addChild(importScreen = new ImportWizard(null) {

      @Override
      @MethodAnnotation
      public void nextScreen() {
        execute();
      };
    });
    // The supplier panel and the import screen are stacked vertically; the third attachment is
    // null.
    panelItem = new ControllerItem(this, new BorderAttachments.VerticalAttachments(supplierPanel.getPanelItem(), importScreen.getPanelItem(), null));
  }

  @Override
  protected HelpPage getHelp() {
    return help;
  }

  @Override
  protected void registerEvents() {
    // The listener is bound by method name, so supplierSelection must keep its name and public
    // single-event signature.
    supplierPanel.addListener(SupplierSelectPanel.SupplierChangedEvent.class, this, "supplierSelection");
  }

  public void setDataModel(GoodsUpdateImportModel<?> dataModel) {
    if (log.isTraceEnabled()) {
      log.trace("setDataModel " + dataModel);
    }

    assert dataModel != null;
    importScreen.setDataModel(dataModel);
    this.dataModel = dataModel;
  }

  public void setTemplateIO(TemplateListSource<Supplier> io) {
    if (log.isTraceEnabled()) {
      log.trace("setImportTemplateIO " + io);
    }
    assert io != null;
    this.templateIO = io;
    loadTemplates(null);
  }

  public void setProcessor(Validatable processor) {
    this.processor = processor;
  }

  @MethodAnnotation
  public void supplierSelection(SupplierSelectPanel.SupplierChangedEvent event) {

    // 仕入先が変更された
    loadTemplates(event.supplier);
  }

  private void loadTemplates(Supplier supplier) {

    // A null supplier yields the global list. The same supplier is then set on the model, so the
    // model and the screen follow the current selection.
    templateList = templateIO.getTemplateList(supplier);
    if (log.isTraceEnabled()) {
      log.trace("supplierSelection " + supplier + ", list:" + templateList);
    }

    dataModel.setSupplier(supplier);
    importScreen.setTemplateList(templateList);
  }

  public void execute() {

    // nullなら取り込み準備が中止された
    Boolean importBuffer = importScreen.validate();
    if (importBuffer == null) {
      return;
    }

    // 行のチェック
    if (!processor.isValid()) return;


  }

  public void reset() {
    // Only the import screen's input is cleared; the selected supplier and the loaded template
    // list stay as they are.
    importScreen.clearInput();
  }

}
