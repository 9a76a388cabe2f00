/*
 * Abstract record that supplies a DelayedTrx and runs deferred work through runDelayed.
 */
package com.cm55.gs.db;

import com.cm55.gs.orm.DelayedTrx;
import com.cm55.gs.orm.Record;

abstract public class DelayedTrxRecord extends Record {
  abstract public DelayedTrx getDelayedTrx();
  abstract public void runDelayed();

}
