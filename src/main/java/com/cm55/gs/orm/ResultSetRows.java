/*
 * Adapts a JDBC ResultSet to the QueryResult row API: next advances the cursor, and getObject
 * converts the current row's values through the database's value converter. Column definitions are
 * built once from the result set metadata. Reaching the end of the rows closes the result set and
 * its statement and posts an Event, after which next keeps returning false. SQLExceptions become
 * typed DbExceptions through DbException.raise.
 */
package com.cm55.gs.orm;

import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class ResultSetRows extends TableBase implements QueryResult {
  private static final Logger log = LogFactory2.getLogger(ResultSetRows.class);
   
	/**
	 * JDBC numbers columns from 1, while this class and TableBase use 0-based indexes, so metadata
	 * calls add this offset.
	 */
	private static final int BASE_INDEX = 1;
	  
	private DbConnection session;
	
	private ResultSet resultSet;

	protected ResultSetMetaData rsmd;

	public ResultSetRows(DbConnection sessionImpl, ResultSet rs) {
		this.session = sessionImpl;
		resultSet = rs;
	}

	@Override
	protected void loadColumns() {
	  if (columns != null) return;
	  try {
      ResultSetMetaData rsmd = getMetaData();
      int columnCount = rsmd.getColumnCount();
      columns = new ColumnDef[columnCount];
      for (int col = 0; col < columnCount; col++) {
        // Names are lowercased so that indexOfColumn, which lowercases its argument, matches
        // whatever case the driver reports.
        columns[col] = new ColumnDef(
             rsmd.getColumnName(col + BASE_INDEX).toLowerCase(),
             rsmd.getColumnType(col + BASE_INDEX),
             rsmd.getColumnTypeName(col + BASE_INDEX),
             rsmd.getColumnClassName(col + BASE_INDEX)
         );
      }
	  } catch (SQLException ex) {
	    DbException.raise(session, ex);
	  }
	}

	private ResultSetMetaData getMetaData() {
		if (rsmd != null) 
			return rsmd;
	  try {
	    return rsmd = resultSet.getMetaData();	    
	  } catch (SQLException ex) {
	    DbException.raise(session, ex);
	    // コンパイラ対策
	    return null;
	  }    
	}
	
	public boolean next() {
		if (resultSet == null) 
			return false;
	  try {
	    if (resultSet.next()) return true;
	    close();
	    return false;
	  } catch (SQLException ex) {
	    DbException.raise(session, ex);
	    return false;
	  }
  }

	public Object[] getRow() {
		loadColumns();
	  Object[] row = new Object[columns.length];
	  for (int col = 0; col < columns.length; col++) {
	    row[col] = getObject(col);
	  }
	  return row;
	}
	
	public <T> T getObject(int index)   {
		assert resultSet != null;
		return (T)session.getDatabase().getValueConverter().getValue(resultSet, index, getColumnType(index));
	}

	/**
	 * The null check makes repeated calls do nothing, so the Event is posted at most once.
	 * Failures closing the statement or the result set are ignored so that the second close step
	 * still runs.
	 */
	public void close() {
		if (resultSet != null) {
			try {
					Statement statement = resultSet.getStatement();
					if (statement != null) statement.close();
				} catch (Exception ex) {
				}
			try {
					resultSet.close();
					
				} catch (SQLException ex) {
				}
			resultSet = null;
        post(new Event());
		}
	}


	
	/**
	 * Closes the result set if the caller never did.
	 */
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	
}
