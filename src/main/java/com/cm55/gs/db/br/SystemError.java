/*
 * Logs a program error as a row holding a timestamp, a terminal id, the serialized Throwable and a
 * build version string. recordError is the entry point. It takes a session from the database,
 * inserts through the store, commits and closes, and returns false instead of throwing on any
 * failure. getThrowable reverses the serialization and returns null if it fails.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.db.server.Terminal;
import com.cm55.util.ETimestamp;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ObjectSerializer;
import com.cm55.util.ProgressTracker;

@TableMapping(tableName = "br_system_error", keyClass=SystemError.SystemErrorStore.class, sequenceName="sse",
description="プログラムのエラーログ")
public class SystemError extends Record {

    static private final Logger logger = LogFactory2.getLogger(SystemError.class);

    @Column(description="日時")
    public ETimestamp sse_timestamp;

    @Column(references=Terminal.class, indexed=true, description="端末ID")
    public Long sse_terminal_id;

    @Column(description="エラー内容")
    public byte[] sse_throwable;

    @Column(size=20, indexed=true, description="発生バージョン")
    public String sse_version;

    public Terminal getTerminal()
    {
        // Looks the terminal up by id through this record's session.
        return (Terminal)getSession().loadRecord(sse_terminal_id);
    }

    public Throwable getThrowable()
    {
        try {
            // On any deserialization failure the stack trace is printed and null is returned, so
            // callers must handle null.
            return (Throwable)ObjectSerializer.deserialize(sse_throwable);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /** システムエラーテーブルのストア */
    public static class SystemErrorStore extends RecordStore<SystemError> {

        public SystemErrorStore(Session session, EntityMapping mapping)
        {
            super(session, mapping);
        }


        private void insert(Long terminalId, Throwable ex)
        {
            SystemError rec = newRecord();
            // The timestamp is taken at insert time, not when the error was thrown.
            rec.sse_timestamp = new ETimestamp();
            rec.sse_terminal_id = terminalId;
            rec.sse_throwable = ObjectSerializer.serialize(ex);
            // Every row gets the same fixed version string.
            rec.sse_version = "1.26.9.1";
            // Uses insert rather than write, so a new row is always added.
            rec.insert(null);
        }

        public void deleteAll()
        {
            // A single bulk delete removes every row without loading records.
            session.execute("delete from br_system_error");
        }

        public void deleteByTerminal(Terminal terminal)
        {
            // Each row for the terminal is loaded and then deleted individually.
            for (SystemError error: queryRecords((ProgressTracker) null, "select f_id from br_system_error where sse_terminal_id="+terminal.f_id)) {
                error.delete(null);
            }
        }
    }

    static public boolean recordError(Database2 database, Long terminalId, Throwable throwable)
    {
        if (logger.isTraceEnabled()) logger.trace("log ...");

        try {
            // The session obtained here is committed and closed entirely within this method.
            Session session = database.getSession();
            try {
                SystemErrorStore store = session.getStore(SystemError.class);
                store.insert(terminalId, throwable);
                session.commit();
            } finally {
                // The session is closed in finally, even when insert or commit throws.
                session.close();
            }
            return true;
        } catch (Exception ex) {
            // Any exception, including one from getSession, is logged and turned into a false
            // return.
            logger.error("Could not insert BrSystemError record", ex);
            return false;
        }
    }

}
