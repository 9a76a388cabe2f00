/*
 * Collects goods by id into an in-memory list for export to a shelf-planning program, marking each
 * item with whether it had an image when it was added. A Setting gives the top folder, master
 * number, title and the image-only filter, and an optional EzsConverter rewrites text before it is
 * written. export() writes goods.csv in Windows-31J with a title line, a header and one row per
 * exportable item, plus one image file per item whose image is found. setSetting must be called
 * before export(), which throws IOException without a setting or a top folder.
 */
package com.cm55.third.ezs;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsImage;
import com.cm55.gs.orm.Session;
import com.cm55.util.Bean;
import com.cm55.util.ProgressTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 棚割りソフト（イージーシェルフ）に商品マスタを書き出す。
 * 書き出す商品を登録し，setSetting()した設定のトップフォルダの下に，
 * マスタ番号のフォルダ（master01など）を作り，商品一覧 goods.csv（Windows-31J）と画像（JANコード名）を書く。
 */
public class EzsManager {

  /** 書き出しの設定。端末ごとに保存される */
  @Bean
  public static class Setting implements Serializable {
    private static final long serialVersionUID = 1L;
    /** イージーシェルフのトップフォルダ */
    public String homeDir;
    /** マスタ番号 */
    public int masterNumber = 1;
    /** マスタの題名 */
    public String masterTitle = "";
    /** 画像を持つ商品だけを書き出す */
    public boolean hasImageOnly;
  }

  /** 書き出す文字列の変換 */
  public interface EzsConverter {
    /**
     * Applied to the master title and to each goods name, but not to the JAN or the dimensions.
     */
    String convert(String s);
  }

  /** 書き出し対象の一商品 */
  public class Item {
    private final Goods goods;
    public final boolean hasImage;

    /**
     * Private, so items enter the list only through addIds, which is where hasImage is worked out.
     */
    private Item(Goods goods, boolean hasImage) {
      this.goods = goods;
      this.hasImage = hasImage;
    }

    public Goods getGoods() {
      return goods;
    }

    /** 今の設定で書き出されるか */
    public boolean isExportable() {
      // Reads the manager's current setting, so changing it changes the result without re-adding.
      // With no setting, or with hasImageOnly false, every item qualifies; with hasImageOnly true,
      // only items whose hasImage was true when added.
      return hasImage || setting == null || !setting.hasImageOnly;
    }
  }

  private final Session session;
  private final List<Item> items = new ArrayList<Item>();
  /**
   * The default converter returns its input unchanged, so export works without setConverter.
   */
  private EzsConverter converter = new EzsConverter() {
    public String convert(String s) { return s; }
  };
  private Setting setting;

  public EzsManager(Session session) {
    this.session = session;
  }

  public void setConverter(EzsConverter converter) {
    this.converter = converter;
  }

  public void setSetting(Setting setting) {
    this.setting = setting;
  }

  /** 商品を加える。すでにある商品は加えない */
  public void addIds(Long[] ids) {
    // Seeded with the ids already listed, so add() returning false drops both those ids and
    // repeats within ids; e.g. ids {5, 5} with 5 already present adds nothing.
    Set<Long> present = new LinkedHashSet<Long>();
    for (Item item : items) present.add(item.goods.f_id);
    Goods.GoodsStore goodsStore = session.getStore(Goods.class);
    GoodsImage.GoodsImageStore imageStore = session.getStore(GoodsImage.class);
    for (Goods goods : goodsStore.getRecordsById(null, ids)) {
      // Null entries returned by the store are skipped; the image check runs once per newly added
      // goods and is not refreshed later.
      if (goods == null || !present.add(goods.f_id)) continue;
      items.add(new Item(goods, imageStore.existsForGoods(goods.f_id)));
    }
  }

  public int getCount() {
    return items.size();
  }

  public Item getItem(int index) {
    return items.get(index);
  }

  public void removeAt(int index) {
    items.remove(index);
  }

  /**
   * Same value as getCount(); it counts all items regardless of the image filter.
   */
  public int countAll() {
    return items.size();
  }

  /**
   * Counts by the hasImage flag set at add time, independent of the current setting.
   */
  public int countWithImage() {
    int count = 0;
    for (Item item : items) if (item.hasImage) count++;
    return count;
  }

  /** 今の設定で書き出される商品 */
  public Goods[] getExportList() {
    List<Goods> list = new ArrayList<Goods>();
    for (Item item : items) if (item.isExportable()) list.add(item.goods);
    return list.toArray(new Goods[0]);
  }

  /** 書き出す */
  public void export(ProgressTracker progress) throws IOException {
    if (setting == null || setting.homeDir == null) throw new IOException("トップフォルダが指定されていません");
    // The master number is padded to two digits: 1 gives master01, 12 gives master12, and 123
    // gives master123.
    File dir = new File(setting.homeDir, String.format("master%02d", setting.masterNumber));
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("フォルダを作成できません:" + dir);
    Goods[] goodsList = getExportList();
    // The child tracker is sized to the filtered list, not to all items; a null progress turns
    // tracking off.
    ProgressTracker child = progress == null ? null : progress.createChild(setting.masterTitle, goodsList.length);
    GoodsImage.GoodsImageStore imageStore = session.getStore(GoodsImage.class);
    PrintWriter out = new PrintWriter(new File(dir, "goods.csv"), "Windows-31J");
    try {
      // The first line holds only the converted title, and the column header follows on the second
      // line.
      out.println(csv(converter.convert(setting.masterTitle)));
      out.println("JAN,商品名,幅,高さ,奥行,画像");
      for (Goods goods : goodsList) {
        String jan = goods.getBarcodeCode(false);
        String imageName = "";
        // Images are looked up again here instead of trusting hasImage, so the image column
        // follows the data at export time; when none is found the column is empty and no file is
        // written.
        GoodsImage image = imageStore.findByGoodsId(goods.f_id);
        if (image != null && image.goi_image_data != null) {
          // The file name is the JAN plus an extension taken from the data's leading bytes, so the
          // name in the CSV row and the file written beside it always agree.
          imageName = jan + imageExtension(image.goi_image_data);
          OutputStream imageOut = new FileOutputStream(new File(dir, imageName));
          try {
            imageOut.write(image.goi_image_data);
          } finally {
            imageOut.close();
          }
        }
        // Text columns pass through csv() so commas or quotes in a name cannot shift columns; the
        // dimensions are numbers written as they are.
        out.println(csv(jan) + "," + csv(converter.convert(goods.getFullName())) + "," + goods.gds_width + ","
            + goods.gds_height + "," + goods.gds_depth + "," + csv(imageName));
        if (child != null) child.inc();
      }
    } finally {
      out.close();
    }
  }

  /**
   * Null becomes empty, text without comma or double quote is left as it is, and anything else is
   * quoted with inner quotes doubled: a"b,c becomes "a""b,c".
   */
  private static String csv(String s) {
    if (s == null) return "";
    if (s.indexOf(',') < 0 && s.indexOf('"') < 0) return s;
    return "\"" + s.replace("\"", "\"\"") + "\"";
  }

  /** 画像データの形式の拡張子 */
  private static String imageExtension(byte[] data) {
    // Checks the leading signature bytes for PNG, GIF and BMP in that order; any other data,
    // including very short arrays, is named .jpg.
    if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') return ".png";
    if (data.length > 2 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') return ".gif";
    if (data.length > 1 && data[0] == 'B' && data[1] == 'M') return ".bmp";
    return ".jpg";
  }
}
