/*
 * Fills a popup selector with servers sorted by number and shows each one by getName. With
 * omitCenter set, the list comes from findRemoteServers; otherwise it holds every record.
 */
package com.cm55.gs.swt.chooser;

import com.cm55.gs.db.server.Server;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.popup.PopupSelector;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.widgets.Shell;

/**
 * サーバを選択するポップアップ。サーバ番号順。
 */
public class ServerChooser extends PopupSelector<Server> {

  /**
   * @param omitCenter trueならセンター（番号０）を除く
   */
  public ServerChooser(Shell shell, Session session, boolean omitCenter) {
    super(shell);
    Server.ServerFactory store = session.getStore(Server.class);
    Server[] servers = omitCenter ? store.findRemoteServers() : store.getAllRecords(null);
    // The array is sorted in place before the names are built, so servers[i] and names[i] stay
    // paired for setItems.
    Arrays.sort(servers, Comparator.comparing((Server s) -> s.srv_number));
    String[] names = new String[servers.length];
    for (int i = 0; i < servers.length; i++) names[i] = servers[i].getName();
    setItems(getList(), servers, names);
  }
}
