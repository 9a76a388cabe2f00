package com.cm55.gs.swt.lock;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.TestDisplay;
import com.cm55.gs.swt.WindowBounds;
import com.cm55.gs.swt.customer.debtnote.DebtNotePrefPage;
import com.cm55.gs.swt.customer.receipt.AllReceivable;
import com.cm55.gs.swt.customer.trade.CustomerTradePanels;
import com.cm55.gs.swt.goods.ledger.LedgerExportPanel;
import com.cm55.gs.swt.sum.AchievePrediction;
import com.cm55.gs.swt.supplier.incoming.GoodsQuickRegister;
import com.cm55.ui.Bind;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.Label2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.ListGroup;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.Notebook;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SizedItem;
import com.cm55.ui.TextItem;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui2.DialogShell;
import com.cm55.util.FieldMarker;

/**
 * Windows lie within the screen and show their controls whole, however their content is measured
 * (needs a display and Firebird).
 */
class WindowSizingFirebirdTest {

  Display display;
  Rectangle screen;
  Shell owner;
  DatabaseCreatorTest.FreshDatabase fresh;
  Session session;

  @BeforeEach
  void setUp() throws Exception {
    AppConfig.dataDir = Files.createTempDirectory("bounds").toFile();
    owner = TestDisplay.owner();
    display = owner.getDisplay();
    // All "on the screen" checks compare against this client area.
    screen = display.getClientArea();
    fresh = new DatabaseCreatorTest.FreshDatabase("sizing");
    session = fresh.database.getSession();
    // A terminal in depot 0 of the fresh database is made current before any window is built.
    Terminal.setCurrent(DatabaseCreatorTest.FreshDatabase.terminal(session, DatabaseCreatorTest.FreshDatabase.depot(session, 0, null), null));
  }

  @AfterEach
  void tearDown() {
    // The shell goes first, then the session, then the database.
    owner.dispose();
    session.close();
    fresh.drop();
  }

  /** A panel of the given items with an amount summary in a 20% pane */
  static class AmountsBeside extends BasePanel {
    final CustomerTradePanels.AmountSummaryPanel amounts = new CustomerTradePanels.AmountSummaryPanel();

    AmountsBeside() {
      addPanel(amounts);
      // The amount sits in the 20% pane. The 60-"M" label in the 80% pane would otherwise squeeze
      // it.
      panelItem = new ControllerItem(this, new WeightedColumnGroup(new Item2[] {
        new TextItem(null, "金額", amounts.getItem()), new LabelItem(null, "M".repeat(60)) }, new int[] { 20, 80 }));
    }
  }

  /** A window of one row with a caption set after the window is laid out */
  public static class CaptionRow extends BasePanel {
    @FieldMarker
    public Label2 caption;

    CaptionRow(Item2 row) {
      panelItem = new ControllerItem(this, row);
    }
  }

  /** A notebook whose page has a grid that fills it */
  public static class GridsPage {
    @FieldMarker
    public Notebook note;
    @FieldMarker
    public GridControl2 lines;
  }

  static void assertWhole(Label2 caption) {
    // The width the control got must be at least its preferred width, or its text is cut.
    assertTrue(caption.getSize().x >= caption.computeSize(SWT.DEFAULT, SWT.DEFAULT).x, caption.getText() + " cut: " + caption.getSize());
  }

  @Test
  void captionsSetAfterTheWindowIsLaidOutShowWhole() {
    // 顧客クリップ, 売掛顧客検索: the caption between items at the left and the right is empty when the window packs;
    // the window grows for the first count and keeps its bounds for the second
    CaptionRow clip = new CaptionRow(new BorderAttachments.HorizontalAttachments(new SizedItem(300, 20, new LabelItem(null, "左")),
        new NamedLabel("caption", ""), new SizedItem(200, 20, new LabelItem(null, "右"))));
    BasePanel.PanelFactory<CaptionRow> clipWindow = new BasePanel.PanelFactory<>(owner, "clip", clip);
    display.asyncExec(() -> {
      Rectangle packed = clipWindow.getShell().getBounds();
      // The first text is wider than the empty caption, so the window must grow to show it.
      clip.caption.setText("全 1 件、選択中 1 件");
      assertWhole(clip.caption);
      Rectangle grown = clipWindow.getShell().getBounds();
      assertTrue(grown.width > packed.width, "grown: " + grown);
      // Same number of characters as before, so the bounds from the first count must hold.
      clip.caption.setText("全 2 件、選択中 2 件");
      assertWhole(clip.caption);
      assertEquals(grown, clipWindow.getShell().getBounds());
      clipWindow.close();
    });
    clipWindow.open(session);

    // a caption at the left of its row in a window with room: the row is laid out again, the window stays as it is
    CaptionRow name = new CaptionRow(new BorderAttachments.VerticalAttachments(new SizedItem(800, 20, new LabelItem(null, "上")),
        new BorderAttachments.HorizontalAttachments(new NamedLabel("caption", ""), null, null), null));
    BasePanel.PanelFactory<CaptionRow> nameWindow = new BasePanel.PanelFactory<>(owner, "name", name) {};
    display.asyncExec(() -> {
      Rectangle bounds = nameWindow.getShell().getBounds();
      for (String customer : new String[] { "2：山田　花子", "3：佐藤　一郎" }) {
        name.caption.setText(customer);
        assertWhole(name.caption);
        assertEquals(bounds, nameWindow.getShell().getBounds());
      }
      nameWindow.close();
    });
    nameWindow.open(session);

    // 売掛状況: the customer buttons beside 取引詳細 leave room in the bottom row for the total
    AllReceivable.StatusTab receivable = new AllReceivable.StatusTab(owner);
    display.asyncExec(() -> {
      // A seven-digit total with separators is longer than the first, and both must show whole.
      for (String total : new String[] { "売掛分総額：2,050", "売掛分総額：1,234,567" }) {
        receivable.getPanel().totalLabel.setText(total);
        assertWhole(receivable.getPanel().totalLabel);
      }
      receivable.close();
    });
    receivable.open(session);
  }

  @Test
  void windowsLieWithinTheScreenAndShowTheirControls() {
    // 請求書設定: an empty text area packs with room for lines of text
    DebtNotePrefPage.DebtNotePrefDialog prefs = new DebtNotePrefPage.DebtNotePrefDialog(owner);
    display.asyncExec(() -> {
      // The Text is the first child of the area's composite.
      Text remarks = (Text)((Composite)prefs.getPanel().remarksArea.getControl()).getChildren()[0];
      GC gc = new GC(remarks);
      double charWidth = gc.getFontMetrics().getAverageCharacterWidth();
      gc.dispose();
      // Checked while the area is empty: it must still hold more than 30 average characters and 3
      // lines.
      assertTrue(remarks.getClientArea().width > charWidth * 30, "30 characters a line: " + remarks.getClientArea());
      assertTrue(remarks.getClientArea().height > remarks.getLineHeight() * 3, "3 lines: " + remarks.getClientArea());
      // The bounds equal their intersection with the client area only if the window lies wholly on
      // the screen.
      assertEquals(prefs.getShell().getBounds(), screen.intersection(prefs.getShell().getBounds()));
      prefs.close();
    });
    prefs.open(session);

    // 商品簡易登録, 顧客編集, 商品編集 …: a よみ field (multi-line) is as tall as the one-line field beside it, so a reading shows whole
    GoodsQuickRegister.GoodsQuickRegisterFactory register = new GoodsQuickRegister.GoodsQuickRegisterFactory(owner);
    display.asyncExec(() -> {
      Control yomi = register.getPanel().yomiText.getControl(), name = register.getPanel().nameText.getControl();
      assertTrue(yomi.getSize().y >= name.getSize().y, "よみ " + yomi.getSize() + " beside 商品名 " + name.getSize());
      register.close();
    });
    register.create(session);

    // 実績・予測: the figure columns are there when the window packs
    AchievePrediction.AchievePredictionFactory trend = new AchievePrediction.AchievePredictionFactory(owner);
    display.asyncExec(() -> {
      Table table = trend.getPanel().sumTable.getTable();
      assertTrue(table.getColumnCount() > 3, "名称, 項目, then figures: " + table.getColumnCount());
      // Columns 0 and 1 are 名称 and 項目, so fitting columns 0 to 2 means the first figure column
      // shows.
      int figure = table.getColumn(0).getWidth() + table.getColumn(1).getWidth() + table.getColumn(2).getWidth();
      assertTrue(table.getClientArea().width >= figure, "a figure shows: " + table.getClientArea());
      assertEquals(trend.getShell().getBounds(), screen.intersection(trend.getShell().getBounds()));
      trend.close();
    });
    trend.open(session);

    // 地域編集, 顧客ラベル編集: a row of items at the left and at the right, nothing between, is as wide as both
    BasePanel row = new BasePanel() {
      {
        panelItem = new BorderAttachments.HorizontalAttachments(new SizedItem(300, 20, new LabelItem(null, "左")), null,
            new SizedItem(200, 20, new LabelItem(null, "右")));
      }
    };
    // The shell is never opened. The forced layout alone places the two items.
    Shell rowShell = new BasePanel.PanelFactory<BasePanel>(owner, "row", row).getShell();
    rowShell.layout(true, true);
    Control[] sides = ((Composite)rowShell.getChildren()[0]).getChildren();
    Rectangle left = sides[0].getBounds(), right = sides[1].getBounds();
    // The left item must end before the right one begins, with no overlap.
    assertTrue(left.x + left.width <= right.x, "the right item lies over the left one: " + left + " " + right);
    assertTrue(right.x + right.width <= rowShell.getClientArea().width);
    rowShell.dispose();

    // 分類編集, 売掛状況, 入金履歴: a window with no stored or own size opens as wide and as tall as its content
    SizedDialog wide = new SizedDialog(owner, "wide", DialogShell.ModalType.PRIMARY_MODAL, true) {
      {
        // The content is three quarters of the screen each way, e.g. 1440×810 on a 1920×1080
        // screen.
        new Binder().bind(content, this, new SizedItem(screen.width * 3 / 4, screen.height * 3 / 4, new LabelItem(null, "wide")));
      }
    };
    display.asyncExec(() -> {
      assertTrue(wide.getShell().getClientArea().width >= screen.width * 3 / 4, "as wide as its content: " + wide.getShell().getBounds());
      assertTrue(wide.getShell().getClientArea().height >= screen.height * 3 / 4, "as tall as its content: " + wide.getShell().getBounds());
      assertEquals(wide.getShell().getBounds(), screen.intersection(wide.getShell().getBounds()));
      wide.close();
    });
    wide.open(session);

    // a window capped at the screen's width is as tall as its radios wrapped at that width
    String[] spans = new String[screen.width / 20];
    for (int i = 0; i < spans.length; i++) spans[i] = i + "日間";
    BasePanel wrapped = new BasePanel() {
      {
        panelItem = new RadioItem(null, spans);
      }
    };
    Shell wrappedShell = new BasePanel.PanelFactory<BasePanel>(owner, "wrapped", wrapped).getShell();
    wrappedShell.layout(true, true);
    Composite radios = wrappedShell;
    while (!(radios instanceof RowPanel)) radios = (Composite)radios.getChildren()[0];
    Control lastSpan = radios.getChildren()[spans.length - 1];
    // The last radio's bounds in shell coordinates, to compare with the shell's client area.
    Rectangle last = display.map(lastSpan.getParent(), wrappedShell, lastSpan.getBounds());
    // The window is capped at exactly the screen width, so the radios wrap at that width.
    assertEquals(screen.width, wrappedShell.getSize().x);
    assertTrue(last.height > 0 && last.y + last.height <= wrappedShell.getClientArea().height, last + " in " + wrappedShell.getClientArea());
    wrappedShell.dispose();

    // 顧客削除: a width of its own (setWidth) smaller than the content is a floor that the content overrides
    SizedDialog fixed = new SizedDialog(owner, "fixed", DialogShell.ModalType.PRIMARY_MODAL, true) {
      {
        new Binder().bind(content, this, new SizedItem(screen.width / 2, 20, new LabelItem(null, "fixed")));
        // The own width is a quarter of the screen, against content of half the screen. The
        // content wins.
        setWidth(screen.width / 4);
      }
    };
    display.asyncExec(() -> {
      assertTrue(fixed.getShell().getClientArea().width >= screen.width / 2, "as wide as its content: " + fixed.getShell().getBounds());
      fixed.close();
    });
    fixed.open(session);

    // 売掛状況 opened again: a window at its stored size, which it has already, is laid out for the content it got since
    SizedDialog stored = new SizedDialog(owner, "stored", DialogShell.ModalType.PRIMARY_MODAL, true) {
      {
        content.setLayout(new FillLayout());
        Composite row = new Composite(content, SWT.NONE);
        row.setLayout(new GridLayout());
        new Label(row, SWT.NONE).setText("short");
      }
    };
    // The stored bounds are saved from the shell's own size, so at open it already has them.
    stored.getShell().setSize(screen.width / 2, screen.height / 2);
    WindowBounds.saveBounds(stored.getClass().getName(), stored.getShell().getBounds());
    Label filled = (Label)((Composite)stored.getShell().getChildren()[0]).getChildren()[0];
    // The text grows after the size is stored, so open must lay out again even though the size
    // does not change.
    filled.setText("M".repeat(30));
    display.asyncExec(() -> {
      assertEquals(filled.computeSize(SWT.DEFAULT, SWT.DEFAULT).x, filled.getSize().x, "laid out for its text");
      stored.close();
    });
    stored.open(session);

    // 売掛状況 opened again with a longer total: a stored size smaller than the content is a floor too
    SizedDialog grown = new SizedDialog(owner, "grown", DialogShell.ModalType.PRIMARY_MODAL, true) {
      {
        new Binder().bind(content, this, new SizedItem(screen.width / 2, 20, new LabelItem(null, "grown")));
      }
    };
    // A stored width of a quarter of the screen, against content of half the screen.
    WindowBounds.saveBounds(grown.getClass().getName(), new Rectangle(10, 10, screen.width / 4, 100));
    display.asyncExec(() -> {
      assertTrue(grown.getShell().getClientArea().width >= screen.width / 2, "as wide as its content: " + grown.getShell().getBounds());
      grown.close();
    });
    grown.open(session);

    // 顧客取引表示: an amount in a 20% pane shows whole when the window packs
    AmountsBeside beside = new AmountsBeside();
    Shell amountShell = new BasePanel.PanelFactory<AmountsBeside>(owner, "amounts", beside).getShell();
    // Shown as "1,100", the text the message below refers to.
    beside.amounts.effectiveLabel.setNumber(1100);
    amountShell.pack();
    amountShell.layout(true, true);
    Control amount = beside.amounts.effectiveLabel.getControl();
    assertTrue(amount.getSize().x >= amount.computeSize(SWT.DEFAULT, SWT.DEFAULT).x, "1,100 cut off: " + amount.getSize());
    amountShell.dispose();

    // 入荷検品: a pane of smaller weight in a stacked group gets the height it needs (保留処理 at the foot of 入荷履歴)
    BasePanel stacked = new BasePanel() {
      {
        // In a 550-pixel column, 40% is 220 pixels, short of the 250 the upper item needs.
        panelItem = new WeightedRowGroup(new Item2[] { new SizedItem(100, 250, new LabelItem(null, "上")),
            new SizedItem(100, 300, new LabelItem(null, "下")) }, new int[] { 40, 60 });
      }
    };
    Shell stackedShell = new BasePanel.PanelFactory<BasePanel>(owner, "stacked", stacked).getShell();
    stackedShell.layout(true, true);
    // Three levels down: shell, panel composite, group, then the upper pane.
    Control upper = ((Composite)((Composite)stackedShell.getChildren()[0]).getChildren()[0]).getChildren()[0];
    assertTrue(upper.getSize().y >= 250, "the 40% pane: " + upper.getSize());
    stackedShell.dispose();

    // 商品 → ｴｸｽﾎﾟｰﾄ at the size it opened with: the grid to choose the columns and the sort gets its room beside the radios
    LedgerExportPanel.ExportDialog export = new LedgerExportPanel.ExportDialog(owner, true);
    // The size the dialog opens with, and there the radios compete with the grid for width.
    export.getShell().setSize(1600, 455);
    export.getShell().layout(true, true);
    Control grid = export.panel.optionGrid.getControl();
    assertTrue(grid.getSize().x >= grid.computeSize(SWT.DEFAULT, SWT.DEFAULT).x, grid.getSize() + " in " + grid.getParent().getSize());
    export.getShell().dispose();

    // 電話番号検索, 顧客取引表示: a window placed low on the screen grows for a taller page and moves back onto the screen
    Shell shell = new Shell(owner, SWT.DIALOG_TRIM | SWT.RESIZE);
    shell.setLayout(new FillLayout());
    Notebook notebook = new Notebook(shell, SWT.NONE);
    Composite page = new Composite(notebook, SWT.NONE);
    page.setLayout(new GridLayout());
    GridData tall = new GridData(SWT.FILL, SWT.FILL, true, true);
    // Two thirds of the screen height, e.g. 720 on a 1080-pixel screen, far taller than the
    // 150-pixel shell.
    tall.heightHint = screen.height * 2 / 3;
    new Label(page, SWT.NONE).setLayoutData(tall);
    Button close = new Button(page, SWT.PUSH);
    close.setText("閉じる");
    // The shell is placed 200 pixels above the foot of the screen, so growing keeps it on screen
    // only if it also moves up.
    shell.setBounds(screen.x + 10, screen.y + screen.height - 200, 300, 150);
    shell.open();
    // Selecting the page makes the window grow. The events are drained before measuring.
    notebook.select(0);
    while (display.readAndDispatch()) {}
    Rectangle bounds = shell.getBounds();
    assertTrue(bounds.height > screen.height / 2, "grown: " + bounds);
    assertEquals(bounds, screen.intersection(bounds), "on the screen");
    Point button = close.toDisplay(0, 0);
    // The button at the page's foot must end above the bottom of the screen.
    assertTrue(button.y + close.getSize().y <= screen.y + screen.height, "閉じる at " + button);
    shell.dispose();

    // 顧客取引リスト: a page too tall for the screen, of a grid that fills it over grids that keep their height,
    // leaves rows to the grid that fills it (a trade's lines over its payments and returns)
    GridsPage grids = new GridsPage();
    // One kept grid per 200 pixels of screen height plus one, e.g. 6 on a 1080-pixel screen, so
    // the page is too tall.
    Item2[] kept = new Item2[screen.height / 200 + 1];
    for (int i = 0; i < kept.length; i++) kept[i] = new Bind(null, GridControl2.class);
    Shell gridsShell = new Shell(owner, SWT.DIALOG_TRIM | SWT.RESIZE);
    new Binder().bind(gridsShell, grids, new ListGroup("note", new Item2[] {
        new BorderAttachments.VerticalAttachments(null, new Bind("lines", GridControl2.class), new ItemList(kept)) }));
    gridsShell.open();
    grids.note.select(0);
    while (display.readAndDispatch()) {}
    GridControl lines = (GridControl)grids.lines.getControl();
    // The filling grid keeps more than its header and one row.
    assertTrue(lines.getSize().y > lines.getHeaderHeight() + lines.getRowHeight(), "the lines: " + lines.getSize());
    assertEquals(gridsShell.getBounds(), screen.intersection(gridsShell.getBounds()));
    gridsShell.dispose();
  }
}
