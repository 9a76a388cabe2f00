/*
 * Builds the definition of the main window's tab folder: the custom page first, then one page per
 * fixed tab. The constructor walks every tab, group and slot once to build a tree of nodes and a
 * name-to-MenuAction map, and stores both in a ShellHolder shared by all pages. It then builds
 * each fixed page from its groups, turning separators into spacer labels and enabled functions
 * into buttons that call execute. load only passes through to the custom page, whose reset works
 * on that page's controls.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.ObjectTreeNode;
import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.GroupElement;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.db.main.MenuAction;
import com.cm55.ui.BaseItem;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MultiChoiceDefinition;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

/**
 * タブフォルダを構築する。
 * 
 */
public class MainTabFolderBuilder {

	private static final Logger logger = LogFactory2.getLogger(MainTabFolderBuilder.class);

	/**
	 * Kept so that load can reach the custom page later.
	 */
	private CustomTabPage customTabPage;

	
	private MultiChoiceDefinition tabFolder;

	public MainTabFolderBuilder(Shell shell) {

		// The one holder shared by every page. The shell, the node tree and the function map are
		// all set here before any page is built.
		ShellHolder environ = new ShellHolder();
		environ.shell = shell;

		// 必要なすべてのタブを初期化する
		MainTab[] tabDefinitions = {
				new HomeTab(),
				new GoodsTab(),
				new PurchaseTab(),
				new PaymentTab(),
				new StockTab(), 
				new SalesTab(),
				new RegisterTab(),
				new DeliveryPaymentTab(),
				new ReportTab(),
				new PhlTab(),
				AppConfig.secureMode ? null : new ServerTab(),
				new MaintenanceTab(),
				new SettingTab(),
				(AppConfig.traceEnabled ? new DevelopmentTab() : null)
		};

		// 全機能を関数名からマッピングする
		environ.rootNode = new ObjectTreeNode("ルート");
		environ.mainFuncs = new HashMap<String,MenuAction>();
		for (MainTab tab: tabDefinitions) {
			// Null entries come from secureMode or traceEnabled and are skipped here and in the
			// page loop below.
			if (tab == null) continue;
			ObjectTreeNode tabNode = new ObjectTreeNode(tab.getTitle());
			environ.rootNode.addChild(tabNode);
			for (FuncGroup group: tab.getGroups()) {
				ObjectTreeNode groupNode = new ObjectTreeNode(group.getTitle());
				tabNode.addChild(groupNode);
				for (GroupElement slot: group.getSlots()) {

					// Separators also get a node, so the tree mirrors every slot, but only
					// FuncHolder functions go into the map.
					ObjectTreeNode funcNode = new ObjectTreeNode(slot);
					groupNode.addChild(funcNode);					
					if (slot instanceof FuncSeparator) continue;

					FuncHolder holder = (FuncHolder)slot;
					MenuAction mainFunc = holder.getFunction();

					// The assert only runs with assertions enabled. Otherwise a repeated name is
					// overwritten, so if two tabs both used "bankList", the map would hold the
					// later one.
					assert !environ.mainFuncs.containsKey(mainFunc.getName()) : "Duplicated:"+mainFunc.getName();
					environ.mainFuncs.put(mainFunc.getName(), mainFunc);
				}
			}
		}

		if (logger.isTraceEnabled()) {
			logger.trace("funcMap");
			// A sorted copy of the keys, used only for the trace log.
			String[] names = environ.mainFuncs.keySet().toArray(new String[0]);
			Arrays.sort(names);
			for (String name: names) {
				logger.trace(" "+name);
			}
		}
						
		List<MultiChoiceDefinition.NamedItem> tabPages = new ArrayList<MultiChoiceDefinition.NamedItem>();

		// カスタムタブのページを初期化する
		customTabPage = new CustomTabPage(environ);
		tabPages.add(customTabPage.customTab);
		
		for (MainTab tabDef: tabDefinitions) {
			if (tabDef == null) continue;
			tabPages.add(MainTabFolderBuilder.createTabPage(environ, tabDef));
		}
		
		tabFolder = 
			new MultiChoiceDefinition (
					null, null, 
					tabPages.toArray(new MultiChoiceDefinition.NamedItem[0]));

	}
	
	public MultiChoiceDefinition getTabFolder() {		
		return tabFolder;
	}

	/**
	 * タブフォルダをロードする。
	 */
	public void load() {
		customTabPage.load();
	}
	

	/**
	 * Pairs the tab title with content built by createTabContent.
	 */
	private static MultiChoiceDefinition.NamedItem createTabPage(ShellHolder environ, MainTab tab) {
		
		MultiChoiceDefinition.NamedItem namedItem = new MultiChoiceDefinition.NamedItem(
				tab.getTitle(),
				createTabContent(environ, tab));		
		return namedItem;		
	}

	/**
	 * Package-private, so CustomTabPage.reset builds custom layouts the same way. One panel is
	 * made per group, and all panels sit side by side in the first slot of a horizontal
	 * attachment; the other two slots are null.
	 */
	static BaseItem createTabContent(ShellHolder context, MainTab maintab) {

		// 各グループはパネルに囲まれる
		FuncGroup groups[] = maintab.getGroups();
		Item2[] udGroups = new Item2[groups.length];
		for (int group = 0; group < groups.length; group++) {
			udGroups[group] = createGroupPanel(context, groups[group]);
		}

		BorderAttachments.HorizontalAttachments attachments = new BorderAttachments.HorizontalAttachments(
				new ItemGroup(udGroups),
				null,
				null);
		
		return attachments;
		
	}

	
	/**
	 * Builds one titled panel per group, taking the slots in order.
	 */
	private static TextItem createGroupPanel(final ShellHolder environ, FuncGroup group) {

		// ボタンのレイアウト
		GroupElement elements[] = group.getSlots();
		List<Item2> list = new ArrayList<Item2>();
		for (GroupElement slot : elements) {
			
			if (slot instanceof FuncSeparator) {
				// 上下の間にセパレータを入れる
				list.add(new LabelItem(null, ""));
				continue;
			}
			
			FuncHolder funcHolder = (FuncHolder) slot;
			// Every function in a FuncHolder must be a NamedFunc, or this cast throws.
			final NamedFunc function = (NamedFunc)funcHolder.getFunction();
			if (function == null) continue;
			// A disabled function gets no button, but the constructor has already placed it in the
			// name map.
			if (!function.isEnabled()) continue;
			// Set before the button exists, so execute can use shellHolder.shell when it runs.
			function.shellHolder  =environ;
			// UDButton gets this object with one MethodAnnotation method as its listener, instead
			// of a method name as in CustomTabPage.
			Object listener = new Object() {
				@MethodAnnotation
				public void processEvent(SelectionEvent e) {
					function.execute();
				}
			};
			list.add(new UDButton(null, slot.getTitle(), listener));

		}
		
		// The spacers and buttons are listed under the group title in slot order.
		return new TextItem(null, group.getTitle(), new ItemList(list.toArray(new Item2[0])));		
	}

	
	
}
