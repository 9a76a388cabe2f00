/*
 * Opens the stocktake list window over the given parent control, bound to the given session.
 */
package com.cm55.gs.swt.stocktake;

import com.cm55.gs.orm.Session;

import org.eclipse.swt.widgets.Control;

/**
 * Stocktakeウィンドウを開く.
 */
public class StocktakeLauncher {

  public static void show(Control parentControl, Session session) {
    new StocktakeListWindow.Launcher(parentControl).open(session);
  }
  
}
