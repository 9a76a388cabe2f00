/*
 * Gives groups dummy names, rebuilds the group search index and copies the new names into the
 * group tree. For each br_group id, a group with a Supplier record gets a trade name, a group with
 * only a Maker record keeps its name, and any other group gets a random company name from the
 * shared generator. The renames are committed before the index is built and before the tree nodes
 * are rewritten, so both of those steps run on committed names.
 */
package com.cm55.gs.dummy;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.SearchIndexHolder;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.Set;

/**
 * グループ名をサプライヤに対しては商号に、その他はランダムの会社名に変更する。
 *
 * また、グループツリーのノード名をグループ名に合わせる。
 */
public class GroupNameUpdater {

  private static final Logger log = LogFactory2.getLogger(GroupNameUpdater.class);  
  
  private Session session;
  private CompanyNameGenerator companyNameGenerator;

  public GroupNameUpdater(Session session, CompanyNameGenerator companyNameGenerator) {
    this.session = session;
    this.companyNameGenerator = companyNameGenerator;
  }
  
  public void execute(ProgressTracker progRoot) {

    if (progRoot == null) progRoot = new ProgressTracker();
    ProgressTracker progArray = progRoot.createChild(null, 3);
    
    updateGroupNames(progArray.createChild("スクランブル", 1));
    
    // インデックスを作成
    ProgressTracker info = progArray.createChild("インデックス作成", 1);
    SearchIndexHolder.SearchIndexHolderStore store = session.getStore(SearchIndexHolder.class);
    store.createIndex(info, new Class[] { Group2.class });
    session.commit(); 
    info.done();

    //グループツリーの設定
    new GroupTreeSetup(session);
    session.commit();
    
    progRoot.done();
  }

  private void updateGroupNames(ProgressTracker progRoot) {
    
    // グループ名を変更
    Maker.MakerStore makerStore = session.getStore(Maker.class);
    Supplier.SupplierStore supplierStore = session.getStore(Supplier.class);

    // 全グループについて、メーカー以外のグループの名前を変更
    Set<Long> groupIds = session.queryIds("select f_id from br_group");
    // There is one tick per group id, so the counter advances on every pass of the loop, including
    // the passes that skip maker groups.
    ProgressTracker counter = progRoot.createChild(null, groupIds.size());
    
    for (Long groupId: groupIds) {
      counter.inc();
      // The supplier test comes before the maker test, so a group that has both records is renamed
      // with a trade name rather than left alone.
      Group2 group = session.load(groupId);
      
      // グループに対してメーカーオブジェクトがあるならメーカー
      Maker maker = makerStore.findByGroupId(groupId);

      // グループに対してサプライヤーオブジェクトがあるならサプライヤー
      Supplier supplier = supplierStore.findOneByGroup(groupId);

      // サプライヤーであれば、名前をサプライヤー用に設定
      if (supplier != null) {
        // 商号、商号よみを得る
        NameYomi nameYomi = companyNameGenerator.pickTradeName(); 
        
        // 商号を更新する
        session.executeUpdate(
            "update br_group set grp_name=?, grp_yomi=? where f_id=" + group.f_id, 
            nameYomi.name, nameYomi.yomi
            );

        // groupの値も更新
        group.grp_name = nameYomi.name;
        group.setYomi(nameYomi.yomi);

        // このグループはこれで終わり
        continue;
      }
      
      // メーカーであれば変更しない
      if (maker != null) continue;
      
      // サプライヤーでもメーカーでもないグループは別の名前にする
      NameYomi nameYomi = companyNameGenerator.pickCompanyName(); 
      
      // 商号を更新する
      session.executeUpdate(
          "update br_group set grp_name=?, grp_yomi=? where f_id=" + group.f_id, 
          nameYomi.name, nameYomi.yomi
          );
      // groupの値も更新
      group.grp_name = nameYomi.name;
      group.setYomi(nameYomi.yomi);
    }
    // A single commit covers the whole loop, so all the renames are committed together.
    session.commit();
    progRoot.done();
  }

  /** グループツリーのノード名をグループ名に合わせて書き込む */
  static class GroupTreeSetup {
    
    Session session;
    
    GroupTreeSetup(Session session) {
      this.session = session;
      
      // グループツリーの設定
      ClassTree.ClassTreeStore ctStore = session.getStore(ClassTree.class);
      ClassTree ct = ctStore.getTree(ClassTree.GROUP_TREE);
      
      // The recursive visitor gives each node that has an id the current grp_name of the group
      // loaded for that id. Nodes without an id keep their name, and every child is visited either
      // way.
      new Object() {
        public void visit(String indent, ClassTree.Node node) {
          if (node.id != null) {
            Group2 group = session.load(node.id);
            node.setName(group.grp_name);
          }
          for (ClassTree.Node child: node.getChildren()) {
            visit(indent + " ", child);
          }
        }

      }.visit("", ct.getRoot());
      
      // ツリーを出力
      new Object() {
        // Prints the updated tree to standard output, adding one space of indent for each level of
        // depth.
        public void visit(String indent, ClassTree.Node node) {
          System.out.println(indent + node.getName());
          for (ClassTree.Node child: node.getChildren()) {
            visit(indent + " ", child);
          }
        }

      }.visit("", ct.getRoot());

      // Writes the renamed tree back and commits, so the tree is saved by the time the constructor
      // returns.
      ct.write(null);
      session.commit();
    }
  }
}
