package com.cm55.gs.swt.browse.tree;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.swt.lock.tree.delegate.ObjectItemDelegate;
import com.cm55.gs.swt.lock.tree.item.DuplicatedItemEvent;
import com.cm55.gs.swt.lock.tree.item.ItemDelegateFactory;
import com.cm55.util.MethodAnnotation;

/** アイテムパネルがノードのアイテムをデリゲートで表示し、重複アイテムの別の所属ノードを知らせること（Xvfbで実行） */
public class ItemPanelTest {

  public static class Recorder {
    public final List<DuplicatedItemEvent> events = new ArrayList<>();
    @MethodAnnotation
    public void duplicated(DuplicatedItemEvent e) { events.add(e); }
  }

  @Test
  public void showsNodeItemsAndReportsDuplicates() {
    Display display = Display.getDefault();
    Shell shell = new Shell(display);
    try {
      ClassTree tree = new ClassTree();
      Node first = new Node(tree), second = new Node(tree);
      tree.getRoot().addChild(first);
      tree.getRoot().addChild(second);
      first.getItems().add(new ClassTree.Item(tree, 10L));
      first.getItems().add(new ClassTree.Item(tree, 11L));
      second.getItems().add(new ClassTree.Item(tree, 11L));

      ItemPanel panel = new ItemPanel(true);
      panel.setItemManager(new ItemDelegateFactory() {
        @Override
        public ObjectItemDelegate getItemDelegate(ItemPanel p, Node node) {
          return new ObjectItemDelegate() {
            @Override
            public String getColumnText(int row, int column, boolean duplicated) {
              return items[row].id + (duplicated ? "*" : "");
            }
          };
        }
      });
      panel.createControl(shell);
      Recorder recorder = new Recorder();
      panel.addListener(DuplicatedItemEvent.class, recorder, "duplicated");

      panel.showNode(first);
      assertEquals(2, panel.getTable().getItemCount());
      assertEquals("10", panel.getTable().getItem(0).getText(0));
      assertEquals("11*", panel.getTable().getItem(1).getText(0));

      panel.selectItem(11L);
      assertArrayEquals(new Long[] {11L}, panel.getSelectedIds());
      panel.getTable().notifyListeners(SWT.DefaultSelection, new org.eclipse.swt.widgets.Event());
      assertEquals(1, recorder.events.size());
      assertSame(second, recorder.events.get(0).node);
    } finally {
      shell.dispose();
    }
  }
}
