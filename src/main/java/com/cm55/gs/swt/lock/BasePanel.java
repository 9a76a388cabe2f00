/*
 * Supplies the base for screen panels and the windows that host them. A panel keeps a control
 * description in panelItem, which a window or parent panel turns into controls; bindSession then
 * pushes the session and shell down the tree of child panels, calls onSessionSet, and on the first
 * binding runs the long list of init hooks in a fixed order. The nested PanelFactory family wraps
 * one panel in a SizedDialog: the constructor builds and packs the controls, open binds the
 * session and shows the window, and closing runs the close steps in a set order. Subclasses add OK
 * and cancel buttons, typed input and a result returned from showDialog.
 */
package com.cm55.gs.swt.lock;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.ItemList;
import com.cm55.ui.Item2;
import com.cm55.ui.UDButton;
import com.cm55.ui2.DialogShell.ModalType;
import com.cm55.util.EventBus2;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

/**
 * 画面を構成するパネルの基底。
 * <p>
 * パネルは{@link #panelItem}にコントロールの構成を持ち、ウィンドウ（{@link PanelFactory}等）か親パネルの構成に
 * 組み込まれてコントロールが作られる。コントロールが作られた後、{@link #bindSession(Session, Shell)}で
 * セッションとシェルが与えられると、子パネルにも同じものを与え、{@link #onSessionSet()}に続いて初期化フックを
 * 一度だけ呼ぶ。初期化フックは画面ごとに名前が違うが（init, initialize, initControls, setup ...）
 * どれも同じ時点に呼ばれる。
 * </p>
 * <p>
 * パネルはイベントバスでもあり、画面は{@link #fire(Object)}等で選択等を知らせ、他は addListener 等で受ける。
 * </p>
 */
public abstract class BasePanel extends EventBus2 implements EventAliases {

  private static final Logger log = LogFactory2.getLogger(BasePanel.class);

  /** このパネルのコントロール構成。通常は ControllerItem(this, ...) */
  protected Item2 panelItem;

  /** セッション。バインドされるまではnull */
  public Session session;

  /** 同じセッションを別の名前で使う画面のためのもの。いずれも{@link #session}と同じ */
  protected Session db, database, services, stores, appContext, context, conn;

  /** このパネルが置かれたシェル */
  protected Shell shell;

  /** 子パネル。バインド、クリアが伝えられる */
  protected final List<BasePanel> children = new ArrayList<>();

  /** 初期化フックを呼んだか */
  private boolean initialized;

  /** 操作できるか。{@link #setEnabled(boolean)}で変え、画面は変更フックでコントロールに反映する */
  protected boolean enabled = true;

  /** 変更されたか */
  protected boolean changed;

  protected BasePanel() {
  }

  // ------------------------------------------------------------------------------------------
  // 構成
  // ------------------------------------------------------------------------------------------

  /** コントロール構成を返す。親パネルやウィンドウがこれを組み込む。名前付きコントロールとハンドラはこのパネルのもの */
  public Item2 getPanelItem() {
    // A plain item is wrapped in a ControllerItem for this panel so its names resolve against this
    // panel even when embedded elsewhere; a null item or one already wrapped is returned as is,
    // and each call on a plain item builds a new wrapper.
    return panelItem == null || panelItem instanceof ControllerItem? panelItem : new ControllerItem(this, panelItem);
  }

  public Item2 getItem() {
    return getPanelItem();
  }

  public Item2 getLayoutItem() {
    return getPanelItem();
  }

  public Item2 asItem() {
    return getItem();
  }

  public Item2 toItem() {
    return getItem();
  }

  public Item2 createItem() {
    return getItem();
  }

  /** 子パネルを加える。与えたパネルをそのまま返す */
  public <P extends BasePanel> P addChild(P child) {
    // Null and a child already in the list are ignored, so adding the same panel twice still binds
    // it only once per bind pass.
    if (child != null && !children.contains(child)) children.add(child);
    return child;
  }

  public <P extends BasePanel> P addSubPanel(P child) {
    return addChild(child);
  }

  public <P extends BasePanel> P addPanel(P child) {
    return addChild(child);
  }

  public <P extends BasePanel> P addComponent(P child) {
    return addChild(child);
  }

  public <P extends BasePanel> P registerPanel(P child) {
    return addChild(child);
  }

  public <P extends BasePanel> P addChildPanel(P child) {
    return addChild(child);
  }

  public <P extends BasePanel> P add(P child) {
    return addChild(child);
  }

  public List<BasePanel> getChildren() {
    return children;
  }

  /** 指定されたCompositeにこのパネルのコントロールを作る */
  public Control createControl(Composite parent) {
    // Returns null when there is no item, so callers must cope with a panel that has no controls.
    if (panelItem == null) return null;
    return new Binder().createControl(parent, this, panelItem);
  }

  // ------------------------------------------------------------------------------------------
  // セッション
  // ------------------------------------------------------------------------------------------

  /**
   * セッションとシェルを与える。子パネルに先に与え、初めてのときは初期化フックを呼ぶ。同じセッションを再度与えても
   * 何もしない。
   */
  public void bindSession(Session session, Shell shell) {
    // A null shell keeps the one already held, which lets the one-argument overload rebind with
    // the stored shell.
    if (shell != null) this.shell = shell;
    // Only the same session after initialization returns early; a different session, null
    // included, or a first call goes on through the whole sequence.
    if (this.session == session && initialized) return;
    setSessionFields(session);
    // Children are bound before this panel's onSessionSet and init hooks, so a parent's hooks see
    // initialized children; looping over a copy keeps the loop valid if the list changes
    // meanwhile.
    for (BasePanel child : children.toArray(new BasePanel[0])) child.bindSession(session, this.shell);
    // onSessionSet runs for each new non-null session, while the hooks below run only on the first
    // call, even if that first session is null.
    if (session != null) onSessionSet();
    if (!initialized) {
      // The flag is set before the hooks, so a hook that rebinds the same session returns early
      // instead of running the hooks again.
      initialized = true;
      callInitHooks();
    }
  }

  public void bindSession(Session session) {
    bindSession(session, shell);
  }

  public void bind(Session session, Shell shell) {
    bindSession(session, shell);
  }

  public void attach(Session session, Shell shell) {
    bindSession(session, shell);
  }

  public void setup(Session session, Shell shell) {
    bindSession(session, shell);
  }

  public void setSession(Session session, Shell shell) {
    bindSession(session, shell);
  }

  public void initialize(Session session, Shell shell) {
    bindSession(session, shell);
  }

  public void init(Session session, Shell shell) {
    bindSession(session, shell);
  }

  public void connect(Session session, Shell shell) {
    bindSession(session, shell);
  }

  public void open(Session session, Shell shell) {
    bindSession(session, shell);
  }

  public void initSession(Session session, Shell shell) {
    bindSession(session, shell);
  }

  private void setSessionFields(Session s) {
    // The alias fields are set together here so each names the same session as session.
    session = db = database = services = stores = appContext = context = conn = s;
  }

  public Session getSession() {
    return session;
  }

  public boolean isInitialized() {
    return initialized;
  }

  /** 初期化フック。画面はこのうちどれか一つを上書きする */
  private void callInitHooks() {
    // On the first binding every hook is called in this fixed order, after the children are bound;
    // a subclass that overrides several sees them run in this sequence.
    onReset();
    onInit();
    init();
    initialize();
    initControls();
    initPanel();
    initContents();
    initWidgets();
    setup();
    setupControls();
    bindEvents();
    bindComponents();
    load();
    loadData();
    build();
    createControls();
    fillView();
    initComponents();
    initContent();
    initData();
    initTable();
    initView();
    initGrids();
    initPanels();
    loadSettings();
    onCreate();
    onLoad();
    registerEvents();
    bindListeners();
    subscribeEvents();
    bindServices();
    setupBindings();
    setUp();
    setupColumns();
    setupPanel();
    setupView();
    buildControls();
    setupGrid();
    populate();
  }

  /** セッションが与えられた */
  protected void onSessionSet() {
  }

  protected void onReset() {}
  protected void onInit() {}
  protected void init() {}
  protected void initialize() {}
  protected void initControls() {}
  protected void initPanel() {}
  protected void initContents() {}
  protected void initWidgets() {}
  protected void setup() {}
  protected void setupControls() {}
  protected void bindEvents() {}
  protected void bindComponents() {}
  protected void load() {}
  protected void loadData() {}
  protected void build() {}
  protected void createControls() {}
  protected void fillView() {}
  protected void initComponents() {}
  protected void initContent() {}
  protected void initData() {}
  protected void initTable() {}
  protected void initView() {}
  protected void initGrids() {}
  protected void initPanels() {}
  protected void loadSettings() {}
  protected void onCreate() {}
  protected void onLoad() {}
  protected void registerEvents() {}
  protected void bindListeners() {}
  protected void subscribeEvents() {}
  protected void bindServices() {}
  protected void setupBindings() {}
  protected void setUp() {}
  protected void setupColumns() {}
  protected void setupPanel() {}
  protected void setupView() {}
  protected void buildControls() {}
  protected void setupGrid() {}
  protected void populate() {}

  /** 表示を現在のデータに合わせる */
  protected void refreshView() {}

  /** セッションを外す。子パネルにも伝える */
  public void onSessionClear() {
    // Children are cleared first, then this panel's onDispose runs while its session fields are
    // still set, and only after that are they nulled.
    for (BasePanel child : children.toArray(new BasePanel[0])) child.onSessionClear();
    onDispose();
    setSessionFields(null);
  }

  /** ウィンドウが閉じられてセッションが外される時 */
  protected void onDispose() {}

  /** 指定された送り手がこのパネルか、その子パネル（編集画面のタブなど）か、同じウィンドウのパネルか */
  public boolean isSelf(Object sender) {
    if (sender == this) return true;
    // Any panel sharing this panel's non-null shell counts as self, which covers sibling panels in
    // the same window, not only descendants.
    if (sender instanceof BasePanel && shell != null && ((BasePanel) sender).shell == shell) return true;
    // The search recurses through children, so a sender nested several levels down also matches.
    for (BasePanel child : children) if (child.isSelf(sender)) return true;
    return false;
  }

  // ------------------------------------------------------------------------------------------
  // シェル
  // ------------------------------------------------------------------------------------------

  public Shell getShell() {
    return shell;
  }

  public void setShell(Shell shell) {
    this.shell = shell;
  }

  /** パネルが置かれたウィンドウを閉じる */
  protected void close() {
    // Does nothing when no shell was set or the shell is already disposed.
    if (shell != null && !shell.isDisposed()) shell.close();
  }

  public void setFocus() {
  }

  public boolean isEnabled() {
    return enabled;
  }

  /** 操作できるかを変え、変更フックを呼ぶ */
  public void setEnabled(boolean value) {
    enabled = value;
    // All the change hooks run on every call, even when the value did not change.
    updateEnabled();
    onEnabledChanged();
    enabledChanged();
    applyEnabled();
    applyEnabledState();
    updateButtons();
  }

  protected void updateEnabled() {}
  protected void onEnabledChanged() {}
  protected void enabledChanged() {}
  protected void applyEnabled() {}
  protected void applyEnabledState() {}

  /** ボタンの状態を今の状態に合わせる */
  protected void updateButtons() {}

  /** パネルの置かれたシェルが無いか捨てられたか */
  public boolean isDisposed() {
    // A panel that has no shell yet counts as disposed.
    return shell == null || shell.isDisposed();
  }

  /** パネルを捨てる。セッションを外す */
  public void dispose() {
    // Disposing without a session, or a second time, does nothing, because onSessionClear nulls
    // the session.
    if (session != null) onSessionClear();
  }

  // ------------------------------------------------------------------------------------------
  // ヘルプ
  // ------------------------------------------------------------------------------------------

  /** このパネルのヘルプページ。無ければnull。画面はこのうちどれか一つを上書きする */
  protected HelpPage getHelp() { return null; }
  protected HelpPage getHelpPage() { return null; }
  protected HelpPage helpPage() { return null; }
  protected HelpPage createHelp() { return null; }
  protected HelpPage getHelpLink() { return null; }

  /** ヘルプページ。無ければnull */
  public HelpPage getHelpSystem() {
    // The hooks are tried in this order and the first non-null page wins; e.g. if only helpPage is
    // overridden, getHelp and getHelpPage give null and the page from helpPage is used.
    HelpPage page = getHelp();
    if (page == null) page = getHelpPage();
    if (page == null) page = helpPage();
    if (page == null) page = createHelp();
    if (page == null) page = getHelpLink();
    return page;
  }

  /** ヘルプページを開く。無ければfalse */
  public boolean openHelp() {
    HelpPage page = getHelpSystem();
    if (page == null) return false;
    return page.show();
  }

  // ------------------------------------------------------------------------------------------
  // イベント
  // ------------------------------------------------------------------------------------------

  /** 結果をリスナーに渡し、確かめさせる。リスナーは結果にエラー等を書き込む */
  protected void checkResult(Object result) {
    // The result object itself is posted as the event, so listeners record their findings on it.
    post(result);
  }

  /** 変更を知らせる */
  public void notifyChanged(Object event) {
    // changed is set before posting, so listeners already see the panel as changed; nothing in
    // this class resets it.
    changed = true;
    post(event);
  }

  // ------------------------------------------------------------------------------------------
  // ウィンドウ
  // ------------------------------------------------------------------------------------------

  /**
   * パネル一つを置いたウィンドウ。パネルのコントロールを作り、{@link #open(Session)}でセッションを与えて開く。
   * 閉じると{@link #save()}、{@link #cleanup()}を呼び、パネルからセッションを外す。F1でパネルのヘルプを開く。
   */
  public static class PanelFactory<P extends BasePanel> extends SizedDialog implements EventAliases {

    protected P panel;

    /** 開く前にpackするか */
    protected boolean autoPack;

    /** 作った時にpackした大きさ。開く時に変わっていなければ、パネルが内容を入れた後にpackし直す */
    private Point packedSize;

    /** 大きさを変えられるか。シェルの作成後は効かない */
    protected boolean resizable = true;

    /** パネル（とボタン）のコントロール */
    protected Control panelControl;

    public PanelFactory(Control parent, String title, P panel) {
      this(parent, title, panel, ModalType.PRIMARY_MODAL);
    }

    protected PanelFactory(Control parent, String title, P panel, ModalType modal) {
      super(parent, title, modal, true);
      this.panel = panel;
      // Content is built before the first pack, so the packed size covers the panel and its
      // buttons; packedSize keeps that size so openDialog can tell whether it was changed since.
      buildContent();
      pack(getShell());
      packedSize = getShell().getSize();
      // F1 on the shell opens the window's help page, or the panel's when the window has none.
      getShell().addListener(SWT.Help, e -> openHelp());
      // the panel keeps its session through onClose (pages save after super.onClose()) and is let go with the shell
      getShell().addListener(SWT.Dispose, e -> panel.dispose());
    }

    /** 内容を作る */
    protected void buildContent() {
      // FillLayout lets the single combined control take the whole content area.
      content.setLayout(new FillLayout());
      Item2 buttons = buttonsItem();
      Item2 keep = createKeepOption();
      // The keep option and the buttons are combined into one horizontal row, the option first;
      // with no buttons the option alone forms the row.
      if (keep != null) buttons = buttons == null? keep : new BorderAttachments.HorizontalAttachments(keep, null, buttons);
      Item2 item = panel.getPanelItem();
      // The button row is combined vertically with the panel item, the item before the buttons.
      if (buttons != null) item = new BorderAttachments.VerticalAttachments(null, item, buttons);
      // The window is passed to Binder while the panel item comes wrapped for the panel, so the
      // button handler names ok, cancel and help match this window's methods of those names.
      if (item != null) panelControl = new Binder().createControl(content, this, item);
    }

    /** パネルの下に置くボタン。無ければnull */
    protected Item2 buttonsItem() {
      return null;
    }

    /** 下端に置く「表示継続」等のオプション。無ければnull */
    protected Item2 createKeepOption() {
      return null;
    }

    /** ウィンドウのヘルプ。nullならパネルのもの */
    protected HelpPage getHelp() {
      return helpPage();
    }

    protected HelpPage helpPage() {
      return null;
    }

    /** 端末毎の設定を読んで開く */
    public void loadSettings(Session session) {
      open(session);
    }

    public P getPanel() {
      return panel;
    }

    @MethodAnnotation
    public void help(SelectionEvent e) {
      openHelp();
    }

    public boolean openHelp() {
      HelpPage page = getHelp();
      if (page != null) return page.show();
      // A window-level page takes precedence; otherwise the panel's chain of help hooks is tried.
      return panel.openHelp();
    }

    /** セッションを与えて開く。画面は準備を加えて上書きする */
    public void initSession(Session session) {
      // initSession calls prepare(Session), which calls prepareSession, which calls start, which
      // calls open; an override at any link runs before the later links as long as it calls super.
      prepare(session);
    }

    public void prepare(Session session) {
      prepareSession(session);
    }

    public void prepareSession(Session session) {
      start(session);
    }

    public void start(Session session) {
      open(session);
    }

    /** セッションを与えた後、開く前 */
    protected void prepare() {
    }

    /** セッションを与えて開く */
    public void open(Session session) {
      // A disposed shell cannot be shown again, so the call is ignored.
      if (getShell().isDisposed()) return;
      // A visible window is not bound again, so a different session passed here is ignored.
      if (getShell().isVisible()) {
        // 開いているものは前に出して読み直す
        reload();
        activate();
        return;
      }
      // Binding comes before prepare and openDialog, so prepare sees the panel with its session
      // set and, on the first open, its init hooks already run.
      panel.bindSession(session, getShell());
      prepare();
      openDialog();
    }

    /** セッションを与えたパネルを表示して開く。大きさを変えていなければ、内容の大きさにする */
    public void openDialog() {
      // Repacks only when autoPack is set or the size still equals the one from construction; e.g.
      // built at 400x300 and still 400x300, the shell is packed again now that the panel has
      // filled its content, while a changed size is kept.
      if (autoPack || getShell().getSize().equals(packedSize)) pack(getShell());
      applyValue(panel.session);
    }

    /** 内容の大きさにする。ただし画面を越えない。画面の幅に収めた内容は、その幅で折り返した高さにする */
    public static void pack(Shell shell) {
      // First measures the preferred size with no width or height limit.
      Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
      Rectangle area = shell.getDisplay().getClientArea();
      // When too wide, the size is measured again with the width fixed to the screen width less
      // the trim, so wrapping controls report their wrapped height; e.g. a preferred width of 2500
      // on a 1920-wide area is remeasured at 1920 minus the border width.
      if (size.x > area.width) size = shell.computeSize(area.width - shell.computeTrim(0, 0, 0, 0).width, SWT.DEFAULT);
      // Both sides are then clamped to the client area, so content taller than the screen is cut
      // to the screen height.
      shell.setSize(Math.min(size.x, area.width), Math.min(size.y, area.height));
    }

    public void show(Session session) {
      open(session);
    }

    /** {@link SizedDialog.ValueConsumer}として開く */
    public void accept(Session session) {
      open(session);
    }

    public void showWindow(Session session) {
      open(session);
    }

    public void openPanel(Session session) {
      open(session);
    }

    public void openSession(Session session) {
      open(session);
    }

    public void bindSession(Session session) {
      open(session);
    }


    /** 開いているウィンドウをまた開こうとした時、表示を読み直す */
    protected void reload() {
      // Only the panel's view is refreshed; the session is not bound again.
      panel.refreshView();
    }

    /** 閉じてよいか。falseならば閉じない */
    protected boolean verify() { return true; }
    protected boolean checkStatus() { return true; }
    protected boolean checkAllDivided() { return true; }

    @Override
    protected boolean canClose() {
      // Each check runs only while the earlier ones pass, and any false keeps the window open.
      return verify() && checkStatus() && checkAllDivided() && super.canClose();
    }

    /** 閉じる時、コントロールのある間に呼ばれる */
    protected void onOk() {
    }

    /** 閉じる時、{@link #onOk()}の後に呼ばれる */
    protected void ok() {
    }

    /** 閉じる時、パネルの変更を確定する */
    protected void commit() {
    }

    /** 閉じる時、パネルの変更を保存する */
    protected void save() {
    }


    /** タブとして出し入れされた時 */
    protected void tabSwitched() {
    }

    /** 閉じた後の後始末 */
    protected void cleanup() {
    }

    @Override
    protected void onClose() {
      // The steps run in a fixed order: onOk, ok, commit and save, then the base close step, then
      // cleanup.
      onOk();
      ok();
      commit();
      save();
      super.onClose();
      cleanup();
    }

    @MethodAnnotation
    public void close(SelectionEvent e) {
      close();
    }

  }

  /** 開いてすぐ戻る（モードレスの）{@link PanelFactory} */
  public static class BasePanelWindow<P extends BasePanel> extends PanelFactory<P> {
    public BasePanelWindow(Control parent, String title, P panel) {
      // A null modal type is passed to the base dialog before it is switched to modeless.
      super(parent, title, panel, null);
      setModeless(true);
    }
  }

  /** {@link PanelFactory}の別名 */
  public static class PanelWindow<P extends BasePanel> extends PanelFactory<P> {
    public PanelWindow(Control parent, String title, P panel) {
      super(parent, title, panel);
    }
  }

  /** {@link PanelFactory}の別名 */
  public static class SessionDialog<P extends BasePanel> extends PanelFactory<P> {
    public SessionDialog(Control parent, String title, P panel) {
      super(parent, title, panel);
    }
  }

  /**
   * ＯＫ・キャンセルのあるウィンドウ。ＯＫで{@link #apply()}を呼んで閉じる。
   */
  public static class PanelDialog<P extends BasePanel> extends PanelFactory<P> {

    /** ＯＫで閉じたか */
    protected boolean applied;

    public PanelDialog(Control parent, String title, P panel) {
      super(parent, title, panel);
    }

    @Override
    protected Item2 buttonsItem() {
      // The help button is added only when the panel reports a help page.
      return new BorderAttachments.HorizontalAttachments(
        panel.getHelpSystem() == null? null:new UDButton(null, "ヘルプ", "help"),
        null,
        new ItemList(new Item2[] { new UDButton(null, "ＯＫ", "ok"), new UDButton(null, "キャンセル", "cancel") }));
    }

    /** ＯＫで呼ばれる */
    protected void apply() {
    }

    @MethodAnnotation
    public void ok(SelectionEvent e) {
      // apply runs before applied is set, so an exception in apply leaves the window open and
      // applied false.
      apply();
      applied = true;
      close();
    }

    @MethodAnnotation
    public void cancel(SelectionEvent e) {
      close();
    }

    public boolean isApplied() {
      return applied;
    }
  }

  /**
   * 入力を与えて開き、結果を返すダイアログ。{@link #showDialog(Session, Object)}で入力を与えて開き、ＯＫで
   * {@link #getOutput()}がnull以外を返せばそれを結果として閉じる。nullならば開いたまま。キャンセルや閉じた時の
   * 結果はnull。
   */
  public static abstract class InputResultDialog<P extends BasePanel, I, O> extends PanelFactory<P> {

    protected O result;

    public InputResultDialog(Control parent, String title, P panel) {
      super(parent, title, panel);
    }

    @Override
    protected Item2 buttonsItem() {
      return new BorderAttachments.HorizontalAttachments(
        panel.getHelpSystem() == null? null:new UDButton(null, "ヘルプ", "help"),
        null,
        new ItemList(new Item2[] { new UDButton("okButton", "ＯＫ", "ok"), new UDButton("cancelButton", "キャンセル", "cancel") }));
    }

    @FieldMarker
    public Button okButton;

    @FieldMarker
    public Button cancelButton;

    /** 入力をパネルに与える。開く前、セッションを与えた後に呼ばれる */
    protected void setInput(I input) {
    }

    /** パネルから結果を作る。nullならば閉じない */
    protected abstract O getOutput();

    /** セッションと入力を与えて開き、結果を返す */
    public O showDialog(Session session, I input) {
      // result is reset first so a value from an earlier call is not returned; the panel is bound
      // before setInput so the input can use the session, and the bindSession inside open then
      // finds the same session and returns at once.
      result = null;
      panel.bindSession(session, getShell());
      setInput(input);
      open(session);
      // Returns result as it stands when open returns; ok, finish and cancel are the only methods
      // here that set it.
      return result;
    }

    public O showDialog(Session session) {
      return showDialog(session, null);
    }

    public O show(Session session, I input) {
      return showDialog(session, input);
    }

    public O open(Session session, I input) {
      return showDialog(session, input);
    }

    public O execute(Session session, I input) {
      return showDialog(session, input);
    }

    public O execute(Session session) {
      return showDialog(session, null);
    }

    public O run(Session session) {
      return showDialog(session, null);
    }

    public O edit(Session session, I input) {
      return showDialog(session, input);
    }

    public O choose(Session session, I input) {
      return showDialog(session, input);
    }

    public O openDialog(Session session, I input) {
      return showDialog(session, input);
    }

    public O getResult() {
      return result;
    }

    public O select(Session session) {
      return showDialog(session, null);
    }

    public O openForResult(Session session) {
      return showDialog(session, null);
    }

    public O showFor(Session session, I input) {
      return showDialog(session, input);
    }

    public O showWith(Session session, I input) {
      return showDialog(session, input);
    }

    /** 結果を決めて閉じる */
    public void finish(O value) {
      result = value;
      close();
    }

    @MethodAnnotation
    public void ok(SelectionEvent e) {
      O out = getOutput();
      // A null output keeps the window open and leaves result unchanged, e.g. a panel with an
      // invalid entry returns null and the user can correct it.
      if (out == null) return;
      result = out;
      close();
    }

    @MethodAnnotation
    public void cancel(SelectionEvent e) {
      result = null;
      close();
    }

    /** キーボードだけで操作する。Escape で閉じる */
    public void setKeyboardOnly(boolean value) {
      setEscapeCloses(value);
    }

    /** パネルから閉じる。trueならＯＫと同じ */
    public void close(boolean ok) {
      // Neither handler reads its event argument, so null is passed.
      if (ok) ok(null);
      else cancel(null);
    }
  }

  /** 入力と結果が同じ型の{@link InputResultDialog} */
  public static abstract class BaseDialog<P extends BasePanel, V> extends InputResultDialog<P, V, V> {
    public BaseDialog(Control parent, String title, P panel) {
      super(parent, title, panel);
    }
  }

  /** 入力を取る{@link BaseDialog}。入力の与え方は画面ごとに書く */
  public static abstract class DialogBase<P extends BasePanel, V> extends BaseDialog<P, V> {
    public DialogBase(Control parent, String title, P panel) {
      super(parent, title, panel);
    }

    @Override
    protected abstract void setInput(V input);
  }

  /**
   * 入力を与えて開くウィンドウ。結果は返さない。閉じる時に{@link #saveOnClose()}を呼ぶ。
   */
  public static abstract class InputPanel<P extends BasePanel, V> extends PanelFactory<P> {

    protected V input;

    public InputPanel(Control parent, String title, P panel) {
      super(parent, title, panel);
    }

    protected abstract void setInput(V input);

    /** 入力を与えて開く */
    public void open(Session session, V input) {
      // The input is stored before binding so resetFrame can apply it again; binding comes before
      // setInput so the panel has its session.
      this.input = input;
      panel.bindSession(session, getShell());
      setInput(input);
      open(session);
    }

    public void show(Session session, V input) {
      open(session, input);
    }

    /** 閉じる時、パネルの内容を保存する */
    protected void saveOnClose() {
    }

    @Override
    protected void save() {
      // save is routed to saveOnClose, so the save runs at the same point of the close order,
      // after commit and before the base close step.
      saveOnClose();
    }
  }

  /**
   * 入力を与えて開くウィンドウ。{@link #resetFrame()}で同じ入力を与え直して初めからにする。
   */
  public static abstract class Frame<P extends BasePanel, V> extends InputPanel<P, V> {

    public Frame(Control parent, String title, P panel) {
      super(parent, title, panel);
    }

    /** 同じ入力で表示を初めからにする */
    protected void resetFrame() {
      // Applies again the input stored by the last open(Session, V), so it is null before any such
      // open.
      setInput(input);
    }
  }
}
