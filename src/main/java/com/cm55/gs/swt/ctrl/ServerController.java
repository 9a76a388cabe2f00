/*
 * Holds the server properties and starts the server as a separate process. It also serves as the
 * event bus that ControlForm listens on for ServerChangedEvent. The constructor loads the
 * properties, and starts a daemon thread that calls reset once a second. startServer saves the
 * properties back to the AppFiles path before running java -jar server.jar, and it drains the
 * child's output on daemon threads.
 */
package com.cm55.gs.swt.ctrl;

import com.cm55.gs.AppFiles;
import com.cm55.gs.db.backup.FirebirdBackup;
import com.cm55.gs.server.ServerProps;
import com.cm55.util.CodeLocation;
import com.cm55.util.EventBus2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerController extends EventBus2 {
	
	private static final Log log = LogFactory.getLog(ServerController.class);

	protected File workingDir;
	
	protected ServerProps serverProps;
	
	protected boolean running;
	
	public class ServerChangedEvent {
		
	}

	public ServerController(File workingDir) {
		this.workingDir = workingDir;
		serverProps = new ServerProps();
		File propsFile = AppFiles.getServerPropsFile();
		// If the AppFiles props file is missing, server.properties beside the running code's
		// location is read instead. startServer still saves to the AppFiles path.
		if (!propsFile.exists()) {
			URL url = CodeLocation.getCodeLocation();
			File urlFile = CodeLocation.toFile(url);
			propsFile = new File(urlFile, "server.properties");
		}
		// Load failures are swallowed, leaving serverProps with whatever values its constructor
		// set.
		try {
			serverProps.loadFrom(propsFile);
		} catch (Exception e) {}		
		new StatusPoller().start();
	}
	
	
	public ServerProps getServerProps() {
		return serverProps;
	}
	
	private void reset() {
		
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public boolean hasBackupFile() {
		return AppFiles.getBackupFile().exists();
	}
	
	public boolean hasDatabaseFile() {
		return AppFiles.getDatabaseFile().exists();
	}
	
	/**
	 * Uses the credentials currently in serverProps, so ControlForm copies the inputs in before
	 * calling this. Restore exceptions propagate to the caller.
	 */
	public void restoreDatabase() throws Exception {
		FirebirdBackup fb = new FirebirdBackup();
		fb.setUserName(serverProps.getDBUserName());
		fb.setPassword(serverProps.getDBPassword());
		fb.restore(AppFiles.getBackupFile(), AppFiles.getDatabaseFile());
	}
	
	public String startServer()  {
		
		if (log.isTraceEnabled()) log.trace("start");
		
		// propsファイルを保存し起動
		try {
			
			serverProps.saveTo(AppFiles.getServerPropsFile());
			
		} catch (Exception e) {
			return "サーバプロパティファイルが書けません：" + e.getMessage();
		}
		
		// exec runs the command in this JVM's current directory, so server.jar is found relative
		// to that directory.
		String [] command = new String [] {"java", "-jar", "server.jar"};
		
		try {
			Process process = Runtime.getRuntime().exec(command);
			// Both the output and error streams are drained, so the child cannot block on a full
			// pipe buffer.
			drain(process.getInputStream());
			drain(process.getErrorStream());
			if (log.isTraceEnabled()) log.trace("runnning exe:"+process);
		} catch (Exception e) {
			if (log.isTraceEnabled()) log.trace("start", e);
			return "起動できません\n" + e.getMessage();
		}
		
		return null;

	}
	
	/**
	 * Reads and discards bytes until end of stream, then closes the stream; a read error just ends
	 * the loop. The thread is a daemon, so it does not keep the JVM alive.
	 */
	private static void drain(final InputStream in) {
		Thread t = new Thread() {
			@Override public void run() {
				byte[] buf = new byte[4096];
				try {
					while (in.read(buf) >= 0) {}
				} catch (IOException e) {
				} finally {
					try { in.close(); } catch (IOException e) {}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
	
	
	private class StatusPoller extends Thread {
		
		private StatusPoller() {
			setDaemon(true);
		}
		
		/**
		 * Each pass waits one second. Any exception, including an interrupt during the sleep, is
		 * swallowed and the loop goes on.
		 */
		@Override public void run() {
			while(true) {
				try {
					
					reset();
					Thread.sleep(1000);

				} catch (Exception e) {}
			}
		}
		
	}
	
	public String getStatusError() {
		return "";
	}
	
}
