/*
 * Builds SWT controls inside a given Composite from a tree of Item2 descriptions and wires them to
 * a controller object. Layout items (BaseItem) go through layout(), which sets an SWT layout on
 * the composite and creates the children with createControl or createControls. createControl makes
 * a nested Composite for each layout item and calls layout on it again, so the two recurse into
 * each other down the tree. Most widget creators store the new control into the controller's
 * public field of the item's name and attach named selection handlers through SwtUtils. A margin
 * travels down only as the optional Size argument. Menus are built separately from a MenuBar by
 * bind(Shell, ...).
 */
package com.cm55.ui;

import java.lang.reflect.Field;
import java.util.List;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import com.cm55.util.ArrayUtil;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * Keeps no per-binding state beyond the static logger, so one instance can bind any number of
 * trees; subclasses may override defaultMargin, resolveMargin and resolveSpacing to change spacing
 * rules.
 */
public class Binder {

  private static final Logger logger = LogFactory2.getLogger(Binder.class);

  /**
   * Builds the item into the composite. A non-layout item is laid out alone, as MarginItem does.
   */
  public void bind(Composite composite, Object controller, Item2 item) {
    // A bare widget item is wrapped so that layoutSingle gives it a one-column grid in which it
    // fills the composite both ways.
    if (item instanceof BaseItem) layout(composite, controller, (BaseItem) item);
    else layout(composite, controller, new SingleItemLayout(item));
  }

  public void layout(Composite composite, Object controller, BaseItem udLayout) {
    layout(composite, controller, udLayout, null);
  }

  /**
   * The margin comes from an enclosing MarginItem or group; each branch resolves it, with null
   * meaning zero, except MarginItem, which ignores it and uses its own.
   */
  public void layout(Composite composite, Object controller, BaseItem udLayout, Size margin) {

    if (logger.isTraceEnabled()) logger.trace("layout " + udLayout.getClass().getSimpleName());

    // The instanceof chain is checked in order, so a class matching several of these types is
    // handled by the earliest branch.
    if (udLayout instanceof BorderAttachments) {
      layoutBorder(composite, controller, (BorderAttachments) udLayout, margin);
    } else if (udLayout instanceof ItemList) {
      layoutItemList(composite, controller, (ItemList) udLayout, margin);
    } else if (udLayout instanceof ItemGroup) {
      layoutItemGroup(composite, controller, (ItemGroup) udLayout, margin);
    } else if (udLayout instanceof PairedGroup) {
      layoutPaired(composite, controller, (PairedGroup) udLayout, margin);
    } else if (udLayout instanceof AlignedItem) {
      layoutAligned(composite, controller, (AlignedItem) udLayout, margin);
    } else if (udLayout instanceof SingleItemLayout) {
      layoutSingle(composite, controller, (SingleItemLayout) udLayout, margin);
    } else if (udLayout instanceof MarginItem) {
      layoutMargin(composite, controller, (MarginItem) udLayout);
    } else if (udLayout instanceof SizedItem) {
      layoutSized(composite, controller, (SizedItem) udLayout, margin);
    } else {
      // Any BaseItem subclass not listed above fails here.
      throw new InternalError();
    }
  }

  /** ボーダーレイアウト */
  private void layoutBorder(Composite composite, Object controller, BorderAttachments border, Size margin) {
    // コントロールを作成
    Control center = null;
    Control left = null;
    Control right = null;
    Control top = null;
    Control bottom = null;
    // Every child is created before any FormData is set, because the attachments below refer to
    // the sibling controls themselves.
    if (border.centerItem != null)
      center = createControl(composite, controller, border.centerItem);
    if (border.leftItem != null)
      left = createControl(composite, controller, border.leftItem);
    if (border.rightItem != null)
      right = createControl(composite, controller, border.rightItem);
    if (border.topItem != null)
      top = createControl(composite, controller, border.topItem);
    if (border.bottomItem != null)
      bottom = createControl(composite, controller, border.bottomItem);
    // With no center, an empty one keeps the left and right items apart, so the row is as wide as both.
    if (center == null && left != null && right != null) center = new Label(composite, SWT.NONE);

    // マージン
    margin = resolveMargin(margin);
    // One width margin serves both left and right, and one height margin serves both top and
    // bottom.
    int leftMargin = margin.width;
    int rightMargin = margin.width;
    int topMargin = margin.height;
    int bottomMargin = margin.height;

    // スペーシング
    Spacing spacing = resolveSpacing(border.spacing);
    int hSpacing = spacing.horizontal;
    int vSpacing = spacing.vertical;

    // compositeをFormLayoutに設定
    FormLayout formLayout = new FormLayout();
    composite.setLayout(formLayout);

    // 各FormDataを割り当て
    if (center != null) {
      FormData data = new FormData();
      // The center attaches to the left control's edge plus hSpacing when there is one, else to
      // the composite edge plus the margin.
      if (left == null)
        data.left = new FormAttachment(0, leftMargin);
      else
        data.left = new FormAttachment(left, hSpacing);

      // FormAttachment(100, -m) puts the edge at the full width minus m; with a width of 300 and a
      // margin of 5 the right edge lands at 295.
      if (right == null)
        data.right = new FormAttachment(100, -rightMargin);
      else
        data.right = new FormAttachment(right, -hSpacing);

      if (top == null)
        data.top = new FormAttachment(0, topMargin);
      else
        data.top = new FormAttachment(top, vSpacing);

      if (bottom == null)
        data.bottom = new FormAttachment(100, -bottomMargin);
      else
        data.bottom = new FormAttachment(bottom, -vSpacing);
      center.setLayoutData(data);
    }

    // Only the left edge is fixed, so the left control keeps its preferred width and stretches
    // vertically between the top and bottom items or margins.
    if (left != null) {
      FormData data = new FormData();
      data.left = new FormAttachment(0, leftMargin);

      if (top == null)
        data.top = new FormAttachment(0, topMargin);
      else
        data.top = new FormAttachment(top, vSpacing);

      if (bottom == null)
        data.bottom = new FormAttachment(100, -bottomMargin);
      else
        data.bottom = new FormAttachment(bottom, -vSpacing);
      left.setLayoutData(data);
    }
    // Mirrors the left side: anchored to the right margin, preferred width, stretched between top
    // and bottom.
    if (right != null) {
      FormData data = new FormData();
      data.right = new FormAttachment(100, -rightMargin);
      if (top == null)
        data.top = new FormAttachment(0, topMargin);
      else
        data.top = new FormAttachment(top, vSpacing);
      if (bottom == null)
        data.bottom = new FormAttachment(100, -bottomMargin);
      else
        data.bottom = new FormAttachment(bottom, -vSpacing);
      right.setLayoutData(data);
    }
    // Top and bottom span the full width between the margins and keep their preferred height,
    // since only one vertical edge is attached.
    if (top != null) {
      FormData data = new FormData();
      data.top = new FormAttachment(0, topMargin);
      data.left = new FormAttachment(0, leftMargin);
      data.right = new FormAttachment(100, -rightMargin);
      top.setLayoutData(data);
    }
    if (bottom != null) {
      FormData data = new FormData();
      data.bottom = new FormAttachment(100, -bottomMargin);
      data.left = new FormAttachment(0, leftMargin);
      data.right = new FormAttachment(100, -rightMargin);
      bottom.setLayoutData(data);
    }
  }


  /** 縦にならべるリストレイアウト */
  private void layoutItemList(Composite composite, Object controller, ItemList itemList, Size margin) {
    // One column, so each control becomes its own row.
    GridLayout layout = new GridLayout(1, false);

    // Margin/Spacingの解決
    margin = resolveMargin(margin);
    layout.marginWidth = margin.width;
    layout.marginHeight = margin.height;
    Spacing spacing = resolveSpacing(itemList.spacing);
    layout.horizontalSpacing = spacing.horizontal;
    layout.verticalSpacing = spacing.vertical;

    composite.setLayout(layout);
    // A null items array produces no rows.
    Item2[] itemArray = ArrayUtil.nullToEmpty(itemList.items);
    for (int itemIndex = 0; itemIndex < itemArray.length; itemIndex++) {
      // One item may yield several controls (a ControlBuilder), and each becomes a separate row.
      Control[] controls = createControls(composite, itemArray[itemIndex], controller);
      for (int cindex = 0; cindex < controls.length; cindex++) {
        // Each row fills the width and grabs extra width but keeps its preferred height.
        GridData data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.grabExcessHorizontalSpace = true;
        controls[cindex].setLayoutData(data);
      }
    }
  }

  private void layoutItemGroup(Composite composite, Object controller, ItemGroup itemGroup, Size margin) {
    // Controls are created first because the column count is only known after counting them; for
    // example three items, one of which yields two controls, give four columns.
    int count = 0;
    for (int itemIndex = 0; itemIndex < itemGroup.items.length; itemIndex++) {
      // Null entries are skipped and add no column.
      if (itemGroup.items[itemIndex] == null)
        continue;
      Control controls[] = createControls(composite, itemGroup.items[itemIndex], controller);
      for (int cindex = 0; cindex < controls.length; cindex++) {
        // FILL_BOTH lets every cell stretch in both directions.
        GridData data = new GridData(GridData.FILL_BOTH);
        controls[cindex].setLayoutData(data);
        count++;
      }
    }
    // All controls go into one row, and true makes every column the same width.
    GridLayout layout = new GridLayout(count, true);
    // Margin/Spacingの解決
    margin = resolveMargin(margin);
    layout.marginWidth = margin.width;
    layout.marginHeight = margin.height;
    Spacing spacing = resolveSpacing(itemGroup.spacing);
    layout.horizontalSpacing = spacing.horizontal;
    layout.verticalSpacing = spacing.vertical;
    composite.setLayout(layout);
  }

  /** 2列ペアリストレイアウト */
  private void layoutPaired(Composite composite, Object controller, PairedGroup paired, Size margin) {
    // Items are read as pairs: each even index is a label and the following odd index is its
    // content.
    GridLayout layout = new GridLayout(2, false);

    // Margin/Spacingの解決
    margin = resolveMargin(margin);
    layout.marginHeight = margin.height;
    layout.marginWidth = margin.width;
    Spacing spacing = resolveSpacing(paired.spacing);
    layout.horizontalSpacing = spacing.horizontal;
    layout.verticalSpacing = spacing.vertical;
    composite.setLayout(layout);

    for (int i = 0; i < paired.items.length; i += 2) {
      // A null label skips the whole pair, its content included.
      if (paired.items[i] == null)
        continue;
      Control label = createControl(composite, controller, paired.items[i + 0]);
      // The label fills its cell without grabbing, so the first column is as wide as the widest
      // label and only the content column takes spare width.
      GridData data = new GridData();
      data.horizontalAlignment = GridData.FILL;
      label.setLayoutData(data);
      Control content = createControl(composite, controller, paired.items[i + 1]);
      data = new GridData();
      data.horizontalAlignment = GridData.FILL;
      data.grabExcessHorizontalSpace = true;
      content.setLayoutData(data);
    }
  }

  /** アライメントレイアウト */
  private void layoutAligned(Composite composite, Object controller, AlignedItem aligned, Size margin) {
    AlignLayout layout = new AlignLayout();

    // Margin/Spacingの解決
    margin = resolveMargin(margin);
    layout.marginWidth = margin.width;
    layout.marginHeight = margin.height;

    // The codes map as 1 to LEFT, 2 to RIGHT and 3 to FILL, and any other value gives CENTER, so a
    // horizontal of 0 centers the item.
    switch (aligned.align.horizontal) {
      case 1:
        layout.hAlign = SWT.LEFT;
        break;
      case 2:
        layout.hAlign = SWT.RIGHT;
        break;
      case 3:
        layout.hAlign = SWT.FILL;
        break;
      default:
        layout.hAlign = SWT.CENTER;
        break;
    }
    // The same mapping applies vertically: 1 TOP, 2 BOTTOM, 3 FILL, otherwise CENTER.
    switch (aligned.align.vertical) {
      case 1:
        layout.vAlign = SWT.TOP;
        break;
      case 2:
        layout.vAlign = SWT.BOTTOM;
        break;
      case 3:
        layout.vAlign = SWT.FILL;
        break;
      default:
        layout.vAlign = SWT.CENTER;
        break;
    }

    composite.setLayout(layout);
    // The aligned layout receives exactly one child.
    createControl(composite, controller, aligned.item);
  }


  /** 単一レイアウト */
  private void layoutSingle(Composite composite, Object controller, SingleItemLayout single, Size margin) {
    GridLayout layout = new GridLayout(1, false);

    // Margin/Spacingの解決
    margin = resolveMargin(margin);
    layout.marginWidth = margin.width;
    layout.marginHeight = margin.height;

    composite.setLayout(layout);

    // The single control fills and grabs both directions, so it takes the whole area inside the
    // margin.
    Control control = createControl(composite, controller, single.item);
    GridData data = new GridData();
    data.horizontalAlignment = GridData.FILL;
    data.verticalAlignment = GridData.FILL;
    data.grabExcessHorizontalSpace = true;
    data.grabExcessVerticalSpace = true;
    control.setLayoutData(data);
  }

  private void layoutSized(Composite composite, Object controller, SizedItem sized, Size outerMargin) {

    // 親から渡されたマージンを解決する
    final Size margin = resolveMargin(outerMargin);

    Layout layout = new Layout() {
      protected Point computeSize(Composite composite, int wHint, int hHint,
        boolean flushCache) {

        // The preferred size ignores the hints and the child and always reports the fixed xSize by
        // ySize.
        return new Point(sized.xSize, sized.ySize);
      }

      protected void layout(Composite composite, boolean flushCache) {
        // Only the first child is placed; an empty composite is left untouched.
        Control[] controls = composite.getChildren();
        if (controls.length <= 0)
          return;
        Control control = controls[0];
        Rectangle rect = composite.getClientArea();
        // The child is inset by the margin on every side; a client area at (0,0) of 200 by 100
        // with a 5 by 3 margin gives bounds (5, 3, 190, 94).
        control.setBounds(rect.x + margin.width, rect.y + margin.height,
          rect.width - margin.width * 2, rect.height - margin.height * 2);
      }
    };
    composite.setLayout(layout);
    createControl(composite, controller, sized.item);
  }

  /**
   * マージンレイアウトを配置する。
   */
  private void layoutMargin(Composite composite, Object controller, MarginItem marginItem) {

    if (logger.isTraceEnabled()) logger.trace("marginLayout " + marginItem);

    // マージン
    Size margin = marginItem.margin;
    // Unlike resolveMargin, which turns null into zero, a MarginItem without a size falls back to
    // defaultMargin.
    if (margin == null)
      margin = defaultMargin();

    // それぞれの場合ごとに処理
    if (marginItem.item instanceof BaseItem) {
      layout(composite, controller, (BaseItem) marginItem.item, margin);
    } else {
      layout(composite, controller, (BaseItem) new SingleItemLayout(marginItem.item), margin);
    }
  }

  /////////////////////////////////////////////////////////////////////////////////

  /**
   * 指定されたCompositeに、指定されたアイテムに対応するコントロールを作成する。
   */
  public Control createControl(Composite parent, Object controller, Item2 udItem) {
    if (logger.isTraceEnabled()) logger.trace("create " + udItem);
    // Delegates with no margin; a null result is reported to stderr with a stack trace but still
    // returned to the caller.
    Control result = createControl(parent, controller, udItem, null);
    if (result == null) {
      System.err.println("" + udItem);
      Thread.dumpStack();
    }
    return result;
  }

  public Control createControl(Composite parent, Object controller, Item2 udItem, Size margin) {
    // A null item creates nothing.
    if (udItem == null)
      return null;

    Control resultControl;
    // BaseItem is tested first, so every layout item becomes a nested Composite no matter which
    // other types it also matches.
    if (udItem instanceof BaseItem) {
      // Layout系
      Composite composite = new Composite(parent, SWT.NONE);
      layout(composite, controller, (BaseItem) udItem, margin);
      resultControl = composite;
    } else if (udItem instanceof UDButton) {
      resultControl = createButton(parent, controller, (UDButton) udItem);
    } else if (udItem instanceof LabelItem) {
      resultControl = createLabel(parent, controller, (LabelItem) udItem);
    } else if (udItem instanceof IntegerItem) {
      resultControl = createProgressBar(parent, controller, (IntegerItem) udItem);
    } else if (udItem instanceof PlainItem) {
      resultControl = createTextEdit(parent, controller, (PlainItem) udItem);
    } else if (udItem instanceof ControlBuilder2) {
      resultControl = ((ControlBuilder2) udItem).createControl(this, parent, controller);
    } else if (udItem instanceof TextItem) {
      resultControl = createGroup(parent, controller, (TextItem) udItem);
    } else if (udItem instanceof ListGroup) {
      resultControl = createNotebook(parent, controller, (ListGroup) udItem);
    } else if (udItem instanceof WeightedGroup) {
      resultControl = createSash(parent, controller, (WeightedGroup) udItem);
    } else if (udItem instanceof NamedVar) {
      resultControl = createTable(parent, controller, (NamedVar) udItem);
    } else if (udItem instanceof MultiChoiceDefinition) {
      resultControl = createTab(parent, controller, (MultiChoiceDefinition) udItem);
    } else if (udItem instanceof ChoiceVar) {
      resultControl = createCombo(parent, controller, (ChoiceVar) udItem);
    } else if (udItem instanceof RadioItem) {
      resultControl = createRadioButtons(parent, controller, (RadioItem) udItem);
    } else if (udItem instanceof SelectDefinition) {
      resultControl = createToggles(parent, controller, (SelectDefinition) udItem);
    } else if (udItem instanceof Bind) {
      resultControl = createCustomControl(parent, controller, (Bind) udItem);
    } else if (udItem instanceof MethodItem) {
      resultControl = createSpinner(parent, controller, (MethodItem) udItem);
    } else if (udItem instanceof ControllerItem) {
      // Switches the controller for this subtree, so fields and handlers of the nested items bind
      // to the item's own controller; the margin argument is not passed on.
      ControllerItem udController = (ControllerItem) udItem;
      resultControl = createControl(parent, udController.controller, udController.item);
    } else if (udItem instanceof NamedItem) {
      NamedItem udComposite = (NamedItem) udItem;
      resultControl = createComposite(parent, controller, udComposite);
    } else {
      // An unknown item type prints its class and aborts.
      System.err.println("" + udItem.getClass() + " " + (udItem instanceof BaseItem));
      throw new InternalError();
    }
    return resultControl;
  }

  /**
   * 指定されたCompositeコントロールに対して、指定されたアイテムに対応するコントロールを作成する。
   * そして、結果を作成されたコントロールの配列として返す。
   */
  public Control[] createControls(Composite parent, Item2 udItem, Object controller) {

    if (logger.isTraceEnabled())
      logger.trace("createArray " + parent + "," + udItem + "," + controller);

    // A ControlBuilder creates its own controls, possibly several, and bypasses createControl and
    // its type dispatch.
    if (udItem instanceof ControlBuilder) {
      return ((ControlBuilder) udItem).createControls(this, parent, controller);
    }

    Control c = createControl(parent, controller, udItem);
    // A null item (or any null result) gives an empty array, after createControl has printed its
    // report.
    if (c == null) return new Control[0];
    return new Control[] { c };
  }

  /** ボタンコントロール作成 */
  private Button createButton(Composite parent, Object controller, UDButton udButton) {
    int style = SWT.NULL;

    // The style follows the item's type, first match winning; anything else keeps SWT.NULL, which
    // SWT treats as a push button.
    if (udButton instanceof CommandAction)
      style = SWT.RADIO;
    else if (udButton instanceof CommandButton)
      style = SWT.CHECK;
    else if (udButton instanceof CommandItem)
      style = SWT.TOGGLE;

    Button button = new Button(parent, style);
    if (udButton.data != null)
      button.setData(udButton.data);
    if (udButton.text != null)
      button.setText(udButton.text);

    // インスタンス変数があったら、そこに割り当てる
    assignField(controller, udButton.name, button);

    // セレクトメソッドを追加
    if (udButton.method != null)
      SwtUtils.addNamedSelectionHandler(button, controller, udButton.method);

    if (udButton.listener != null) {
      SwtUtils.addSelectionHandler(button, udButton.listener);
    }
    return button;
  }


  /** ラベルコントロール作成 */
  private Control createLabel(Composite parent, Object controller, LabelItem udLabel) {
    if (logger.isTraceEnabled() && (udLabel.text != null && udLabel.text.length() > 0))
      logger.trace("createLabel " + udLabel.text);

    // 名前つきラベル/無名ラベル
    if (udLabel instanceof NamedLabel) {
      Label2 label = new Label2(parent, SWT.NONE);
      if (udLabel instanceof NamedLabel.DefaultNamedLabel)
        label.setAlignment(SWT.RIGHT);

      if (udLabel.text != null)
        label.setText(udLabel.text);

      // インスタンス変数があったら、そこに割り当てる
      assignField(controller, udLabel.name, label);
      return label;
    } else {
      // 通常のラベル
      Label label = new Label(parent, SWT.NONE);
      // An image forces center alignment, overriding the right alignment a TextLabelDefinition
      // sets just before.
      if (udLabel instanceof LabelItem.TextLabelDefinition)
        label.setAlignment(SWT.RIGHT);
      if (udLabel.text != null)
        label.setText(udLabel.text);
      if (udLabel.image != null) {
        label.setImage(udLabel.image);
        label.setAlignment(SWT.CENTER);
      }
      // インスタンス変数があったら、そこに割り当てる
      assignField(controller, udLabel.name, label);
      return label;
    }
  }

  /** プログレスバー作成 */
  private Control createProgressBar(Composite parent, Object controller,
    IntegerItem udProgressBar) {

    ProgressBar bar = new ProgressBar(parent, SWT.SMOOTH);
    // The bar runs from 0 to the item's max.
    bar.setMinimum(0);
    bar.setMaximum(udProgressBar.max);

    // インスタンス変数があったら、そこに割り当てる
    assignField(controller, udProgressBar.name, bar);

    return bar;
  }

  /** テキスト編集コントロールの作成 */
  private Text createTextEdit(Composite parent, Object controller, PlainItem udTextEdit) {
    Text text = new Text(parent, SWT.SINGLE | SWT.BORDER);

    // インスタンス変数があったら、そこに割り当てる
    assignField(controller, udTextEdit.name, text);

    return text;
  }

  /** グループコントロールの作成 */
  private Control createGroup(Composite parent, Object controller, TextItem udGroup) {
    if (logger.isTraceEnabled())
      logger.trace("createGroup " + udGroup);

    Group group = new Group(parent, SWT.NONE);
    group.setText(udGroup.text);
    // FillLayout makes the one inner control fill the whole group.
    group.setLayout(new FillLayout());

    // インスタンス変数があったら、そこに割り当てる
    assignField(controller, udGroup.name, group);

    // A group without its own margin uses defaultMargin.
    Size margin = udGroup.margin;
    if (margin == null)
      margin = defaultMargin();

    // A layout child receives the group's margin directly; a non-layout child is wrapped in
    // MarginItem, whose layout path takes its margin from the MarginItem itself.
    if (!(udGroup.item instanceof BaseItem)) {
      createControl(group, controller, new MarginItem(udGroup.item), margin);
    } else {
      createControl(group, controller, udGroup.item, margin);
    }
    return group;
  }

  /** Notebookの作成 */
  private Control createNotebook(Composite parent, Object controller, ListGroup udNotebook) {

    Notebook notebook = new Notebook(parent, SWT.NONE);

    assignField(controller, udNotebook.name, notebook);
    // Each item becomes a direct child of the notebook, in order.
    for (int i = 0; i < udNotebook.items.length; i++)
      createControl(notebook, controller, udNotebook.items[i]);

    return notebook;
  }

  /** SashFormの作成 */
  private Control createSash(Composite parent, Object controller, WeightedGroup udSash) {
    // A WeightedColumnGroup lays panes side by side; any other group stacks them vertically.
    int style = udSash instanceof WeightedColumnGroup ? SWT.HORIZONTAL : SWT.VERTICAL;
    Item2[] items = udSash.items;
    SashForm sash = new SashForm(parent, style) {
      // An empty override lets this anonymous subclass of SashForm be created, which SWT otherwise
      // refuses.
      @Override
      protected void checkSubclass() {
      }

      /** SashForm asks room for its longest pane alone, so a shorter pane of smaller weight may get less than it needs */
      @Override
      public Point computeSize(int wHint, int hHint, boolean changed) {
        Point size = super.computeSize(wHint, hHint, changed);
        boolean vertical = getOrientation() == SWT.VERTICAL;
        // Only the unconstrained size along the sash axis is enlarged; a given hint or a maximized
        // pane keeps the inherited size.
        if ((vertical ? hHint : wHint) != SWT.DEFAULT || getMaximizedControl() != null) return size;
        int[] weights = getWeights();
        int total = 0, need = 0, i = 0;
        // Weights and panes are matched by index, counting only non-Sash children in order.
        for (int weight : weights) total += weight;
        for (Control pane : getChildren()) {
          if (pane instanceof Sash) continue;
          // Measured as a long so the multiplication by the weight total below cannot overflow
          // int.
          long length = vertical ? pane.computeSize(wHint, SWT.DEFAULT, changed).y : pane.computeSize(SWT.DEFAULT, hHint, changed).x;
          // A pane of length L and weight w needs L times total over w; with weights 1 and 3 and
          // lengths 50 and 120, need is max(200, 160) = 200. A zero weight adds no demand.
          if (weights[i] > 0) need = Math.max(need, (int) (length * total / weights[i]));
          i++;
        }
        // n panes are separated by n-1 sashes, each adding its width.
        need += (weights.length - 1) * getSashWidth();
        return vertical ? new Point(size.x, Math.max(size.y, need)) : new Point(Math.max(size.x, need), size.y);
      }
    };
    assignField(controller, udSash.name, sash);
    for (int i = 0; i < items.length; i++) {
      createControl(sash, controller, items[i]);
    }
    // Weights are set after every pane exists, since SashForm requires one weight per child
    // control.
    if (udSash.weights != null) {
      sash.setWeights(udSash.weights);
    }
    return sash;
  }

  /** テーブルコントロールの作成 */
  private Control createTable(Composite parent, Object controller, NamedVar udTable) {

    TableViewer tableViewer = new TableViewer(parent, SWT.BORDER);

    // The controller's field gets the TableViewer, while the parent lays out its Table.
    assignField(controller, udTable.name, tableViewer);
    return tableViewer.getTable();
  }

  /** タブコントロールの作成 */
  private Control createTab(Composite parent, Object controller, MultiChoiceDefinition udTab) {

    if (logger.isTraceEnabled())
      logger.trace("createTab ");
    TabFolder tabFolder = new TabFolder(parent, SWT.NONE);

    // インスタンス変数があったら、そこに割り当てる
    assignField(controller, udTab.name, tabFolder);

    // 項目数が1つなら、すべてのタブに同じコントロールを作成する。
    String inputNames[] = ArrayUtil.nullToEmpty(udTab.names);
    Item2[] inputItems = ArrayUtil.nullToEmpty(udTab.items);
    // With exactly one item, a single control is created and shared by every tab.
    if (inputItems.length == 1) {
      if (logger.isTraceEnabled())
        logger.trace("single item");
      Control child = createControl(tabFolder, controller, inputItems[0]);

      // タブアイテムを作成
      TabItem[] tabItems = new TabItem[inputNames.length];

      // タブアイテムのテキストを設定
      for (int i = 0; i < inputNames.length; i++) {
        TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
        tabItem.setText(inputNames[i]);
        tabItems[i] = tabItem;
      }
      // コントロールは最後のタブアイテムから逆順に設定
      for (int i = inputNames.length - 1; i >= 0; i--) {
        tabItems[i].setControl(child);
      }
    } else {
      // それぞれの項目に対して個別のコントロールを作成する。

      if (logger.isTraceEnabled())
        logger.trace("multiple items " + inputItems.length);


      if (inputNames == null)
        inputNames = new String[0];

      // それぞれのタブアイテムに対して
      for (int i = 0; i < inputItems.length; i++) {
        TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
        // タブアイテムのテキストを設定
        if (i < inputNames.length)
          tabItem.setText(inputNames[i]);
        Control child = createControl(tabFolder, controller, inputItems[i]);
        tabItem.setControl(child);

        if (logger.isTraceEnabled())
          logger.trace("" + i + " completed");
      }
    }

    // TabItem.setControl moves a page into its tab, and a page not shown yet loses its native windows there until it
    // is first shown. An embedded composite on it takes its window now, so an AWT frame made on it later
    // (SWT_AWT.new_Frame in a panel's init) is bound to the window that holds the pane.
    realizeEmbedded(tabFolder);

    if (logger.isTraceEnabled())
      logger.trace("setting method");

    // ユーザメソッドがあれば、それを追加
    if (udTab.method != null)
      SwtUtils.addNamedSelectionHandler(tabFolder, controller, udTab.method);
    return tabFolder;
  }

  /** Gives each embedded composite under the control its native window where it stands (toDisplay realizes it) */
  private static void realizeEmbedded(Control control) {
    if (!(control instanceof Composite)) return;
    // toDisplay is called only for its side effect; the returned point is discarded.
    if ((control.getStyle() & SWT.EMBEDDED) != 0) control.toDisplay(0, 0);
    // Recurses through every descendant composite; a non-composite ends that branch.
    for (Control child : ((Composite) control).getChildren()) realizeEmbedded(child);
  }

  /** コンボボックスコントロールの作成 */
  private Combo createCombo(Composite parent, Object controller, ChoiceVar udCombo) {
    // Read-only, so the user can only pick one of the texts, which are added in order.
    Combo combo = new Combo(parent, SWT.READ_ONLY);
    for (int i = 0; i < udCombo.texts.length; i++)
      combo.add(udCombo.texts[i]);
    assignField(controller, udCombo.name, combo);
    if (udCombo.method != null)
      SwtUtils.addNamedSelectionHandler(combo, controller, udCombo.method);
    return combo;
  }

  private RowPanel createRadioButtons(Composite parent, Object controller, RadioItem udRadios) {
    if (logger.isTraceEnabled())
      logger.trace("createRadioButtons " + udRadios.name);

    RowPanel radios;
    // The vertical flag picks the orientation; otherwise RowPanel's default constructor is used.
    if (udRadios.vertical)
      radios = new RowPanel(parent, SWT.VERTICAL);
    else
      radios = new RowPanel(parent);
    // Images, when present, are used together with the texts; otherwise only texts are set.
    if (udRadios.images != null)
      radios.setItemsWithImages((Image[]) udRadios.images, udRadios.texts);
    else
      radios.setItems(udRadios.texts);
    assignField(controller, udRadios.name, radios);
    if (udRadios.method != null)
      SwtUtils.addNamedSelectionHandler(radios, controller, udRadios.method);
    return radios;
  }

  private SegmentedButtons createToggles(Composite parent, Object controller,
    SelectDefinition udToggles) {

    SegmentedButtons toggles = new SegmentedButtons(parent);
    if (udToggles.images != null)
      toggles.setItemsWithImages((Image[]) udToggles.images, udToggles.texts);
    else
      toggles.setItems(udToggles.texts);
    assignField(controller, udToggles.name, toggles);
    if (udToggles.method != null)
      SwtUtils.addNamedSelectionHandler(toggles, controller, udToggles.method);
    return toggles;
  }

  /** カスタムコントロールの作成 */
  private Control createCustomControl(Composite parent, Object controller,
    Bind udCustom) {

    // カスタムコントロールを作成
    BaseControl customControl = BaseControl.createCustom(parent, controller,
      udCustom.userClass);

    // ユーザデータを設定
    customControl.setUserData(udCustom.userData);
    // コントローラに定義されたインスタンス変数にセット。
    assignField(controller, udCustom.name, customControl);

    // ベースコントロールが持っているコントロールを返す
    return customControl.getControl();
  }

  /** スピナーコントロールの作成 */
  private Spinner createSpinner(Composite parent, Object controller, MethodItem udSpinner) {
    int style = SWT.BORDER;
    Spinner spinner = new Spinner(parent, style);

    assignField(controller, udSpinner.name, spinner);

    if (udSpinner.method != null) {
      SwtUtils.addNamedSelectionHandler(spinner, controller, udSpinner.method);
    }

    return spinner;
  }

  private Composite createComposite(Composite parent, Object controller,
    NamedItem udComposite) {
    // Created empty, with no layout or children, so the controller can fill it through its field.
    Composite composite = new Composite(parent, SWT.CENTER);
    assignField(controller, udComposite.name, composite);
    return composite;
  }

  /**
   * インスタンス変数にコントロールを代入する。インスタンス変数がマークされていなければ警告を出す。
   * フィールドがListであれば、そこに追加する。
   */
  private void assignField(Object object, String fieldName, Object assign) {
    if (logger.isTraceEnabled())
      logger.trace("setInstanceVar " + object + ", " + fieldName + ", " + assign);
    // Unnamed items are stored nowhere.
    if (fieldName == null) return;
    Class<?> objectClass = object.getClass();
    try {
      // getField finds only public fields, inherited ones included.
      Field field = objectClass.getField(fieldName);
      FieldMarker marker = field.getAnnotation(FieldMarker.class);
      // An unmarked field still receives the control; only a warning is logged.
      if (marker == null) {
        logger.warn("Missing @KeepField annotation:" + objectClass.getName() + "." + fieldName);
      }

      Object fieldValue = field.get(object);
      // A List field collects every control bound to that name, so two items with the same name
      // are both appended; any other field is overwritten by the later control.
      if (fieldValue instanceof List<?>) {
        ((List) fieldValue).add(assign);
      } else {
        field.set(object, assign);
      }

    } catch (NoSuchFieldException ex) {
      logger.debug("No field named \"" + fieldName + "\" in " + objectClass.getName() + "or super classes");
      throw new RuntimeException(ex);
    } catch (IllegalAccessException ex) {
      logger.debug("Could not access field " + fieldName + " of " + objectClass.getName());
      throw new RuntimeException(ex);
    }
  }

  //////////////////////////////////////////////////////////////////////////////////////
  //
  // Menus
  //
  /////////////////////////////////////////////////////////////////////////////////////

  public Menu bind(Shell shell, Object controller, UDChoice udMenu) {
    // Only a MenuBar is supported; it is installed as the shell's menu bar, and any other UDChoice
    // fails.
    if (udMenu instanceof MenuBar) {
      int style = SWT.BAR;
      Menu menu = new Menu(shell, style);
      if (udMenu instanceof MenuBar)
        shell.setMenuBar(menu);
      // Top-level items are built recursively with the same controller.
      for (int i = 0; i < udMenu.items.length; i++) {
        createMenuItem(menu, controller, udMenu.items[i]);
      }
      return menu;
    }
    throw new InternalError();
  }


  private MenuItem createMenuItem(Menu menu, Object controller, NamedTextAction udItem) {
    int style;
    // The style follows the item's type, first match winning; an unknown type aborts.
    if (udItem instanceof TextAction)
      style = SWT.PUSH;
    else if (udItem instanceof CascadeMenu)
      style = SWT.CASCADE;
    else if (udItem instanceof TextAction2)
      style = SWT.CHECK;
    else if (udItem instanceof MethodAction)
      style = SWT.RADIO;
    else {
      throw new InternalError();
    }

    MenuItem item = new MenuItem(menu, style);
    item.setText(udItem.text);
    if (udItem.method != null)
      SwtUtils.addNamedSelectionHandler(item, controller, udItem.method);
    // A cascade item gets a drop-down menu and builds its children into it recursively with the
    // same controller.
    if (udItem instanceof CascadeMenu) {
      CascadeMenu udCascadeItem = (CascadeMenu) udItem;
      Menu cascadeMenu = new Menu(item);
      item.setMenu(cascadeMenu);
      for (int i = 0; i < udCascadeItem.cascadeItems.length; i++) {
        createMenuItem(cascadeMenu, controller, udCascadeItem.cascadeItems[i]);
      }
    }
    return item;
  }

  //////////////////////////////////////////////////////////////////////
  //
  // マージン/スペーシング
  //
  /** この階層での標準的マージンを取得する。 */
  protected Size defaultMargin() {
    // Used where a MarginItem or group gives no margin.
    return Size.DEFAULT_SPACING;
  }

  /** マージンをnullにしたら、この階層(ブロック)での定数にする */
  protected Size resolveMargin(Size margin) {
    // A null margin means no margin at all; only MarginItem and group choose defaultMargin
    // instead.
    if (margin == null)
      return Size.ZERO;
    return margin;
  }

  /** スペーシングをnullにしたら、この階層(ブロック)での定数にする */
  protected Spacing resolveSpacing(Spacing spacing) {
    // A null spacing falls back to the default spacing rather than zero.
    if (spacing == null)
      return Spacing.DEFAULT_SPACING;
    return spacing;
  }
}
