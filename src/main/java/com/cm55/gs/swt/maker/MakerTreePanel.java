/*
 * Supplies the action menu and icons for a maker tree, and moves the tree's selection to follow
 * maker selections made elsewhere. open fetches the Maker store from the node panel's session and
 * subscribes makerSelection to its RecordSelectionEvent. close unsubscribes using the store saved
 * by open, so open must run first. A selection naming exactly one maker moves the tree to that
 * maker's node when the node exists.
 */
package com.cm55.gs.swt.maker;

import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.orm.RecordSelectionEvent;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.goods.GoodsNodeActions;
import com.cm55.gs.swt.tree.ActionMenu;
import com.cm55.gs.swt.tree.NodeActions;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.graphics.Image;

/**
 * メーカーツリー
 */
public class MakerTreePanel extends NodeActions {

	private static final Log log = LogFactory.getLog(MakerTreePanel.class);

	protected Maker.MakerStore makerService;

	@Override
	public ActionMenu getMenu() {
		return new ActionMenu(
				new ExpandAllAction(), new CollapseAllAction(), new PrintTreeAction(), new GoodsNodeActions.PrintGoodsAction());
	}

	@Override
	public Image getImage(Object element) {
		Node node = (Node) element;
		// Nodes without an id get the box icon; every node with an id gets the maker icon.
		if (node.id == null)
			return Icons.arrboxIcon;
		return Icons.makerIcon;
	}

	@Override
	protected void open() {
		if (log.isTraceEnabled())
			log.trace("open");

		// メーカー選択サービスを取得する
		this.makerService = (Maker.MakerStore) nodePanel.getSession().getStore(Maker.class);
		// メーカーに選択イベントがあった場合、それを受ける
		this.makerService.addChildListener(RecordSelectionEvent.class, this, "makerSelection");
	}

	@Override
	protected void close() {
		if (log.isTraceEnabled())
			log.trace("close");
		// This uses the store saved in open; if close ran before open, makerService would still be
		// null.
		this.makerService.removeListener(RecordSelectionEvent.class, this);
	}

	@MethodAnnotation
	protected void makerSelection(RecordSelectionEvent<Maker> e) {
		// Events whose sender is this tree's own node panel are skipped, so the tree does not
		// react to its own selections.
		if (e.sender == this.nodePanel)
			return;

		if (log.isTraceEnabled())
			log.trace("makerSelection " + e);

		// メーカーが一つだけ選択されている状態でなければ対処しない
		if (!e.isUnique())
			return;
		Maker maker = e.getRecord();
		if (log.isTraceEnabled())
			log.trace("maker " + maker);

		// 対象のノードを取得する。
		ClassTree classTree = nodePanel.getClassTree();
		// The lookup uses the maker's f_id. A maker with no node in the current tree leaves the
		// selection unchanged.
		ClassTree.Node node = classTree.findNode(maker.f_id);
		if (node == null) {
			if (log.isTraceEnabled())
				log.trace("no node");
			return;
		}
		nodePanel.selectNode(node);
	}
}
