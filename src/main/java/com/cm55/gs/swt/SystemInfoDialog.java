/*
 * Application-modal dialog with an information tab, an environment tab and a centered close
 * button. The information tab shows version text and, depending on AppConfig.secureMode, either
 * the connected database name or license and connection details. The environment tab shows a
 * memory summary and a grid of all system properties sorted by name. The constructor builds the
 * item tree, binds it to the shell, fills the property grid and packs the shell.
 */
package com.cm55.gs.swt;

import com.cm55.ui.AlignedItem;
import com.cm55.ui.DialogBase;
import com.cm55.ui.Bind;
import com.cm55.ui.GridEvents;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Binder;
import com.cm55.ui.TextItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.MarginItem;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MultiChoiceDefinition;
import com.cm55.ui.UDButton;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui2.DialogShell;
import com.cm55.gs.License;
import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.server.Terminal;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.FieldMarker;

import java.text.DecimalFormat;
import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * システム情報を表示するダイアログ
 * 
 */
public class SystemInfoDialog extends DialogBase {

  @FieldMarker
  public GridEvents propsGrid;

  /** システムプロパティの名前・値 */
  private String[] propNames;

  private String[] propValues;

  /** コンストラクタ */
  public SystemInfoDialog(Control owner) {

    super(owner, null, DialogShell.ModalType.APPLICATION_MODAL, true);

    // 情報項目を作成
    Item2 infoTab;
    if (AppConfig.secureMode) {
      infoTab = buildServerInfo();
    }
    else {
      infoTab = buildClientInfo();
    }
    
    // 環境項目を作成
    Item2 propTab = buildEnvItem();
    
    // バインディング
    MultiChoiceDefinition tabItem = new MultiChoiceDefinition(null, null, 
        new MultiChoiceDefinition.NamedItem("情報", infoTab),
        new MultiChoiceDefinition.NamedItem("環境", propTab));
    
    // The close button names close(SelectionEvent), defined below, as its handler.
    new Binder().bind(getShell(), this,
        new MarginItem(
            new BorderAttachments.VerticalAttachments(
                // タブの下に、閉じるボタン
                null, tabItem,
                // ボタンは中央に
                new AlignedItem.CenterAligned(new UDButton(null, "閉じる(&C)", "close"))
            )
          )
    );

    // システムプロパティを名前順に取得
    propNames = System.getProperties().stringPropertyNames().toArray(new String[0]);
    Arrays.sort(propNames);
    propValues = new String[propNames.length];
    for (int i = 0; i < propNames.length; i++) {
      propValues[i] = System.getProperty(propNames[i]);
    }

    // propsGrid is used only after the bind above, which covers the "propsGrid" Bind entry from
    // buildEnvItem.
    propsGrid.setRowCount(propNames.length);
    // Both columns read the same row index, so propNames and propValues must keep the same length
    // and order.
    propsGrid.setColumns(new Column[] { new Column("項目", null) {
      @Override
      public String getCellText(int row) {
        return propNames[row];
      }
    }, new Column("値", null) {
      @Override
      public String getCellText(int row) {
        return propValues[row];
      }
    }});

    // pack sizes the shell to the bound content after the grid rows and columns are set.
    getShell().pack();
  }

  public Item2 buildServerInfo() {
    
    // バージョン情報
    Item2 versionItem = new ItemList(new Item2[] {
        new LabelItem(null, ""),
        new LabelItem(null, "商品スタッフII Ver.1.26.9.1  スタンドアロン版  DBバージョン 516"),
        new LabelItem(null, "Copyright (C) 2003-2009 Example Systems Inc. All rights reserved. \nhttp://www.vendor.example/"),
        new LabelItem(null, ""),
        new LabelItem(null, "接続データベース [ " + AppConfig.server.getDatabase().getName() + " ]")});
        
    return new TextItem(
        null, "",
        new ItemList(new Item2[] {
            new LabelItem(null, Icons.getImage("l-logo.gif")),
            new AlignedItem.CenterAligned(versionItem)}));
  }

  public Item2 buildClientInfo() {

    String versionString = "商品スタッフII Ver.1.26.9.1  クライアント・サーバ版  DBバージョン 516\nCopyright (C) 2003-2008 Example Systems Inc. All rights reserved.\nhttp://www.vendor.example/";

    // ライセンス情報
    String licString = "";
    {
      License lic = License.getCurrent();
      licString = "ライセンシ：" + lic.licensee + "、" + lic.address;
      // Remarks are appended on a new line only when present and non-empty.
      if (lic.remarks != null && lic.remarks.length() != 0) licString += "\n備考：" + lic.remarks;
    }

    // Shows this terminal's name, AppConfig.versionName and the RMI registry host and port on one
    // line.
    String connString = "自端末 [ " + Terminal.getCurrent().trm_name + " ]　" + "自ホスト [ " + AppConfig.versionName
        + " ]　" + "RMIレジストリ [ " + AppConfig.host + ":" + AppConfig.port + " ]";

    // バージョン情報
    Item2 versionItem = new ItemList(new Item2[] {
        new LabelItem(null, ""), 
        new LabelItem(null, versionString),
        new LabelItem(null, ""), 
        new LabelItem(null, licString),
        new LabelItem(null, ""), 
        new LabelItem(null, connString)});

    return new TextItem(null, "",
        new BorderAttachments.VerticalAttachments(null, 
            new LabelItem(null, Icons.getImage("l-logo.gif")),
            new AlignedItem.CenterAligned(versionItem)));
  }
  
  private Item2 buildEnvItem() {
    return new BorderAttachments.VerticalAttachments(
        // メモリ情報
        new TextItem(null, "メモリ情報", new LabelItem(null, memoryInfo())), 
        
        // プロパティ一覧
        new TextItem(null, "システムプロパティ", new Bind("propsGrid", GridEvents.class)), 
        null);
  }

  private static String memoryInfo() {
    // e.g. 65536 formats as "65,536KB".
    DecimalFormat kbFormat = new DecimalFormat("#,###KB");
    DecimalFormat percentFormat = new DecimalFormat("##.#");

    long free = Runtime.getRuntime().freeMemory() / 1024;
    long total = Runtime.getRuntime().totalMemory() / 1024;
    long max = Runtime.getRuntime().maxMemory() / 1024;
    long used = total - free;
    // Usage is a share of the allocated heap, not of the maximum: total 65536KB with 16384KB free
    // gives 49152KB used and 75%, which "##.#" prints as "75".
    double ratio = (double)(used * 100) / total;
    return "割当済：" + kbFormat.format(total) + "、" + "使用中：" + kbFormat.format(used) + " (" + percentFormat.format(ratio) + "%)、"
        + "最大量：" + kbFormat.format(max);
  }

  /** 表示する */
  public void show() {
    open();
  }

  /** 閉じる */
  @MethodAnnotation
  public void close(SelectionEvent se) {
    // Calls the inherited no-argument close; this overload only adapts it to the button event.
    close();
  }
}
