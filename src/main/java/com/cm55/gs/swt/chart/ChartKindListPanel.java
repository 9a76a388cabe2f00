/*
 * Shows one radio button per ChartKind and posts a ChartKindEvent whenever the choice changes. The
 * chosen index is kept in a static field, so it is shared by every instance. A newly initialized
 * panel therefore starts with the last choice made in any of them: init pushes that index into the
 * buttons, and changed stores the new one.
 */
package com.cm55.gs.swt.chart;

import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;

/**
 * チャート種類選択リストパネル。<br>
 * 折線、積層エリア、積層棒グラフのラジオボタンを表示する。
 * ラジオボタンが変化した時にイベントを発行する。
 */
public class ChartKindListPanel extends BasePanel {

  /**
   * 選択状態
   */
  private static int selectedIndex = 0;

  /**
   * コンストラクタ。
   */
  public ChartKindListPanel() {
    // The labels come from ChartKind.kindLabels, and "changed" matches the name of the annotated
    // handler method below.
    panelItem = new ControllerItem(this, new RadioItem("buttons", ChartKind.kindLabels, "changed", true));
  }

  @FieldMarker
  public RowPanel buttons;

  @Override
  protected void init() {
    // パネルに対応させる。
    buttons.select(selectedIndex);
  }

  /**
   * ボタンの選択が変化した時の処理。
   */
  @MethodAnnotation
  public void changed(SelectionEvent evt) {
    // パネルの値を記憶しておく。
    selectedIndex = buttons.getSelectionIndex();

    // 処理を投げる
    post(new ChartKindEvent(getKind()));
  }

  /**
   * 選択されているタイプを返す。
   */
  public ChartKind getKind() {
    // Button order follows kindLabels, which follows values(), so for example selection index 2
    // yields STACKED_BAR.
    return ChartKind.values()[buttons.getSelectionIndex()];
  }


  /**
   * 種類イベントモデル。<br>
   */
  public class ChartKindEvent {
    /**
     * 選択されたチャート種類
     */
    public final ChartKind kind;

    /**
     * コンストラクタ。
     */
    private ChartKindEvent(ChartKind kind) {
      this.kind = kind;
    }
  }


}
