/*
 * Builds a virtual tree for maker-based handlers by copying the maker category tree. Each category
 * node becomes a MakerNode with a null id, and each maker item in a category becomes a child
 * MakerNode carrying the maker id and its group name. Subclasses set the title and fill items into
 * this structure.
 */
package com.cm55.gs.bl.maker.tree;

import com.cm55.gs.db.TableRegistry;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeHandler;
import com.cm55.gs.db.br.ClassTree.ClassTreeStore;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.HashMap;
import java.util.Map;

public abstract class MakerTreeBase extends ClassTreeHandler {

	private static final Logger log = LogFactory2.getLogger(MakerTreeBase.class);

	protected Session session;

	protected String title = "";

	protected MakerTreeBase(ClassTree classTree) {
		super(classTree);
		assert(classTree.isVirtual());
		this.session = classTree.getSession();
	}

	@Override
	public boolean acceptsDrop() {return false;}

	@Override
	public Node adjustNodes(Node aRoot) {
		// The handled tree is virtual, so its nodes come from buildTree rather than from stored
		// rows, and no existing root is expected.
		assert(aRoot == null);
		if (log.isTraceEnabled()) log.trace("adjustNodes ... ");
		return buildTree();
	}

	private Node buildTree() {

		// メーカー事業者区分一のツリーを取得する
		ClassTreeStore treeStore = session.getStore(ClassTree.class);
		ClassTree makerBasic = treeStore.getTree(TableRegistry.makerCategoryOne);

		// メーカーIDからメーカー名称へのマップを構築する
		QueryResult qr = session.query("select M.f_id,G.grp_name from gs_maker M left outer join br_group G on M.mkr_group_id=G.f_id");
		// A maker with no group gets a null name through the outer join.
		Map<Long,String> _makerMap = new HashMap<>();
		try {
			while (qr.next()) _makerMap.put((Long)qr.getObject(0), (String)qr.getObject(1));
		} finally {		
			qr.close();			
		}
		final Map<Long,String> makerMap = _makerMap;

		// makerNodeを再帰的に構築する。
		// メーカーNodeの子供は分類Nodeか、アイテムから作ったメーカーNode
		return (Node)new Object() {

			MakerNode build(Node node) {
				MakerNode newNode = new MakerNode(tree, null, node.getName());
				for (Node child: node.children()) newNode.addChild(build(child));
				// Child categories are added before maker nodes, so within a category the
				// sub-categories come first.
				addItems(node, newNode);
				return newNode;
			}

			void addItems(Node node, MakerNode newNode) {
				for (Item item: node.getItems()) {					
					Node subNode = new MakerNode(tree, item.id, makerMap.get(item.id));
					newNode.addChild(subNode);
				}
			}

		}.build(makerBasic.getRoot());
	}


	public static class MakerNode extends Node {
		private MakerNode(ClassTree tree, Long id, String name) {
			super(tree);
			this.id = id;
			this.name = name;
		}
	}
}
