/*
 * Combines file selection, template selection and a data preview into one panel, and allows the
 * next step only after validation passes. ImportWizardView hosts it, copies ImportInput into the
 * setters, closes on NextStep and saves the templates when it closes. The flow is as follows: a
 * ReadState from fileSelectionPanel makes fileSelection show the shared dataModel and offer
 * templateList; a SelectedTemplate sets the chosen template on dataModel; the "次画面へ" button calls
 * nextScreen, which fires NextStep only when validate returns non-null. setDataModel must run
 * before setTemplateList, because setTemplateList calls dataModel.hasData().
 */
package com.cm55.gs.swt.imp;

import com.cm55.gs.db.imp.ImportDataModel;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.db.person.PersonDataModel;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.imp.ReadFilePanel.ReadState;
import com.cm55.gs.swt.imp.TemplateSelectionPanel.SelectedTemplate;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.AlignedItem.RightAligned;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.widgets.Control;

/**
 *　マルチ画面を実現するためのパネル。
 * <p>　パネルとしてはひとつのパネルだが、構造的に別パネルをセットし、
 * それを表示させていく。<br>
 */
public class ImportWizard
extends BasePanel {

  public static class ImportWizardView
  extends InputPanel<ImportWizard, ImportInput> {

    /**
     * Firing NextStep closes this view, which in turn triggers saveOnClose.
     */
    public ImportWizardView(Control parent, String caption, HelpPage helpPage) {
      super(parent, caption, new ImportWizard(helpPage));

      // 次画面へ進む指示でこのビューを閉じる
      panel.addListener(NextStep.class, this, "close");
    }

    @Override
    protected void setInput(ImportInput input) {
      // The data model is set first because setTemplateList dereferences it.
      panel.setDataModel(input.dataModel);
      panel.setTemplateList(input.templateList);
      panel.setProcessor(input.processor);
    }

    @Override
    protected void saveOnClose() {
      // Templates are written before the base close handling runs, and any error is shown as a
      // notice without stopping the close.
      panel.saveTemplates();
      super.saveOnClose();
    }
  }

  /**
   * ログ
   */
  private static final Logger log = LogFactory2.getLogger(ImportWizard.class);

  /**
   * データファイル選択パネル
   */
  private ReadFilePanel fileSelectionPanel;

  /**
   * 取り込み設定テンプレート選択パネル
   */
  private TemplateSelectionPanel templateSelectionPanel;

  /**
   * 取り込みデータ選択パネル
   */
  private ImportDataPanel dataPanel;

  /**
   * 取り込みデータモデル。ファイル選択パネルを経由して外部からセットされる
   */
  private ImportDataModel<?> dataModel;

  /**
   * 取り込みテンプレート表
   */
  private ImportTemplate.AList templateList;

  /**
   * 外部で設定される追加検証機能
   */
  private Validatable processor;

  /**
   * ヘルプページ
   */
  private HelpPage helpPage;

  @Override
  public HelpPage getHelpPage() {
    return helpPage;
  }

  /**
   * コンストラクタ
   */
  public ImportWizard(HelpPage helpPage) {

    this.helpPage = helpPage;

    // パネル構成要素のセットアップ
    addChild(fileSelectionPanel = new ReadFilePanel(PersonDataModel.class));
    addChild(templateSelectionPanel = new TemplateSelectionPanel());
    addChild(dataPanel = new ImportDataPanel());

    // このパネルの構成
    panelItem =
      new ControllerItem(this,
        new VerticalAttachments(
            new ItemGroup(
                new TextItem(null, "読込ファイル選択",fileSelectionPanel.asItem()),
                new TextItem(null, "読込設定選択", templateSelectionPanel.asItem())
                ),
            new TextItem(null,"読込データ", dataPanel.asItem()),
            new TextItem(null,"",
                new RightAligned(new UDButton(null,"次画面へ", "nextScreen"))
                )
           )
     );
  }

  /**
   * イベントに応答
   */
  @Override
  protected void bindEvents() {
    // 読込データファイルが選択された
    // fileSelectionPanelからの場合
    fileSelectionPanel.addListener(ReadState.class, this, "fileSelection");
    // 取り込み設定が選択された
    // templateSelectionPanelからの場合
    templateSelectionPanel.addListener(SelectedTemplate.class, this, "templateSelection");
  }

  /**
   * ファイル選択パネルでファイルが選択された
   * @param event ファイル選択イベント
   */
  @MethodAnnotation
  public void fileSelection(ReadState event) {
    // ファイルが選択された場合、dataModelがデータを持っているはずだ。
    dataPanel.setDataModel(event.hasDataSet ? dataModel : null);
    // Templates are offered only after a file has produced data; otherwise the list is cleared so
    // no stale selection stays visible.
    if (event.hasDataSet) templateSelectionPanel.setTemplateList(templateList);
    else templateSelectionPanel.setTemplateList((ImportTemplate.AList)null);
  }

  /**
   * TemplateSelectionPanelから外部からテンプレート選択イベントが到着した。
   * <p>選択されたテンプレートをデータモデルの選択テンプレートとして設定する
   */
  @MethodAnnotation
  public void templateSelection(SelectedTemplate event) {
    if (log.isTraceEnabled()) log.trace("templateSelection");
    // The template is stored directly on the shared model, which the data panel displays and
    // validate checks with hasTemplate.
    dataModel.setTemplate(event.template);
  }

  /**
   * データモデルを設定する
   * <p>このデータモデル自体は外部にあるものが代入される
   * @param dataModel
   */
  public void setDataModel(ImportDataModel<?> dataModel) {
    // The same model instance is given to the file panel so that reading a file fills it, and
    // fileSelection can then pass it to dataPanel.
    this.dataModel = dataModel;
    this.fileSelectionPanel.setDataModel(dataModel);
  }

  /**
   * 取り込み設定リストを設定する
   */
  public void setTemplateList(ImportTemplate.AList templateList) {
    // 取り込み設定一式が外部から設定される
    this.templateList = templateList;
    // データがすでに読み込まれている場合
    if (dataModel.hasData()) {
      // templateSelectionPanel に設定する
      templateSelectionPanel.setTemplateList(templateList);
    }
  }

  /**
   * 読み込んだデータと取り込み設定の表示をクリアする。
   */
  public void clearInput() {
    // Only the display is reset; the model, template list and processor fields keep their values.
    dataPanel.setDataModel(null);
    templateSelectionPanel.setTemplateList((ImportTemplate.AList)null);
  }

  /**
   * 外部で提供される追加検証機能を設定する。
   */
  public void setProcessor(Validatable processor) {
    this.processor = processor;
  }

  /**
   * NextStep is an empty marker event, and listeners are matched on its class alone.
   */
  private static class NextStep {}

  /**
   * 次画面へボタンがクリックされた。
   */
  @MethodAnnotation
  public void nextScreen() {
    // データチェックを実行する
    if (validate() == null) return;

    // 次画面へ
    fire(new NextStep());
  }

  /**
   * Returns Boolean.TRUE when every check passes and null otherwise, never FALSE, so callers test
   * for null. The checks run in this order: data present, template present, model errors, warnings
   * the user must confirm, then the optional processor. Only the first three show their own
   * notice.
   */
  public Boolean validate() {
    // データが存在するはず
    if(!dataModel.hasData()) {
      SwtUtils.showNotice(getShell(), "読込データが指定されていません");
      return null;
    }

    // テンプレートが存在するはずだ
    if (!dataModel.hasTemplate()) {
      SwtUtils.showNotice(getShell(), "読込設定がありません");
      return null;
    }

    // 基本的な検証を行う
    String error = dataModel.checkError();
    if (error != null) {
      SwtUtils.showNotice(getShell(), error);
      return null;
    }

    // 警告があれば続行してよいか確認する
    String notify = dataModel.checkWarning();
    // A warning blocks the next step only if the user declines the confirmation.
    if (notify != null) {
      boolean ok = SwtUtils.askRetry(getShell(),notify + "\nよろしいですか？");
      if (!ok) return null;
    }
    // A null processor means no extra check is made.
    if (processor != null) {
      if (!processor.isValid()) return null;
    }
    return Boolean.TRUE;
  }

  /**
   * テンプレートを保存する
   */
  public void saveTemplates() {
      if (log.isTraceEnabled()) log.trace("saveTemplateList");
      if (templateList != null) {
          // A non-null result from describe is shown to the user as an error notice; a null result
          // shows nothing.
          String error = templateList.describe();
          if (error != null)  {
            SwtUtils.showNotice(getShell(), error);
          }
      }
  }

  /**
   * import機能で受け取る入力変数(ダイアログ呼び出しの引数に相当する）
   */
  public static class ImportInput {
    /**
     * The three values are held only until ImportWizardView.setInput copies them into the wizard.
     */
    private ImportDataModel<?> dataModel;
    private ImportTemplate.AList templateList;
    private Validatable processor;
    public ImportInput(
        ImportDataModel<?> dataModel,
        ImportTemplate.AList templateList,
        Validatable processor) {
      this.dataModel= dataModel;
      this.templateList = templateList;
      this.processor = processor;
    }
  }
}
