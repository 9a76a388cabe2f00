/*
 * Defines the fixed main-screen menu variants. Each MainMenu pairs a display label with XML text
 * for one mainTab. Inside the mainTab, funcGroup elements hold funcHolder entries, each with a
 * visible title and a funcName, and funcSeparator elements sit between entries. The menus array
 * gathers both variants in one place.
 */
package com.cm55.gs.db.main;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

/**
 * メイン画面に表示されるメニューを定義したクラスである。
 */
public class MainMenu {

  private static final Logger logger = LogFactory2.getLogger(MainMenu.class);

  /**
   * Human-readable label of the variant, filled from the constructor's name argument, for example
   * "農産物直売所".
   */
  public final String desc;

  /**
   * Complete mainTab XML held as one string. The concatenation adds no newlines, so all elements
   * sit on one line, separated only by the two- and four-space fragments.
   */
  public final String xml;

  /**
   * Stores both values as given. Neither is checked for null or parsed here, so a malformed XML
   * string only surfaces when something later reads it.
   */
  public MainMenu(String name, String xml) {
    this.desc = name;
    this.xml = xml;
  }

  /**
   * Menu for the farm-produce store variant, in six groups: three settings groups, preparation
   * items such as the maker list and NON-PLU labels, selling through the register, and totals
   * ending in backup.
   */
  public static MainMenu agriStoreMenu = new MainMenu("農産物直売所", "<mainTab title=\"農産物直売所\">" + "  <funcGroup title=\"設定１\">" + "    <funcHolder title=\"ｲﾝｽﾄｱJAN\" funcName=\"instoreJan\"/>" + "    <funcSeparator/>" + "    <funcHolder title=\"入出金種別\" funcName=\"registerActivityKind\"/>" + "    <funcHolder title=\"返品理由\" funcName=\"customerReturnReason\"/>"
      + "    <funcSeparator/>" + "    <funcHolder title=\"端末設定\" funcName=\"aloneTerminal\"/>" + "  </funcGroup>" + "  <funcGroup title=\"設定２\">" + "    <funcHolder title=\"レジ機器設定\" funcName=\"registerDevice\"/>" + "    <funcHolder title=\"レシート設定\" funcName=\"receiptSetting\"/>" + "    <funcSeparator/>" + "    <funcHolder title=\"商品ラベル\" funcName=\"goodsLabelDesign\"/>" + "  </funcGroup>" + "  <funcGroup title=\"設定３\">"
      + "    <funcHolder title=\"個人一覧\" funcName=\"personList\"/>" + "    <funcSeparator/>" + "    <funcHolder title=\"スタッフ一覧\" funcName=\"staffList\"/>" + "  </funcGroup>" + "  <funcGroup title=\"準備\">" + "    <funcHolder title=\"ﾒｰｶｰ一覧\" funcName=\"makerList\"/>" + "    <funcSeparator/>" + "    <funcHolder title=\"商品ｸﾞﾙｰﾌﾟ\" funcName=\"goodsGroupList\"/>" + "    <funcSeparator/>" + "    <funcHolder title=\"NON-PLUﾗﾍﾞﾙ\" funcName=\"nonpluLabelPrint\"/>"
      + "  </funcGroup>" + "  <funcGroup title=\"販売\">" + "    <funcHolder title=\"レジスター\" funcName=\"registerFrame\"/>" + "  </funcGroup>" + "  <funcGroup title=\"集計ほか\">" + "    <funcHolder title=\"売上集計\" funcName=\"makerGroupCount\"/>" + "    <funcSeparator/>" + "    <funcHolder title=\"予定集計\" funcName=\"recountScheduled\"/>" + "    <funcHolder title=\"商品分類別\" funcName=\"goodsClassTreeSalesSum\"/>" + "    <funcSeparator/>" + "    <funcHolder title=\"バックアップ\" funcName=\"backup\"/>"
      + "  </funcGroup>" + "</mainTab>");

  /**
   * Menu for the hotel and hospital shop variant. It drops the in-store JAN, label design and
   * maker/group preparation entries, and adds goods import, goods classification and
   * receivable-related entries under selling. Both menu fields are declared before menus, so they
   * are already built when that array is filled at class initialization. The array keeps the
   * objects it saw then, so later reassigning either non-final field does not change menus.
   */
  public static MainMenu hospitalStoreMenu = new MainMenu(
      "ホテル・病院売店", "<mainTab title=\"売店\">"
          + "  <funcGroup title=\"設定１\">"
          + "    <funcHolder title=\"入出金種別\" funcName=\"registerActivityKind\"/>"
          + "    <funcHolder title=\"返品理由\" funcName=\"customerReturnReason\"/>"
          + "    <funcSeparator/>"
          + "    <funcHolder title=\"端末設定\" funcName=\"aloneTerminal\"/>"
          + "  </funcGroup>"
          + "  <funcGroup title=\"設定２\">"
          + "    <funcHolder title=\"レジ機器設定\" funcName=\"registerDevice\"/>"
          + "    <funcHolder title=\"レシート設定\" funcName=\"receiptSetting\"/>"
          + "    <funcSeparator/>"
          + "  </funcGroup>"
          + "  <funcGroup title=\"設定３\">"
          + "    <funcHolder title=\"個人一覧\" funcName=\"personList\"/>"
          + "    <funcSeparator/>"
          + "    <funcHolder title=\"スタッフ一覧\" funcName=\"staffList\"/>"
          + "  </funcGroup>"
          + "  <funcGroup title=\"商品\">"
          + "    <funcHolder title=\"商品ｲﾝﾎﾟｰﾄ\" funcName=\"goodsImport\"/>"
          + "    <funcSeparator/>"
          + "    <funcHolder title=\"商品分類\" funcName=\"goodsClassTree\"/>"
          + "  </funcGroup>"
          + "  <funcGroup title=\"販売\">"
          + "    <funcHolder title=\"レジスター\" funcName=\"registerFrame\"/>"
          + "    <funcSeparator/>"
          + "    <funcHolder title=\"請求書一覧\" funcName=\"customerDebtNoteList\"/>"
          + "    <funcHolder title=\"売掛リスト\" funcName=\"allReceivableList\"/>"
          + "    <funcHolder title=\"売掛入金履歴\" funcName=\"registerCreditRecHist\"/>"
          + "  </funcGroup>" + "  <funcGroup title=\"集計\">"
          + "    <funcHolder title=\"予定集計\" funcName=\"recountScheduled\"/>"
          + "    <funcSeparator/>"
          + "    <funcHolder title=\"商品分類別\" funcName=\"goodsClassTreeSalesSum\"/>"
          + "    <funcSeparator/>"
          + "    <funcHolder title=\"バックアップ\" funcName=\"backup\"/>"
          + "  </funcGroup>" + "</mainTab>");

  // これがメニュー!
  public static final MainMenu[] menus = new MainMenu[] {agriStoreMenu,
      hospitalStoreMenu,};
}
