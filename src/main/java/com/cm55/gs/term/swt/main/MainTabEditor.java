package com.cm55.gs.term.swt.main;

import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.orm.Session;
import com.cm55.ui.SwtUtils;

/**
 * カスタムタブのレイアウト編集。レイアウトをXMLテキストとして編集し、読み直したものを返す。
 */
public class MainTabEditor {

  /**
   * 既存または空白のレイアウトを編集する。
   */
  public static class Modifier {

    private final ShellHolder context;

    public Modifier(ShellHolder context) {
      this.context = context;
    }

    /**
     * レイアウトを編集する。mainTabがnullなら空白のレイアウトから始める。
     * 取り消されたときはnullを返す。読めないテキストは通知して編集に戻る。
     */
    public MainTab modify(Session session, MainTab mainTab) {
      String xml = (mainTab != null ? mainTab : new MainTab("新規レイアウト")).toString();
      while (true) {
        xml = new TextInputDialog.TextInputPanel(context.shell, "レイアウト編集").show(session, xml);
        if (xml == null) return null;
        try {
          return MainTab.parse(xml);
        } catch (Exception ex) {
          SwtUtils.showNotice(context.shell, "レイアウトが正しくありません：" + ex.getMessage());
        }
      }
    }
  }
}
