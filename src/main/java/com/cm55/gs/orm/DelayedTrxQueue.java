/*
 * Collects deferred work items and runs them together inside a savepoint of one session. execute
 * runs the items in order and stops at the first one that returns false. executeWithRetry repeats
 * that on fresh sessions until a run succeeds, then commits. Once committed is set, adding is
 * refused by assertion and retries return at once.
 */
package com.cm55.gs.orm;

import java.util.ArrayList;
import java.util.Iterator;

public class DelayedTrxQueue
{

    protected ArrayList<DelayedTrx> trxs;
    
    protected boolean committed;

   
	public DelayedTrxQueue() {
		trxs = new ArrayList();
	}

   
    public void add(DelayedTrx tx)
    {
        assert !committed;
        trxs.add(tx);
    }

	/**
	 * Moves the other queue's items to the end of this one and sets its list to null, so the
	 * source must not be used afterwards; a committed source contributes nothing.
	 */
	public void addAll(DelayedTrxQueue txs) {
		assert !committed;
		if (txs.committed) return;
		for (DelayedTrx tx: txs.trxs) {
			this.trxs.add(tx);
		}
		txs.trxs = null;
	}

    public boolean execute(Session session)
    {
        com.cm55.gs.orm.Transaction tx = session.setSavePoint();
        try
        {
            for(Iterator iterator = trxs.iterator(); iterator.hasNext();)
            {
                DelayedTrx trx = (DelayedTrx)iterator.next();
                if(!trx.execute(session)) {
                    return false;
                }
            }
            tx.commit();
            committed = true;
            return true;
            
        }
        finally
        {
            tx.rollback();
        }
    }

	public void executeWithRetry(com.cm55.gs.orm.Database2 database)
	{

		if (committed) return;
		do
		{
			com.cm55.gs.orm.Session session = database.getSession();
			try
			{

				// A false result rolls the session back and loops to a new session with no attempt
				// limit; an exception from execute closes the session and leaves the loop.
				if (execute(session)) {
					session.commit();
					return;
				}
				session.rollback();
			}
			finally
			{
				session.close();
			}
		} while (true);
	}

}
