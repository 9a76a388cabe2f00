/*
 * Builds a PhlGenerator for a given Phl.Model around a PhlMenu of the stock, return and clip
 * modes.
 */
package com.cm55.gs.tables.phl;

import com.cm55.gs.tables.ClipMode;
import com.cm55.gs.tables.ModeBase;
import com.cm55.gs.tables.ReturnMode;
import com.cm55.gs.tables.StockMode;
import com.cm55.third.phl.Phl;
import com.cm55.third.phl.generator.PhlGenerator;

/**
 * このシステムの業務（棚卸、返品、クリップ）を載せたPHLプログラムのジェネレータを作る。
 */
public class PhlGeneratorFactory {

  /** 棚卸、返品、クリップの業務を並べたメニュー */
  public static PhlMenu createMenu() {
    // The array order sets the menu keys: stock is 1, return 2 and clip 3.
    return new PhlMenu(new ModeBase[] { new StockMode(), new ReturnMode(), new ClipMode() });
  }

  public static PhlGenerator create(Phl.Model model) {
    return new PhlGenerator(model, createMenu());
  }
}
