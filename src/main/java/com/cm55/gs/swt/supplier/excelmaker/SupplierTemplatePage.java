/*
 * Lists a supplier's import templates in a combo, keeps track of the current template, and opens a
 * ColumnEditPage window to edit it. setSupplier resets the combo and buttons and selects the first
 * template. Combo selection, new and delete all go through changeTemplate, which fires a
 * BoundTemplateRef only when the template reference actually changes. The editor window is created
 * lazily by openEditor, kept in templateEditor and cleared by its onClosed callback; updateEditor
 * only retargets an editor that is already open. The edit and delete buttons are enabled exactly
 * when a template is selected.
 */
package com.cm55.gs.swt.supplier.excelmaker;

import com.cm55.gs.bl.supplier.xls.Template;
import com.cm55.gs.bl.supplier.xls.Templates;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ChoiceVar;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.InputDialog;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;

/** 業者ごとの読込設定のテンプレートのリスト表示、切り替え、編集 */
public class SupplierTemplatePage extends BasePanel {

	private final static Log log = LogFactory.getLog(SupplierTemplatePage.class);

	/** 業者 */
	protected Supplier supplier;

	/** カレントテンプレート */
	protected Template template;

	/**
	 * Its items are the template names in Templates order, so a combo index is used directly as a
	 * template index.
	 */
	@FieldMarker public Combo templateCombo;

	@FieldMarker public Button editTemplButton;

	@FieldMarker public Button newTemplButton;

	@FieldMarker public Button delTemplButton;

	/**
	 * Non-null only between openEditor and the window's onClosed callback.
	 */
	protected ColumnEditPage.ColumnEditPageFactory templateEditor;

  public SupplierTemplatePage() {
    
    // The combo fills the centre and the edit, delete and new buttons sit to its right.
    panelItem = new ControllerItem(this, 
      new BorderAttachments.Horizontal(
        null,
        new ChoiceVar("templateCombo", new String[]{}, "templateSelection"),        
        new ItemGroup(new Item2[] {
          new UDButton("editTemplButton", "編集", "editTemplate"),
          new UDButton("delTemplButton", "削除", "delTemplate"),
          new UDButton("newTemplButton", "新規", "newTemplate")
        })
      )      
    );
  }

  @Override
  protected void initControls() {
    
  }
  

	/** 業者を設定する */
	public void setSupplier(Supplier supplier) {
		if (log.isTraceEnabled()) log.trace("setSupplier " + supplier);
		// Closes any open editor first, so it does not stay on the previous supplier's template.
		closeEditor();
		this.supplier = supplier;

		// テンプレートの有無
		if (supplier == null) {
			templateCombo.setItems(new String[0]);
			templateCombo.setEnabled(false);
			newTemplButton.setEnabled(false);
			editTemplButton.setEnabled(false);
			delTemplButton.setEnabled(false);
			changeTemplate(null);
			return;
		}
		Templates templates = supplier.getTemplates();
		templateCombo.setItems(templates.getNames());
		// With zero templates the combo is disabled but New stays enabled, so the first template
		// can still be created.
		templateCombo.setEnabled(templates.getCount() > 0);
		newTemplButton.setEnabled(true);
		if (templates.getCount() == 0) {
			editTemplButton.setEnabled(false);
			delTemplButton.setEnabled(false);
			changeTemplate(null);
			return;
		}
		editTemplButton.setEnabled(true);
		delTemplButton.setEnabled(true);
		templateCombo.select(0);
		changeTemplate(templates.getTemplate(0));
	}

	public Supplier getSupplier() {
		return supplier;
	}

	/** カレントテンプレートを切り替え、変わっていればイベントを発行する */
	protected void changeTemplate(Template newTemplate) {
		// Compares by reference: setting the same template twice fires once, and null followed by
		// null fires nothing.
		boolean changed = template != newTemplate;
		template = newTemplate;
		if (changed) fireEvent(new BoundTemplateRef(template));
	}

	/** テンプレート選択 */
	@MethodAnnotation
	public void templateSelection(SelectionEvent e) {
		int index = templateCombo.getSelectionIndex();
		if (log.isTraceEnabled()) log.trace("templateSelection (by combo) " + index);
		// -1 means nothing is selected; the editor is closed and the current template cleared.
		if (index < 0) {
			closeEditor();
			editTemplButton.setEnabled(false);
			delTemplButton.setEnabled(false);
			changeTemplate(null);
			return;
		}

		Templates templates = supplier.getTemplates();
		Template newTemplate = templates.getTemplate(index);
		changeTemplate(newTemplate);
		// An open editor switches to the newly selected template; no editor is opened here.
		updateEditor(newTemplate);
		editTemplButton.setEnabled(true);
		delTemplButton.setEnabled(true);
	}

	@MethodAnnotation
	public void newTemplate(SelectionEvent e) {
		String name = InputDialog.promptText(newTemplButton,
			"新規読込設定",
			"新しい読込設定の名称を入力してください",
			null, 42);
		// A null result means the prompt was cancelled, and nothing is created.
		if (name == null) return;
		Templates templates = supplier.getTemplates();
		Template newTemplate = templates.createTemplate(name);

		String[] names = templates.getNames();
		templateCombo.setItems(names);
		templateCombo.setEnabled(true);
		// The new template is taken to be the last name in the list.
		templateCombo.select(names.length -1);
		editTemplButton.setEnabled(true);
		delTemplButton.setEnabled(true);
		changeTemplate(newTemplate);
		openEditor(newTemplate);
	}

	/**　テンプレートの編集ボタンが押された */
	@MethodAnnotation
	public void editTemplate(SelectionEvent e) {
		// Does nothing when no template is current.
		if (template == null) return;
		openEditor(template);
	}

	/** テンプレートの削除 */
	@MethodAnnotation
	public void delTemplate(SelectionEvent e) {
		int index = templateCombo.getSelectionIndex();
		if (index < 0) return;
		boolean yes = SwtUtils.askRetry(delTemplButton.getShell(),
			 "読込設定「" + template.getName() + "」を削除しますか？");
		if (!yes) return;
		// Listeners are told there is no template before it is removed from the supplier.
		changeTemplate(null);
		Templates templates = supplier.getTemplates();
		// The index comes from the combo, which follows the same order as Templates.
		boolean r = templates.removeTemplate(index);
		assert r == true;

		if (log.isTraceEnabled()) log.trace("setItems " + templates.getNames().length);
		templateCombo.setItems(templates.getNames());
		templateCombo.setEnabled(templates.getCount() > 0);
		// After removal the combo has no selection, so edit and delete are disabled until one is
		// chosen.
		editTemplButton.setEnabled(false);
		delTemplButton.setEnabled(false);
		closeEditor();
	}

	protected void openEditor(Template template) {
		if (templateEditor == null) {
			// The anonymous subclass clears the field when the window closes, so the next
			// openEditor builds a new window.
			templateEditor = new ColumnEditPage.ColumnEditPageFactory(editTemplButton) {
				@Override
				protected void onClosed() {
					SupplierTemplatePage.this.templateEditor = null;
				}
			};
			// Opened with this panel's session, only when the window is first created.
			templateEditor.open(session);
		}
		// Runs for both a new and an existing window, so the editor always shows the requested
		// template.
		templateEditor.setTemplate(template);
	}

	protected void updateEditor(Template template) {
		if (templateEditor != null) {
			templateEditor.setTemplate(template);
		}
	}

	protected void closeEditor() {
		if (templateEditor != null) {
			// The field itself is cleared only by the onClosed callback, not here.
			templateEditor.close();
		}
	}

	public class TemplateRef {
		/**
		 * May be null when no template is selected.
		 */
		public final Template template;

		protected TemplateRef(Template template) {
			this.template = template;
		}
	}

	public class BoundTemplateRef extends TemplateRef {
		/**
		 * The private constructor means only this page creates these events, through
		 * changeTemplate.
		 */
		private BoundTemplateRef(Template template) {
			super(template);
		}
	}
}
