/*
 * Goods picker with a search tab and a list tab; it turns a choice on either tab into one
 * GoodsIdEvent carrying the goods id. On the search tab a ResultSelectionEvent only stores the
 * pending goods, and a later FinishedEvent fires it. On the list tab a GoodsRequestEvent fires at
 * once. GoodsSelectWindow relays that event, loads and saves the chosen tab and the keep-open flag
 * for the current terminal through a session of its own, and closes after a pick unless keep is
 * checked. GoodsSelectHandler keeps one window open at a time, looks each id up in the caller's
 * session and calls onGoodsSelected on the UI queue.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.db.TerminalPreference;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.search.SearchPanel;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.DialogBase;
import com.cm55.ui.Item2;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.MultiChoiceDefinition;
import com.cm55.util.Bean;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.io.Serializable;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;

/**
 * 商品選択パネル
 * 
 */
public class GoodsSelectPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(GoodsSelectPanel.class);
  
  @FieldMarker public TabFolder tabFolder;

  private GoodsSearchPanel searchPanel;
  private GoodsListPanel listPanel;

  private static final int TAB_SEARCH = 0;
  private static final int TAB_LIST = 1;

  public GoodsSelectPanel() {
    super();

    // 検索タブパネル
    addSubPanel(searchPanel = new GoodsSearchPanel());

    // リストタブパネル
    addSubPanel(listPanel = new GoodsListPanel());

    // The strings "tabFolder" and "tabChanged" bind to the field and method of these names, so
    // both must keep those names; the NamedItem order fixes the tab indexes.
    panelItem = new ControllerItem(this, new MultiChoiceDefinition("tabFolder", "tabChanged",
                    new MultiChoiceDefinition.NamedItem("検索", searchPanel.getPanelItem()), new MultiChoiceDefinition.NamedItem("リスト", listPanel.getPanelItem()))
        );
  }

  /**
   * Goods picked on the search tab but not yet confirmed; set by ResultSelectionEvent and consumed
   * by FinishedEvent.
   */
  private Goods selectedGoods;
  
  public static class GoodsIdEvent {
    public final Long goodsId;
    /**
     * The constructor is private, so only code inside GoodsSelectPanel and its nested classes can
     * create this event.
     */
    private GoodsIdEvent(Long goodsId) {
      this.goodsId = goodsId;
    }
  }
  
  /**
   * サブパネルのイベントを処理する。
   */
  @Override
  protected void subscribeEvents() {

    // 検索パネルで商品が選択された(確定前)
    searchPanel.subscribe(SearchPanel.ResultSelectionEvent.class, new Object() {
      @MethodAnnotation
      public void processEvent(SearchPanel.ResultSelectionEvent e) {
        if (log.isTraceEnabled()) log.trace("GoodsSearchPanel.SelectedEvent "+e);
        // The cast holds because searchPanel is a GoodsSearchPanel, whose results are Goods.
        selectedGoods = (Goods)e.selected;
      }
    });
    
    // 検索パネルで商品が確定された
    searchPanel.subscribe(SearchPanel.FinishedEvent.class, new Object() {
      @MethodAnnotation
      public void processEvent(SearchPanel.FinishedEvent e) {
        if (log.isTraceEnabled()) log.trace("GoodsSearchPanel.FinishedEvent "+e);
        // A FinishedEvent that arrives with no ResultSelectionEvent before it is ignored.
        if (selectedGoods == null) return;
        // The pending selection is cleared before firing so that a second FinishedEvent without a
        // new ResultSelectionEvent does not send the same goods again.
        Goods goods = selectedGoods;
        selectedGoods = null;
        fireEvent(new GoodsIdEvent(goods.f_id));
      }
    });
    
    // リストパネルで商品が選択(リストの場合はタップ時)された。
    // 商品選択が発生すると選択ウインドウは閉じる
    listPanel.subscribe(GoodsListPanel.GoodsRequestEvent.class, new Object() {
      @MethodAnnotation
      public void processEvent(GoodsListPanel.GoodsRequestEvent e) {
        // Unlike the search tab, there is no pending state here: the list panel's request is
        // forwarded straight away.
        fireEvent(new GoodsIdEvent(e.goodsId));
      }
    });
  }
  
  /**
   * 商品選択タブが変更された
   */
  @MethodAnnotation
  public void tabChanged(SelectionEvent e) {
    // The index is compared with the tab order given to MultiChoiceDefinition in the constructor (search
    // first, list second); any other index does nothing.
    switch (tabFolder.getSelectionIndex()) {
    case TAB_SEARCH:
      searchPanel.setFocus();
      break;
    case TAB_LIST:
      listPanel.onShown();
      break;
    }
  }

  /**
   * Private, yet reachable from the nested GoodsSelectWindow.onClose, which calls it when the
   * window closes.
   */
  private void resetListPanel() {
    listPanel.reset();
  }
  
  /**
   * 設定。
   * このウインドウを次回開いた場合に有効となるようにします。
   */
  @Bean
  public static class Setting implements Serializable {
    /**
     * Read from TerminalPreference in loadSettings and written back in onClose, so each terminal
     * keeps its own tab and keep flag.
     */
    private static final long serialVersionUID = 1L;
    // 選択されたタブ
    public int tabIndex;
    // 選択された後でもウインドウを表示し続けるか
    public boolean keepDisplay;
  }

  public static class GoodsSelectWindow extends BasePanelWindow<GoodsSelectPanel> {

    /**
     * Opened in loadSettings from the outer session's database, then committed and closed in
     * onClose; session and setting are null until loadSettings has run.
     */
    private Session session;
    private Setting setting;
    
    // 選択後もパネルを表示し続けるか
    @FieldMarker public Button keepButton;
    
    public GoodsSelectWindow(Control parentControl) {
      super(parentControl, "商品選択", new GoodsSelectPanel());
      // Re-fires the panel's GoodsIdEvent as the window's own event, so GoodsSelectHandler only
      // needs to subscribe to the window.
      panel.subscribe(GoodsIdEvent.class, new Object() {
        @MethodAnnotation
        public void processEvent(GoodsIdEvent e) {
          GoodsSelectWindow.this.fireEvent(e);
        }
      });
    }

    /**
     * ウインドウが閉じる必要があれば閉じる
     */
    public void closeIfNotKept() {
      // Once the shell is disposed, keepButton can no longer be read, so the method returns early.
      if (getShell().isDisposed()) return;
      // もし常に表示が選択されていなかったら、ここでウインドウを閉じる。
      if (!keepButton.getSelection()) SwtUtils.invokeLater(new Runnable() {
        public void run() {
          close();
        }
      });
    }
    
    /**
     * 「常に表示を継続」というオプションを追加する。
     */
    @Override
    protected Item2 createKeepOption() {
      return new CommandButton("keepButton", "商品選択後も表示継続", null);
    }

    @Override
    protected HelpPage getHelp() {
      return new HelpPage("window/common/SelectGoods.html");
    }
    
    /**
     * 設定を読み込む。
     */
    @Override
    public void loadSettings(Session outerSession) {
      
      // 独自のセッションを作成する。
      session = outerSession.getDatabase().getSession();
      
      // 設定読み込み
      setting = TerminalPreference.getForCurrentTerminal(session, Setting.class);      
      
      
      // タブ選択
      panel.tabFolder.setSelection(setting.tabIndex);
      // tabChanged ignores its argument and reads tabFolder's current index, so passing null is
      // fine; the call is handed to SwtUtils.invokeLater instead of being made directly here.
      SwtUtils.invokeLater(new Runnable() {
        public void run() {
          panel.tabChanged(null);
        }
      });
      
      keepButton.setSelection(setting.keepDisplay);
      
      // The window's own session is passed to super, not the caller's outerSession.
      super.loadSettings(session);
    }

    @Override
    protected void onClose() {
      if (log.isTraceEnabled()) log.trace("onClose");
      super.onClose();
      
      // リストパネルもリセット
      panel.resetListPanel();
      
      // The current tab and keep flag are copied into setting and stored for this terminal before
      // the commit below, which makes them persist.
      setting.tabIndex = panel.tabFolder.getSelectionIndex();
      setting.keepDisplay = keepButton.getSelection();
      TerminalPreference.setForCurrentTerminal(session, setting);

      // セッションを保存する
      session.commit();
      session.close();
    }
  }
  
  public static abstract class GoodsSelectHandler {

    /**
     * Non-null while a window is open; the ClosedEvent subscriber clears it, and that is what lets
     * select open a new window.
     */
    private GoodsSelectWindow selectWindow;

    /**
     * 商品選択ウインドウを開く。
     */
    public void select(final Shell shell, final Session session, Font font) {
      if (log.isTraceEnabled()) log.trace("selectGoods");

      // ウインドウが既に開いていれば、何もせず終了
      if (selectWindow != null) return;
      
      // ウインドウ生成
      selectWindow = new GoodsSelectWindow(shell);          
      if (font != null) selectWindow.setFont(font);
      selectWindow.subscribe(DialogBase.ClosedEvent.class, new Object() {
        // This handler takes no event argument; only the fact that the window closed matters.
        @MethodAnnotation
        public void processEvent() {
          // ウインドウが閉じられたら、selectWindowフィールドをクリアし、
          // 再度ウインドウが開けるようにする
          selectWindow = null;
        }
      });

      selectWindow.subscribe(GoodsIdEvent.class, new Object() {
        // True while a queued onGoodsSelected call is running; a GoodsIdEvent that arrives while
        // it is true is dropped.
        boolean running = false;
        @MethodAnnotation
        public void processEvent(GoodsIdEvent e) {
          
          // 本当に選択されたか？（選択された商品が本当に存在するか？)
          final Goods goods = (Goods)session.findById(e.goodsId);
          if (goods == null) return;
          
          // running処理。イベント処理中になんらかのイベントが発生しても、連鎖的にイベントが処理されないようにする。
          if (running)  return;
          
          SwtUtils.invokeLater(new Runnable() {
            public void run() {
              running = true; try {
            
                onGoodsSelected(goods);

                // 処理中にウインドウが閉じられている場合がある
                if (selectWindow !=null) selectWindow.closeIfNotKept();
              } finally {
                // Resetting in finally means an exception from onGoodsSelected cannot leave
                // running stuck at true and block later selections.
                running = false;
              }
            }
          });
        }
      });
      

      //商品選択を開始する
      selectWindow.loadSettings(session);
    }

    // 商品が選択された場合の処理
    protected abstract void onGoodsSelected(Goods goods);
    
    
  }
}
