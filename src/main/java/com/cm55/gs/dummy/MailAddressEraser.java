/*
 * Sets mal_address to an empty string in every br_mail row with one bulk update and commits. It
 * then rebuilds the whole mail index and commits again.
 */
package com.cm55.gs.dummy;

import com.cm55.gs.db.br.BrMailIndex;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

/**
 * メールアドレスをすべて空にし、メールアドレスインデックスを作り直す。
 * メールアドレスのレコードは個人・場所から参照されているので、レコードは残す。
 */
public class MailAddressEraser {

  private static final Logger log = LogFactory2.getLogger(MailAddressEraser.class);

  private Session session;

  public MailAddressEraser(Session session) {
    this.session = session;
  }

  public void execute(ProgressTracker progRoot) {
    if (progRoot == null) progRoot = new ProgressTracker();
    session.executeUpdate("update br_mail set mal_address=?", "");
    session.commit();
    // The rebuild follows the first commit, so the index is built from the already blanked
    // addresses.
    BrMailIndex.BrMailIndexStore indexStore = session.getStore(BrMailIndex.class);
    indexStore.rebuildAll();
    session.commit();
    progRoot.done();
  }
}
