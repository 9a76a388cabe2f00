/*
 * Maintains the stored postal-code list. A three-column grid shows each entry's code, address and
 * a duplicate marker, and the panel can clear the list or append records read from two CSV
 * layouts. save writes the list back through Preference, and SaveZipCodeJob hosts the panel in a
 * dialog whose output is save's result. The panel starts with an empty ZipCodeList and swaps in
 * the stored one in a deferred UI callback. Each change ends in reset, which refreshes the count
 * label and the array the grid cells read from.
 */
package com.cm55.gs.swt.zipcode;

import com.cm55.gs.db.Preference;
import com.cm55.gs.db.zip.ZipCodeList;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Attachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.FileChooser;
import com.cm55.ui.GridControl;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WaitCursor;
import com.cm55.ui.Bind;
import com.cm55.util.CsvUtil;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;
import com.cm55.ui.SwtUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Formatter;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 郵便番号簿を管理する
 */
public class ZipCodeListWindow extends BasePanel {

  /** 郵便番号簿ダイアログ。閉じるときに保存する。 */
  public static class SaveZipCodeJob extends BaseDialog<ZipCodeListWindow, Boolean> {

    public SaveZipCodeJob(Control control) {
      super(control, "郵便番号簿", new ZipCodeListWindow());
    }

    @Override
    protected Boolean getOutput() {
      // save either returns true or throws, so this output is true whenever it is produced.
      return panel.save();
    }
  }

  private static final String loadErrorMessage = "読み込めません。\n都道府県データは「都道府県読込」、事業所データは「事業所読込」を使用してください";

  // ヘルプ・ページの指定
  @Override
  public HelpPage getHelpPage() {
    return new HelpPage("window/setting/ZipCodeList.html");
  }

  /**
   * This is replaced with the stored list when the deferred load runs, so other code should read
   * it through this field rather than keep its own copy.
   */
  private ZipCodeList zipCodeList;

  @FieldMarker
  public Label2 stateLabel;

  @FieldMarker
  public GridControl2 listGrid;

  /** 郵便番号とアドレスの配列 */
  private ZipCodeList.ZipEntry[] zipRecords;

  public ZipCodeListWindow() {
    panelItem = new ControllerItem(this, //
        new TextItem(null, "", //
            new Attachments.VerticalAttachments(null, //
                new Bind("listGrid", GridControl2.class), //
                new Attachments.HorizontalAttachments(null, //
                    new NamedLabel("stateLabel", ""), //
                    new ItemGroup(new Item2[] {//
                        new UDButton(null, "クリア", //
                            "clear"), //
                        new UDButton(null, "都道府県読込", //
                            "appendKen"), //
                        new UDButton(null, "事業所読込", //
                            "appendJigyo") //
                    }) //
                ) //
            ) //
        ) //
    );
  }

  @Override
  protected void initPanel() {

    listGrid.setMultiSelect(true);
    listGrid.setColumns(new GridControl.Column[] {//
        new GridControl.RightAlignedColumn("郵便番号", "郵便番号＊") {
          @Override
          protected String getCellText(int row) {
            Formatter f = new Formatter();
            // The code is zero-padded to seven digits and split after three. For example, 1234567
            // gives "123-4567" and 600001 gives "060-0001".
            f.format("%07d", zipRecords[row].zipCode);
            String s = f.toString();
            return s.substring(0, 3) + "-" + s.substring(3);
          }
        }, new GridControl.Column("住所", null) {
          @Override
          protected String getCellText(int row) {
            return zipRecords[row].address;
          }
        }, //
        new GridControl.TextColumn("重複", "重複　") {
          @Override
          protected String getCellText(int row) {
            return zipRecords[row].duplicated ? "有" : "";
          }
        }});

    // An empty list is installed first so that the reset at the end of initPanel has something to
    // show before the stored list arrives.
    zipCodeList = new ZipCodeList();
    // The stored list is fetched in a later UI event, so the panel can appear first; reset runs
    // again once the list is in place.
    SwtUtils.invokeLater(new Runnable() {

      @Override
      public void run() {
        WaitCursor cursor = new WaitCursor(getShell());
        try {
          // ストアを得る
          zipCodeList = Preference.getPreference(session, ZipCodeList.class, true);
          // 件数を表示し、レコードを更新する。
          reset();
        } finally {
          cursor.dispose();
        }
      }
    });
    // This runs before the deferred load, so the grid first shows the empty list.
    reset();
  }

  private void reset() {
    /* 件数を表示 */
    stateLabel.setText(zipCodeList.zipCodeMap.size() + " 件");
    // 最新のレコードを配列として取得し、listGridを更新する
    zipRecords = zipCodeList.getEntries();
    // The cell getters index zipRecords, so the array is replaced before the row count tells the
    // grid how many rows to read.
    listGrid.setRowCount(zipRecords.length);
  }

  /* クリア */
  @MethodAnnotation
  public void clear(SelectionEvent e) {
    // An empty list returns at once, without asking the user anything.
    if (zipCodeList.zipCodeMap.size() == 0)
      return;
    boolean yes = SwtUtils.askRetry(getShell(), "クリアします");
    if (!yes)
      return;
    zipCodeList.clear();
    reset();
  }

  /* 都道府県読込 */
  @MethodAnnotation
  public void appendKen(SelectionEvent e) {
    File file = FileChooser.open(getShell(), "csv");
    if (file == null) {
      return;
    }
    int dup = 0;
    WaitCursor cursor = new WaitCursor(getShell());
    try {
      /*
       * 都道府県データ
       * 2 郵便番号（7桁）
       * 6 都道府県
       * 7 市区町村
       * 8 町域
       */
      BufferedReader reader = //
          new BufferedReader(new InputStreamReader(new FileInputStream(file), "MS932"));
      try {
        // Lines are read until end of file. A line with too few fields or a non-numeric code
        // throws and stops the import, but rows added before it remain in the list, which is why
        // the catch also calls reset.
        for (;;) {
          String line = reader.readLine();
          if (line == null) {
            break;
          }
          String[] fields = CsvUtil.splitCsvLine(line);

          // アドレスを都道府県/市区町村[/町域] 形式で表したもの
          String addr = fields[6] + '/' + fields[7];
          if (!fields[8].equals("以下に掲載がない場合"))
            addr += '/' + fields[8];

          int zip = Integer.parseInt(fields[2]);
          // Entries the list rejects with false are written to stdout and counted in dup.
          boolean suc = zipCodeList.add(zip, addr);
          if (!suc) {
            System.out.println(zip + ", " + fields[6] + '/' + addr);
            dup++;
          }
        }
      } finally {
        reader.close();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      reset();
      SwtUtils.showNotice(getShell(), loadErrorMessage);
      return;
    } finally {
      cursor.dispose();
    }
    // Only reached after a complete read; on failure the grid is refreshed in the catch before the
    // method returns.
    reset();
  }

  /* 事業所読込 */
  @MethodAnnotation
  public void appendJigyo(SelectionEvent e) {
    File file = FileChooser.open(getShell(), "csv");
    if (file == null) {
      return;
    }
    int dup = 0;
    WaitCursor cursor = new WaitCursor(getShell());
    try {

      /*
       * 事業所データ
       * 7 郵便番号
       * 3-6 住所
       * 2 事業所名
       */
      BufferedReader reader = //
          new BufferedReader(new InputStreamReader(new FileInputStream(file), "MS932"));
      try {
        for (;;) {
          String line = reader.readLine();
          if (line == null) {
            break;
          }
          String[] fields = CsvUtil.splitCsvLine(line);

          // In this layout the code is in column 7 and the address spans columns 3 to 6, so the
          // column order differs from appendKen.
          int zip = Integer.parseInt(fields[7]);
          // 住所を'/'区切りで表し、'|'の後に事業所名を付けたもの
          String addr = fields[3] + '/' + fields[4] + '/' + fields[5] + '/' + fields[6] + '|' + fields[2];

          boolean suc = zipCodeList.add(zip, addr);
          if (!suc) {
            System.out.println(zip + ", " + fields[6] + '/' + addr);
            dup++;
          }
        }
      } finally {
        reader.close();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      reset();
      SwtUtils.showNotice(getShell(), loadErrorMessage);
      return;
    } finally {
      cursor.dispose();
    }
    reset();
  }

  /** 保存する。 */
  public Boolean save() {
    WaitCursor cursor = new WaitCursor(getShell());
    try {
      // The whole current list is written through Preference, with the wait cursor disposed even
      // if the write throws.
      Preference.setPreference(session, zipCodeList);
    } finally {
      cursor.dispose();
    }
    // This runs only after setPreference returns, so a failed write leaves the cache untouched and
    // returns no value.
    ZipCodeList.clearCache();
    return true;
  }
}
