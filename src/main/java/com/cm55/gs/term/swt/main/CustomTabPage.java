/*
 * Builds the "custom" tab page, where the user picks, creates, edits or deletes a stored layout
 * and sees that layout's buttons drawn below a selector row. load reads the list of layouts and
 * this terminal's selected number from the database, then calls reset to rebuild the content area.
 * Each button handler changes customTabs or currentTab, calls reset, then calls save, which writes
 * the list and the selection back. The control names and handler names given in the constructor's
 * item tree match the FieldMarker fields and MethodAnnotation methods of this class, and reset
 * uses those controls.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.Preference;
import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.main.CustomTabs;
import com.cm55.gs.db.main.MainMenu;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.ContextMenu;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.ui.BaseItem;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControlBuilder2;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.MultiChoiceDefinition;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.ArrayConverter;
import com.cm55.util.Bean;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.io.Serializable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CustomTabPage {
	
	private static final Logger logger = LogFactory2.getLogger(CustomTabPage.class);

	/**
	 * Shared holder of the shell and the name-to-function map. It is also handed to the tab editor
	 * and to the tab content builder.
	 */
	private ShellHolder context;
	
	/**
	 * Page definition that MainTabFolderBuilder adds as the first tab. Its ControllerItem has this
	 * object as controller.
	 */
	MultiChoiceDefinition.NamedItem customTab;

	//レイアウトセレクタで選択された順にタブの情報を保持する
	private CustomTabs customTabs;
	
	//現在選択されているタブ
	private CustomTabs.TabDef currentTab;

	/**
	 * The page is a vertical stack: the selector row on top, then an empty one-column grid
	 * composite that reset fills with the chosen layout.
	 */
	public CustomTabPage(ShellHolder context) {
		this.context = context;

		// セレクトボタンパネル
		Item2 selectItem = new TextItem(
				null, "",
				new BorderAttachments.HorizontalAttachments(
						// 左側ボタン
						new UDButton("selectButton", "選択", "selectLayout"),
						// レイアウト名称
						new NamedLabel("layoutLabel", ""),
						// 右側ボタン
						new ItemGroup(new Item2[] {
								new UDButton("newButton",  "新規",  "newLayout"),
								new UDButton("editButton", "編集",  "editLayout"),
								new UDButton("deleteButton",    "削除",  "deleteLayout"),
								new UDButton(null,    "ヘルプ",  "help")
								})));
		
		customTab = new MultiChoiceDefinition.NamedItem("カスタム",
				// ControllerItem その他
				new ControllerItem(this,
						new BorderAttachments.VerticalAttachments(
								// セレクタパネル
								selectItem,
								// マークされているフィールドcompositeに格納される
								new ControlBuilder2() {
									// The composite is kept in the field so that reset can add the
									// layout content as its child.
									@Override public Control createControl(Binder binder, Composite parent, Object controller) {
										composite = new Composite(parent, SWT.NONE); 
										GridLayout gridLayout = new GridLayout(1, false);
										composite.setLayout(gridLayout);
										return composite;
									}}, null)));
	}
	
	/**
	 * ロードする。
	 */
	public void load() {

		if(logger.isTraceEnabled()) logger.trace("created");

		// The session is only used for reading here and is closed in finally even if loading
		// throws.
		Session session = AppConfig.server.getDatabase().openSession();
		try {
			// The layout list comes from Preference, while the selected number comes from
			// TerminalPreference for the current terminal.
			customTabs = Preference.getPreference(session, CustomTabs.class, true);
			Setting setting = TerminalPreference.getForCurrentTerminal(session, Setting.class);
			// A negative selection leaves currentTab null, so reset shows an empty page with edit
			// and delete disabled.
			if (setting.selection >= 0) {
				currentTab = customTabs.findTab(setting.selection);
			}
		} finally {
			session.close();
		}
		
		// reset runs after the session is closed, whether or not a tab was found.
		reset();
	}
	
	/** システムに設定されていたGUIレイアウトを選択する */
	@MethodAnnotation
	public void selectLayout(SelectionEvent e) {
		// With no layouts there is nothing to list; reset also disables this button in that case.
		if (customTabs.count() == 0) return;
		
		// Menu labels are the layout titles in getTabs order, and the callback passes the chosen
		// index to getTab, so both must use the same order.
		ContextMenu menu =
			new ContextMenu(context.shell,
					new ArrayConverter<CustomTabs.TabDef,String>(String.class) {
						@Override public String convert(CustomTabs.TabDef input) {
							return input.mainTab.getTitle();
						}}
					.convertToArray(customTabs.getTabs()));
		
		menu.show(selectButton, SWT.DOWN, new PopupMenu.IndexCallback() { 
			@Override public void onSelect(Integer index) {
				// The choice is shown through reset first, then save stores its number for this
				// terminal.
				currentTab = customTabs.getTab(index);
				reset();
				save();
			}});
	}

	/**
	 * Menu index 0 creates a blank layout; any other index goes to the preset chooser.
	 */
	@MethodAnnotation public void newLayout(SelectionEvent e) {
		ContextMenu menu = new ContextMenu(context.shell,
				new String[] {"空のレイアウト", "プリセット選択"}) {
		};
		menu.show(newButton, SWT.DOWN, new PopupMenu.IndexCallback() { 
			@Override public void onSelect(Integer index) {
				if (index == 0) newBlankLayout();
				else newPresetLayout();
			}});
	}
	
	/**
	 * 新しい空白のレイアウトを作成する。
	 */
	private void newBlankLayout() {
		
		Session session = AppConfig.server.getDatabase().openSession();		
		try {

			// Passing null asks the editor for a new tab. A null result returns early, which
			// closes the session and skips save.
			MainTabEditor.Modifier modifier = new MainTabEditor.Modifier(context);
			MainTab mainTab = modifier.modify(session, null);
			if (mainTab == null) return;

			//新しいインデックスを作成
			currentTab  = customTabs.addTab(mainTab);
			reset();
			
		} finally {
			session.close();
		}
		
		// save runs after the finally block, so its own session opens only after this one is
		// closed.
		save();
	}

	/**
	 * 新しいプリセットレイアウトを作成する。
	 */
	private void newPresetLayout() {
		
		PresetSelectDialog.PresetSelectPanel presetSelectPanel = new PresetSelectDialog.PresetSelectPanel(context.shell);
		MainMenu selected = presetSelectPanel.select(null);
		// A null result from the preset chooser leaves the list and the selection unchanged.
		if (selected == null) return;

		try {
			// Any exception from parsing, reset or save shows a notice. If it comes after addTab,
			// the new tab is already in customTabs.
			MainTab mainTab = MainTab.parse(selected.xml);
			currentTab = customTabs.addTab(mainTab);
			reset();
			save();
		} catch (Exception ex) {
			SwtUtils.showNotice(context.shell, "内部エラーです："+ex.getMessage());
		}	
	}
	
	/**
	 * 現在選択されているレイアウトを変更する。
	 */
	@MethodAnnotation
	public void editLayout(SelectionEvent e) {
		// reset also disables the edit button in this case.
		if (currentTab == null) return;
		
		Session session = AppConfig.server.getDatabase().openSession();
		try {
		
			MainTab mainTab = currentTab.mainTab;

			MainTabEditor.Modifier modifier = new MainTabEditor.Modifier(context);
			// The editor gets the current MainTab and returns a replacement or null.
			mainTab = modifier.modify(session, mainTab);

			if (mainTab == null) return;
			
			if (logger.isTraceEnabled()) logger.trace("replace "+mainTab.getTitle());
			// The replacement is stored under the same number, so the per-terminal selection stays
			// valid.
			currentTab = customTabs.putTab(currentTab.number, mainTab);
	
			reset();

		} finally {
			session.close();
		}
		
		save();
	}

	/**
	 * 現在選択されているレイアウトを削除する。
	 */
	@MethodAnnotation
	public void deleteLayout(SelectionEvent e) {
		if (currentTab == null) return;
		
		boolean yes = SwtUtils.askRetry(context.shell, "この設定を削除しますか？");
		// Only a true answer from the question continues to the delete.
		if (yes == false) return;
		
		// Clearing currentTab makes reset empty the content and disable edit and delete, and save
		// then stores the selection as -1.
		customTabs.removeTab(currentTab.number);
		currentTab = null;
		reset();
		
		save();
	}
		
	/**
	 * ヘルプボタンが押された。
	 */
	@MethodAnnotation public void help(SelectionEvent e) {
		new HelpPage("window/custom/index.html").show();
	}
	
	@FieldMarker public Label2 layoutLabel;

	/** 選択ボタン */
	@FieldMarker public Button selectButton;

	/** 新規ボタン */
	@FieldMarker public Button newButton;
	
	/** 編集ボタン */
	@FieldMarker public Button editButton;

	@FieldMarker public Button deleteButton;

	//メインのコンポジット
	@FieldMarker public Composite composite;

	//コンテンツのコンポジット
	private Composite contentComposite;
	
	
	/**
	 * 初期化する。
	 */
	private void reset() {
		if (logger.isTraceEnabled()) logger.trace("reset");
		
		// Disposing the old content first means only one layout is shown at a time.
		if (contentComposite != null) {
			contentComposite.dispose();
			contentComposite = null;
		}

		selectButton.setEnabled(customTabs.count() > 0);
		editButton.setEnabled(currentTab != null);
		deleteButton.setEnabled(currentTab != null);
		// With no layout the label is blanked and the shell is packed, so it can shrink to the
		// selector row.
		if (currentTab == null) {
			layoutLabel.setText("");
			context.shell.pack();
			return;
		}

		try {
			MainTab mainTab = currentTab.mainTab;

			// 機能のマッピングを設定する
			mainTab.setMainFuncs(context.mainFuncs);
			if(logger.isTraceEnabled()) logger.trace("title "+mainTab.getTitle());

			layoutLabel.setText(mainTab.getTitle());

			// The content is built with the same builder as the fixed tabs and bound into a new
			// composite with this page as controller.
			BaseItem item = MainTabFolderBuilder.createTabContent(context, mainTab);
			Binder binder = new Binder();
			contentComposite = new Composite(composite, SWT.NONE);
			binder.bind(contentComposite, this, item);
			// The composite is laid out again and then the shell is packed, so the window resizes
			// to fit the new layout.
			composite.layout(true);
			context.shell.pack();

		} catch(Exception ex) {
			// Errors are only printed. By then the label may already hold the new title while the
			// content is missing.
			ex.printStackTrace();
		}
	}

	
	/**
	 * Per-terminal record of the selected TabDef number, written by save and read by load.
	 */
	@Bean static public class Setting implements Serializable {
		private static final long serialVersionUID = 1L;
		//-1の場合は未選択
		public int selection = -1;	
		
		public Setting() {}
		/**
		 * Used by save to store the current tab number.
		 */
		private Setting(int selection) {
			this.selection = selection;
		}
	}
	
	private void save() {
		Session session = AppConfig.server.getDatabase().openSession();		
		try {
			// If writing the layout list fails, save returns without storing the selection and
			// without commit, and finally still closes the session.
			try {
				Preference.setPreference(session, customTabs);
			} catch(Exception e) {
				return;
			}
			if (currentTab == null) {
				TerminalPreference.setForCurrentTerminal(session, new Setting());				
			} else {
				TerminalPreference.setForCurrentTerminal(session, new Setting(currentTab.number));
			}
			// The list and the selection are committed together in one commit.
			session.commit();
		} finally {
			session.close();
		}		
	}

}
