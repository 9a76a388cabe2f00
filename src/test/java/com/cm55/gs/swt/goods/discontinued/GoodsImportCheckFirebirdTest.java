/*
 * Imports four rows into a fresh Firebird database through the goods import check dialog, then
 * checks the stored goods. The model gets the raw rows, a register template and the session, then
 * code and name functions on columns 0 and 1, then a duplicate check. The dialog is shown with a
 * callback queued on the display that reads the skip button, disables row 0, runs the import and
 * closes, so `showDialog` returns only after the import has run.
 */
package com.cm55.gs.swt.goods.discontinued;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.cm55.gs.bl.search.GoodsSearchQuery;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.imp.GoodsColumnFunc;
import com.cm55.gs.db.goods.imp.GoodsImportModel;
import com.cm55.gs.db.goods.imp.GoodsRegisterImportTemplate;
import com.cm55.gs.db.setup.DatabaseCreatorTest;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.TestDisplay;

/**
 * 商品インポート：読込設定が商品コード列を割り当てていれば、確認画面は最初からそのコードで登録するようになっていて、
 * 見出し行を外して登録すると商品はそのコードで検索でき、ファイル内で重複したコードの行には他のコードが付く（Xvfb上で動かす）。
 */
public class GoodsImportCheckFirebirdTest {

  @Test
  void codesOfTheCodeColumnAreKeptAndADuplicateGetsAnother() throws Exception {
    DatabaseCreatorTest.FreshDatabase fresh = new DatabaseCreatorTest.FreshDatabase("goodsimp");
    Session session = fresh.database.getSession();
    Shell owner = TestDisplay.owner();
    try {
      GoodsImportModel model = new GoodsImportModel();
      // Row 0 is a heading row, and code 5000 appears twice, on 緑茶 and 番茶, so the duplicate branch
      // is exercised.
      model.setData(new String[][] { { "商品コード", "名称" }, { "5000", "緑茶" }, { "5001", "烏龍茶" }, { "5000", "番茶" } });
      GoodsRegisterImportTemplate template = new GoodsRegisterImportTemplate();
      model.setTemplate(template);
      model.load(session);
      template.getColumn(0).addFunc(new GoodsColumnFunc.Code());
      template.getColumn(1).addFunc(new GoodsColumnFunc.Name());
      model.checkDuplicates(null);

      GoodsImportCheck.Checker checker = new GoodsImportCheck.Checker(owner);
      boolean[] codesKept = new boolean[1];
      // Queued before `showDialog`, so it runs once the dialog's event loop dispatches, with the
      // panel already built for this model.
      Display.getDefault().asyncExec(() -> {
        GoodsImportCheck panel = checker.getPanel();
        codesKept[0] = panel.skipButton.getSelection();
        // Disabling row 0 leaves the heading out; the check at the end, that nothing named 名称
        // exists, depends on this.
        panel.rowsModel.setEnabled(0, false);
        panel.rowsModel.execute(null);
        checker.close();
      });
      checker.showDialog(session, model);

      assertTrue(codesKept[0]);
      Goods.GoodsStore store = session.getStore(Goods.class);
      assertEquals("緑茶", store.findByCode(5000).gds_name);
      assertEquals("烏龍茶", store.findByCode(5001).gds_name);
      GoodsSearchQuery query = new GoodsSearchQuery(session);
      query.search(null, "番茶");
      Goods second = session.getRecord(query.getResultIds().get(0));
      // The later 5000 row must get some other code; the test pins only that it differs from 5000.
      assertNotEquals(5000, second.gds_code);
      query.search(null, "名称");
      assertEquals(0, query.getCount());
    } finally {
      owner.dispose();
      session.close();
      fresh.drop();
    }
  }
}
