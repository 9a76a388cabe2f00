/*
 * Keeps the current choice within an ImportTemplate list: a select button opens a menu of names, a
 * label shows the chosen name, and buttons edit, delete or add templates. Each change of selection
 * is published as SelectedTemplate, subscribes the label to the template's name changes, and is
 * pushed into the editor window if one is open. The panel keeps at most one editor window open.
 * setTemplateList resets everything, closing the editor and selecting the first entry. All buttons
 * stay disabled until a list is set.
 */
package com.cm55.gs.swt.imp;

import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.menu.ContextMenu;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * テンプレートの選択パネル
 */
public class TemplateSelectionPanel extends BasePanel {

  private static final Logger log = LogFactory2
      .getLogger(TemplateSelectionPanel.class);

  @FieldMarker
  public Button selectButton;

  @FieldMarker
  public Label2 selectionLabel;

  @FieldMarker
  public Button editButton;

  @FieldMarker
  public Button deleteButton;

  @FieldMarker
  public Button newButton;

  /**
   * Null until setTemplateList is called; a null list keeps the new button disabled.
   */
  private ImportTemplate.AList templateList;

  private ImportTemplate currentTemplate;

  public TemplateSelectionPanel() {
    panelItem = new ControllerItem(this, new BorderAttachments.HorizontalAttachments(
        new UDButton("selectButton", "選択", "selectByMenu"), new NamedLabel(
            "selectionLabel", ""), new ItemGroup(new UDButton("editButton",
                "編集", "editTemplate"), new UDButton("deleteButton", "削除",
                "deleteTemplate"), new UDButton("newButton", "新規",
                    "newTemplate"))));
  }

  /**
   * Widgetの初期化
   */
  @Override
  protected void initWidgets() {

    // All four buttons start disabled; setTemplateList and selectTemplate enable them once a list
    // exists.
    selectButton.setEnabled(false);
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
    newButton.setEnabled(false);

  }

  public void setTemplateList(ImportTemplate.AList templateList) {
    if (log.isTraceEnabled()) log.trace("setTemplateList "
        + templateList);
    // The editor is closed first so it cannot stay open on a template from the previous list.
    closeEditor();
    this.templateList = templateList;
    if (templateList == null) {
      newButton.setEnabled(false);
      selectTemplate(null);
      return;
    }
    newButton.setEnabled(true);
    selectFirst();
  }

  public void selectFirst() {
    if (templateList == null || templateList.getCount() == 0) {
      selectTemplate(null);
    }
    else {
      selectTemplate(templateList.getTemplate(0));
    }
  }

  private void selectTemplate(ImportTemplate newTemplate) {
    if (log.isTraceEnabled()) log.trace("selectTemplate "
        + newTemplate);
    // Selecting the template that is already current does nothing and publishes nothing; the
    // comparison is by identity.
    if (currentTemplate == newTemplate) return;

    if (currentTemplate != null)
      currentTemplate.registerListener(ImportTemplate.NameChangedEvent.class, this);

    currentTemplate = newTemplate;
    selectionLabel.setText(currentTemplate == null ? "" : currentTemplate
        .getName());

    // 選択パネルは選択変更を通知
    publish(new SelectedTemplate(currentTemplate));

    if (currentTemplate == null) {
      closeEditor();
    }
    else {
      // The label now follows renames made in the editor through templateNameChanged.
      currentTemplate.registerNamedListener(ImportTemplate.NameChangedEvent.class, this,
          "templateNameChanged");
      updateEditor(currentTemplate);
    }

    // 編集可能かをセット
    selectButton.setEnabled(templateList != null && templateList.getCount() > 0);
    editButton.setEnabled(currentTemplate != null);
    deleteButton.setEnabled(currentTemplate != null);
  }

  @MethodAnnotation
  public void templateNameChanged(ImportTemplate.NameChangedEvent event) {
    selectionLabel.setText(event.name);
  }

  @MethodAnnotation
  public void selectByMenu(SelectionEvent event) {
    if (log.isTraceEnabled()) log.trace("selectByMenu");
    // Menu positions match list indices, so the chosen index can be passed straight to
    // getTemplate.
    new ContextMenu(getShell(), templateList.getNames()).show(selectButton,
        SWT.DOWN, new PopupMenu.IndexCallback<Integer>() {
      @Override
      public void onIndex(Integer index) {
        selectTemplate(templateList.getTemplate(index));
      }
    });
  }

  @MethodAnnotation
  public void newTemplate(SelectionEvent event) {
    if (log.isTraceEnabled()) log.trace("newTemplate");
    // The new template gets a placeholder name and opens in the editor straight away, so the user
    // can rename it.
    ImportTemplate newTemplate = templateList.addTemplate("(無題)");
    selectTemplate(newTemplate);
    openEditor(newTemplate);
  }

  @MethodAnnotation
  public void editTemplate(SelectionEvent event) {
    if (log.isTraceEnabled()) log.trace("editTemplate");
    if (currentTemplate != null) openEditor(currentTemplate);
  }

  /**
   * 削除指示
   */
  @MethodAnnotation
  public void deleteTemplate(SelectionEvent event) {
    if (log.isTraceEnabled()) log.trace("deleteTemplate");
    if (currentTemplate == null) return;
    boolean yes = SwtUtils.askRetry(deleteButton.getShell(),
        "読込設定「" + currentTemplate.getName() + "」を削除しますか？");
    if (!yes) return;

    boolean r = templateList.removeTemplate(currentTemplate);
    assert r;
    // After removal the first template is selected; if the list is now empty the null selection
    // closes the editor and disables edit and delete.
    selectFirst();
  }

  /**
   * At most one editor window; onClose clears this reference so the next openEditor creates a
   * fresh window.
   */
  private ImportTemplateEditor.ImportTemplateEditorFactory templateEditor;

  private void openEditor(ImportTemplate template) {
    if (templateEditor == null) {
      templateEditor = new ImportTemplateEditor.ImportTemplateEditorFactory(editButton) {
        @Override
        protected void onClose() {
          templateEditor = null;
        };
      };
      // Opened only when no editor exists; later calls just switch its template.
      templateEditor.open(session);
    }
    templateEditor.setTemplate(template);
  }

  /**
   * Only refreshes an editor that is already open and never opens one.
   */
  private void updateEditor(ImportTemplate template) {
    if (templateEditor != null) templateEditor.setTemplate(template);
  }

  private void closeEditor() {
    if (templateEditor != null) templateEditor.close();
  }

  /**
   * Wraps a template for published events; in SelectedTemplate the template is null when nothing
   * is selected.
   */
  public class TemplateHolder {

    public final ImportTemplate template;

    protected TemplateHolder(ImportTemplate template) {
      this.template = template;
    }

  }

  /**
   * 選択中テンプレートを通知
   */
  public class SelectedTemplate extends TemplateHolder {
    private SelectedTemplate(ImportTemplate template) {
      super(template);
    }
  }

}
