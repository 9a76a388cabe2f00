/*
 * Divides the window into a view side and an edit side, each a TreeAndItemPanel topped by a button
 * that pops up a class-tree menu and a label for the chosen tree. The edit side can also create
 * and delete trees, and a sash button switches between showing the edit side alone and showing
 * both sides. setViewTarget and setEditTarget keep each side's target, label and tree panel
 * together. They move the listener registration from the old tree to the new one, naming
 * setupViewTarget or setupEditTarget as the method to call. ViewEditDialog hosts the panel inside
 * a transaction that is committed on close, and NewClassDialog collects a name and a flag for a
 * new tree record.
 */
package com.cm55.gs.swt.tree;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeList;
import com.cm55.gs.db.br.ClassTree.ClassTreeListener;
import com.cm55.gs.db.br.ClassTree.ClassTreeStore;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.gs.swt.popup.PopupSelector.IndexCallback;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.AlignedItem.HorizontalFillAligned;
import com.cm55.ui.Bind;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.LabelControl;
import com.cm55.ui.LabelItem;
import com.cm55.ui.Item2;
import com.cm55.ui.MarginItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui2.DialogShell;
import com.cm55.util.FieldMarker;
import com.cm55.util.Logger;
import com.cm55.util.LogFactory2;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.TextUtil;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class ViewEditPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(ViewEditPanel.class);

  /** すべての閲覧分類ツリー */
  protected ClassTreeList viewTrees;

  /** すべての編集分類ツリー */
  protected ClassTreeList editTrees;

  protected TreeAndItemPanel viewer;
  @FieldMarker public Group viewerGroup;
  @FieldMarker public Button viewerSelectButton;
  @FieldMarker public LabelControl viewerClassLabel;
  /**
   * Read only through isInterlocked here; this panel takes no action when it is toggled.
   */
  @FieldMarker public Button interlockCheck;
  
  protected TreeAndItemPanel editor;
  @FieldMarker public Group editorGroup;
  @FieldMarker public Button editorSelectButton;
  @FieldMarker public LabelControl editorClassLabel;
  @FieldMarker public Button newClassButton;
  @FieldMarker public Button deleteClassButton;

  @FieldMarker public SashForm viewerEditorSash;
  @FieldMarker public Button sashButton;
  
  /** 閲覧対象分類 */
  protected ClassTree viewTarget;

  /** 編集対象分類 */
  protected ClassTree editTarget;

  public ViewEditPanel(
      TreeAndItemPanel viewer, ClassTreeList viewTrees,
      TreeAndItemPanel editor, ClassTreeList editTrees) {

    this.viewTrees = viewTrees;
    this.editTrees = editTrees;
    this.viewer = viewer;
    this.editor = editor;
    // create adds viewer and editor as children and embeds their panel items, so both fields must
    // be set before it runs.
    create();
  }

  /** 構成 */
  private void create() {

    addChild(viewer);
    addChild(editor);
    
    // 閲覧関連パーツ
    Item2 viewerControl = new HorizontalAttachments(
      new UDButton("viewerSelectButton", "分類選択", "viewerSelection"),
      new HorizontalFillAligned(new Bind("viewerClassLabel", LabelControl.class)),
      new CommandButton(
            "interlockCheck", 
            "閲覧領域・編集領域での選択を連動させる",
            null
      )
    );  
    
    // Each group stacks its control row above its tree panel; the null third slot leaves nothing
    // below.
    Item2 viewerGroupItem = new TextItem("viewerGroup", "閲覧", new VerticalAttachments(
      viewerControl, viewer.getPanelItem(), null));

    // 編集関連パーツ
    Item2 editorControl = new HorizontalAttachments(
      new UDButton("editorSelectButton", "分類選択", "editorSelection"),
      new HorizontalFillAligned(new Bind("editorClassLabel", LabelControl.class)),
      new ItemGroup(new Item2[] {new UDButton("newClassButton", "新規分類", "newClass"),
      new UDButton("deleteClassButton", "分類削除", "deleteClass"),
      new UDButton("sashButton", "最大化(&M)", "sashMaximize")
      }));
    Item2 editorGroupItem = new TextItem("editorGroup", "編集",
      new VerticalAttachments(editorControl, editor.getPanelItem(), null));

    /*
     * 全体
     * ┌────┬────┐
     * │ viewer  │ editor  │
     * └────┴────┘
     */
    this.panelItem = new ControllerItem(this, 
      new WeightedRowGroup("viewerEditorSash",
        new Item2[] {viewerGroupItem, editorGroupItem}, new int[]{50,50}
      )
    );


  }

  public boolean isInterlocked() {
    return interlockCheck.getSelection();
  }
  
  @Override
  protected void initControls() {
    
    Shell shell = editorSelectButton.getShell();

    // 編集対象は未選択であるので、削除ボタンは利用不可に設定しておく
    deleteClassButton.setEnabled(false);

    
    // The panel opens with only the edit side showing, so the button shows the split label.
    // sashMaximize decides which way to toggle from getMaximizedControl.
    viewerEditorSash.setMaximizedControl(editorGroup);
    sashButton.setText("分割(&M)");
    // SASH_WIDTH is a public SashForm field; this widens the divider to 10.
    viewerEditorSash.SASH_WIDTH = 10;

  }

  /**
   * 編集分類ツリーの先頭を編集対象として選択する
   */
  public boolean selectFirst() {
    if (log.isTraceEnabled()) log.trace("selectFirst");
    // Returns false and leaves the edit target unchanged when there are no edit trees.
    ClassTree[] trees = editTrees.getTrees(session);
    if (trees.length > 0) {
      setEditTarget(trees[0]);
      return true;
    }
    return false;
  }

  private final void doNothing() {}
  
  /**
   * 閲覧・編集パネルの分類ツリーをクリアする
   */
  public void flush() {

    // Clears only the two tree panels; viewTarget, editTarget, their listeners and the labels stay
    // as they are.
    viewer.setClassTree(null);
    editor.setClassTree(null);

  }

  @MethodAnnotation
  public void viewerSelection(SelectionEvent e) {
    // A new menu is built from the current session on each press.
    NodeTreeViewer viewTreeMenu = new NodeTreeViewer(getShell(), session, viewTrees);
    viewTreeMenu.showMenu(viewerSelectButton, 1024, new IndexCallback() {
      @Override
      public void selected(Object object) {
        setViewTarget((ClassTree)object);
      }
    });
  }
  
  @MethodAnnotation
  public void editorSelection(SelectionEvent e) {
    NodeTreeViewer editTreeMenu = new NodeTreeViewer(getShell(), session, editTrees);
    editTreeMenu.showMenu(editorSelectButton, 1024, new IndexCallback() {
      @Override
      public void selected(Object object) {
        setEditTarget((ClassTree)object);
      }
    });
  }
  
  /** 新規分類作成 */
  @MethodAnnotation
  public void newClass(SelectionEvent e) {
    // A null result means the dialog closed without a tree being made by OK.
    ClassTree created = new NewClassDialog(newClassButton.getShell()).createTree(session);
    if (created == null) return;
    // The record is saved before it is built and selected.
    created.write(null);
    // 分類選択で選んだ時と同じく構築する（どのノードにも無い対象はルートに）
    created.getHandler().build();
    setEditTarget(created);
  }

  
  /** 分類削除 */
  @MethodAnnotation
  public void deleteClass(SelectionEvent e) {

    Shell shell = deleteClassButton.getShell();

    // With no edit target there is nothing to delete. The button is also disabled in that state by
    // setupEditTarget.
    if (editTarget == null) return;
    
    if (editTarget.ctr_system_use) {
      SwtUtils.showNotice(shell, "システム使用分類は削除できません");
      return;
    }

    // Declining the question leaves everything unchanged.
    boolean go = SwtUtils.askRetry(shell,
      "分類「" + editTarget.ctr_name + "」を削除します\nよろしいですね？");
    if (!go) return;

    // Kept here because setEditTarget(null) clears editTarget and removes its listener.
    ClassTree toDelete = editTarget;
    
    // これから削除するものが閲覧対象、編集対象として
    // 選択されているのであれば、選択を外す
    setEditTarget(null);
    
    // This is an identity check, so the view side is cleared only when it shows this same tree
    // object.
    if (viewTarget == toDelete)
      setViewTarget(null);
    // The delete runs only after both sides have dropped the tree and their listeners.
    toDelete.delete(null);
  }

  @MethodAnnotation
  public void sashMaximize(SelectionEvent e) {
    // Null means both sides are showing, so the press maximises the edit side. The button text
    // always names the action the next press will perform.
    if (viewerEditorSash.getMaximizedControl() == null) {
      viewerEditorSash.setMaximizedControl(editorGroup);
      sashButton.setText("分割(&M)");
    } else {
      viewerEditorSash.setMaximizedControl(null);
      sashButton.setText("最大化(&M)");
    }
  }

  protected void setViewTarget(ClassTree target) {
    // Setting the current target again returns early, so the listener is not re-registered and the
    // tree panel is not reloaded.
    if (viewTarget == target) return;
    
    // The listener is removed from the old tree before switching, so only the current target calls
    // setupViewTarget.
    if (viewTarget != null) viewTarget.removeListener(ClassTreeListener.class, this);
    viewTarget = target;
    if (viewTarget != null) {
      if (log.isTraceEnabled()) log.trace("setViewTarget " + System.identityHashCode(target));
      viewTarget.addListener(ClassTreeListener.class, this, "setupViewTarget");
    }
    // Runs for null too, which clears the label.
    setupViewTarget();
    viewer.setClassTree(target);
  }
  
  /**
   * Also called by name through the listener registered in setViewTarget.
   */
  @MethodAnnotation
  public void setupViewTarget() {
    if (viewTarget == null) viewerClassLabel.setText("");
    else viewerClassLabel.setText(viewTarget.getDisplayName());
  }
  
  protected void setEditTarget(ClassTree target) {
    // Same pattern as setViewTarget, but it registers setupEditTarget.
    if (editTarget == target) return;
    
    if (editTarget != null) editTarget.removeListener(ClassTreeListener.class, this);
    editTarget = target;
    if (editTarget != null) {
      if (log.isTraceEnabled()) log.trace("setEditTarget " + System.identityHashCode(target));
      editTarget.addListener(ClassTreeListener.class, this, "setupEditTarget");
    }
    setupEditTarget();
    editor.setClassTree(target);
  }
  
  @MethodAnnotation
  public void setupEditTarget() {
    if (editTarget != null) {
      editorClassLabel.setText(editTarget.getDisplayName());
      // System-use trees keep the delete button disabled; deleteClass also rejects them if it is
      // reached anyway.
      deleteClassButton.setEnabled(!editTarget.ctr_system_use);
    } else {
      editorClassLabel.setText("");
      deleteClassButton.setEnabled(false);
    }
  }

  /**
   * 指定したアイテムを閲覧・編集の両ツリーで表示する
   */
  public void selectId(Long id) {
    // Both sides are asked to show the id, whatever tree each one currently holds.
    viewer.showTreeItem(id);
    editor.showTreeItem(id);
  }
  
  /**
   * 編集ダイアログ
   */
  public static class ViewEditDialog extends SizedDialog {
    
    /**
     * Set by init. The single-argument constructor leaves it null, so init must be called before
     * start.
     */
    protected ViewEditPanel viewEditPanel;
    private HelpPage helpAction;

    protected Transaction session;
    
    public ViewEditDialog(Control control, ViewEditPanel viewEditPanel) {
      super(control, "分類編集", DialogShell.ModalType.PRIMARY_MODAL, true);
      init(viewEditPanel);
    }

    public ViewEditDialog(Control control) {
      super(control, "分類編集", DialogShell.ModalType.PRIMARY_MODAL, true);
    }
    
    protected void init(ViewEditPanel viewEditPanel) {

      this.viewEditPanel = viewEditPanel;

      Item2 helpItem = null;
      // createHelp and createExtraItem are overridable hooks. When they return null, the help
      // button or the extra slot is left out.
      helpAction = createHelp();
      if (helpAction != null) helpItem = new UDButton(null, "ヘルプ", "help");

      Binder conv = new Binder();
      Item2 item = new MarginItem(
        new VerticalAttachments(
          null,
          viewEditPanel.getPanelItem(),
          new HorizontalAttachments(
              helpItem,
              createExtraItem(),
              new UDButton(null, "閉じる(&C)", "close")
          )
        ));
      conv.bind(content, this, item);

    }

    /** ヘルプページ */
    protected HelpPage createHelp() {
      return null;
    }
    
    @MethodAnnotation
    public void help(SelectionEvent e) {
      if (helpAction == null) return;
      helpAction.show();
    }
    
    /** ヘルプとクローズボタンの間に追加アイテムを作成、さしはさむ */
    protected Item2 createExtraItem() {
      return null;
    }
    
    public void start(Session session) {
      // The transaction is kept for commit in onClosed. The panel receives the session before
      // applyValue opens the dialog.
      this.session = session.beginTransaction();
      viewEditPanel.setSession(session, getShell());
      applyValue(session);
    }


    @Override
    protected void onClosed() {
      viewEditPanel.flush();
      // Closing clears both tree panels first, then commits the transaction begun in start.
      session.commit();
    }
    
    /**
     * Handler for the close button, whose item names "close" as its method.
     */
    public void close(SelectionEvent e) {
      close();
    }
  }
  
  public class NewClassDialog extends SizedDialog {

    @FieldMarker public NameTextField nameEdit;
    @FieldMarker public Button duplicatableCheck;
    
    protected ClassTree newTree;
    
    public NewClassDialog(Control parentControl) {
      super(parentControl, "新規分類作成", DialogShell.ModalType.PRIMARY_MODAL, false);
      this.skipBounds = true;
      
      Item2 item = new PairedGroup(new Item2[] {
        new LabelItem(null, "分類名称："), new Bind("nameEdit", NameTextField.class),
        new LabelItem(null, "重複可能："), new CommandButton("duplicatableCheck", "重複可能\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000",null)
      });
      Binder conv = new Binder();
      Item2 item2 = new MarginItem(
        new VerticalAttachments(null, 
          item,
          new AlignedItem.CenterAligned(
            new ItemGroup(new Item2[] {new UDButton(null, "ＯＫ", "ok"),
            new UDButton(null, "キャンセル", "cancel")
          })
      )));
      conv.bind(getShell(), this, item2);

      getShell().pack();
    }
    
    public ClassTree createTree(Session session) {
      applyValue(session);
      // Returns newTree, which only ok assigns; it is null if ok never completed.
      return newTree;
    }

    @MethodAnnotation
    public void ok(SelectionEvent e) {

      String name = TextUtil.nullIfBlank(nameEdit.getText());
      // A name that nullIfBlank turns into null shows a notice and keeps the dialog open.
      if (name == null) {
        SwtUtils.showNotice(getShell(), "名称を入力してください");
        return;
      }
      
      // value is the session passed to createTree through applyValue.
      ClassTreeStore store = value.getStore(ClassTree.class);
      newTree = store.newRecord();
      newTree.setName(name);
      newTree.setDuplicatable(duplicatableCheck.getSelection());
      // The new tree gets the class index of the edit list's entity class. Being a non-static
      // inner class is what lets it reach editTrees.
      newTree.ctr_target_table = EntityMapping.getMapping(ViewEditPanel.this.editTrees.getEntityClass()).getClassIndex();
      
      // The record is only created and filled in here; newClass saves it with write.
      close();
    }
    
    @MethodAnnotation
    public void cancel(SelectionEvent e) {
      close();
    }
    
  }
  
}
