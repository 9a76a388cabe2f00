/*
 * Loads icon images from classpath resources and caches them by file name in a lazily created
 * JFace ImageRegistry. The public constants are filled during class initialization through
 * getImage, so loading this class loads every listed icon.
 */
package com.cm55.gs.swt;

import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * アイコン管理クラス
 */
public class Icons {

  // ＜定数＞
  public static final Image depotIcon = getImage("depot.png");

  public static final Image arrboxIcon = getImage("arrbox.png");

  public static final Image buildingIcon = getImage("building.png");

  public static final Image personRedIcon = getImage("person_red.png");

  public static final Image personIcon = getImage("person.png");

  public static final Image mailboxIcon = getImage("mailbox.png");

  public static final Image personGroupIcon = getImage("person_group.png");

  public static final Image personGroupRedIcon = getImage("person_group_red.png");

  public static final Image supplierIcon = getImage("supplier.png");

  public static final Image supplierRedIcon = getImage("supplier_red.png");

  public static final Image makerIcon = getImage("maker.png");

  public static final Image makerRedIcon = getImage("maker_red.png");

  public static final Image areaIcon = getImage("area.png");

  public static final Image goodsIcon = getImage("goods.png");

  public static final Image goodsRedIcon = getImage("goods_red.png");

  public static final Image shelfIcon = getImage("shelf.png");

  public static final Image groupIcon = getImage("group.png");

  public static final Image packageIcon = getImage("package.png");

  public static final Image classIcon = getImage("class.png");

  /**
   * Without an initializer, the registry created while the constants above are initialized is
   * kept; an initializer here would run after them and replace it.
   */
  private static ImageRegistry registry;

  /**
   * アイコンイメージを取得する
   * @return アイコンイメージ
   */
  public static Image getImage(String resourceName) {

    ensureRegistry();

    // すでにキャッシュされているならば、それを取得
    org.eclipse.swt.graphics.Image result = registry.get(resourceName);
    if (result != null) return result;

    // リソースのURLを得る
    URL url = Image.class.getResource("/com/cm55/gs/gui/images/" + resourceName);

    // ディスクリプタを登録
    ImageDescriptor desc = ImageDescriptor.createFromURL(url);
    registry.put(resourceName, desc);

    // A first request returns a new image made from the descriptor, while later requests for the
    // same name return the registry's own image.
    return desc.createImage();
  }

  /** イメージレジストリを作成する */
  private static void ensureRegistry() {
    if (registry == null) registry = new ImageRegistry();
  }
}
