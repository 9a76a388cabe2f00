/*
 * Shows a JFreeChart inside an SWT composite by bridging to an AWT frame. A card layout switches
 * between two cards: the chart with its print button, and a centered message label. init builds
 * both cards and must run before the other methods, since showNothing, showTooManyData, setChart
 * and printChart all use the chart panel, label and layout it creates. setChart picks the card
 * from whether the chart is null, and showTooManyData clears the chart and shows the same message
 * card with different text.
 */
package com.cm55.gs.swt.chart;

import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.NamedItem;
import com.cm55.util.FieldMarker;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/**
 * 計数のグラフ表示パネル。<br>
 * チャート表示パネルと印刷ボタンを含む。<br>
 * チャートがない場合には、メッセージ表示に切り替える。
 */
public class ChartDisplayPanel
    extends BasePanel {

  /**
   * コンストラクタ。
   */
  public ChartDisplayPanel() {
    // The named item "composite" matches the public composite field that init later hosts the AWT
    // frame in.
    panelItem = new ControllerItem(this, new NamedItem("composite") );
  }

  /**
   * コンポジットのモデル。
   */
  @FieldMarker
  public Composite composite;

  /**
   * チャートに関するパネルのカード部分のレイアウト
   */
  private CardLayout cardLayout;

  /**
   * チャートに関するパネルのカード部分
   */
  private JPanel cardPanel;
  
  /**
   * 初期化。
   */
  @Override
  protected void init() {
    // SWT_AWT.new_Frame creates an AWT frame embedded in the SWT composite, so all the Swing
    // components below are drawn inside the SWT window; composite must already be set when init
    // runs.
    java.awt.Frame frame = SWT_AWT.new_Frame(composite);
    // チャートに関するパネル
    cardPanel = new JPanel();
    // 内部レイアウトを「カードレイアウト」にする
    cardPanel.setLayout(cardLayout = new CardLayout());
    // 枠用設定
    cardPanel.setBorder(new BevelBorder(BevelBorder.RAISED, Color.white, Color.black));
    // フレームに設定
    frame.add(cardPanel);

    // ボタンを作成
    JButton printButton = new JButton("印刷");
    // The click is forwarded to printChart, so a button press and a direct call both print the
    // chart the chart panel currently holds.
    printButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        printChart();
      }
    });

    // 上側２面（チャートに関するもの）の底
    JPanel bottomPanel = new JPanel();
    bottomPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    bottomPanel.setLayout(new BorderLayout());
    bottomPanel.add(printButton, BorderLayout.EAST);

    // グラフ本体
    chartPanel = new ChartPanel(null);

    {
      // The chart card puts the chart in the center with the print button row under it; the key
      // "chart" is the card setChart shows for a non-null chart.
      JPanel chartCard = new JPanel();
      chartCard.setLayout(new BorderLayout());
      chartCard.add(chartPanel, BorderLayout.CENTER);
      chartCard.add(bottomPanel, BorderLayout.SOUTH);
      cardPanel.add(chartCard, "chart");
    }
    
    {
      JPanel messagePanel = new JPanel();
      messagePanel.setLayout(new BorderLayout());
      // The label is kept in a field because setChart and showTooManyData later write their
      // message text into it.
      messageLabel = new JLabel();
      messageLabel.setHorizontalAlignment(JLabel.CENTER);
      messagePanel.add(BorderLayout.CENTER, messageLabel);
      // The label itself is added as the card, so messagePanel built above is never shown.
      cardPanel.add(messageLabel, "nothing");
    }
    
    // 「なんもない」パネルを表示しておく
    cardLayout.show(cardPanel, "nothing");
    // 表示
    showNothing();
  }

  /**
   * チャートの表示を「なんもない」にする
   */
  public void showNothing() {
    // Passing null goes through setChart's else branch, which both empties the chart panel and
    // sets the no-data text, so both message cases share the one "nothing" card.
    setChart(null);
  }

  /**
   * データ量超過の表示にする。
   */
  public void showTooManyData() {
    // The chart is cleared first so a previous chart does not stay in the chart panel while the
    // message card is shown.
    chartPanel.setChart(null);
    messageLabel.setText("表示可能データ量を超えています");
    // チャートがないパネルを表示する
    cardLayout.show(cardPanel, "nothing");
  }
  
  /**
   * チャートを表示する。
   */
  public void setChart(JFreeChart chart) {
    // The chart is handed to the panel even when it is null, which empties the chart card; the
    // branch below only picks which card is visible and, for null, the message text.
    chartPanel.setChart(chart);
    if (chart != null) {
      cardLayout.show(cardPanel, "chart");
    }  else {
      messageLabel.setText("表示データがありません");
      // 「なんもない」パネルを表示する
      cardLayout.show(cardPanel, "nothing");
    }
  }

  /**
   * チャートを印刷する。
   */
  public void printChart() {
    // createChartPrintJob starts JFreeChart's print job, with its print dialog, for the chart
    // panel's current chart.
    chartPanel.createChartPrintJob();
  }

  /**
   * チャートパネル。
   */
  private ChartPanel chartPanel;

  /**
   * メッセージラベル
   */
  private JLabel messageLabel;
}
