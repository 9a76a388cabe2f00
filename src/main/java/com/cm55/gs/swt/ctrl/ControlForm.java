/*
 * Builds the server-controller window and keeps it in step with a ServerController. A Binder lays
 * out labelled inputs, a status label and one start/stop button, and it fills the @FieldMarker
 * fields by name. The inputs are then filled from the controller's ServerProps. The label and
 * button text follow the controller's running flag. Pressing the button does one of two things. If
 * the server is running, it fetches the controller's status error. Otherwise it copies the inputs
 * back into the properties, restores the database from backup when only the backup exists, and
 * starts the server. ServerChangedEvent notifications are passed to the UI thread before the
 * widgets are refreshed.
 */
package com.cm55.gs.swt.ctrl;

import com.cm55.gs.log.LogConfig;
import com.cm55.gs.server.ServerProps;
import com.cm55.gs.swt.Icons;
import com.cm55.ui.TextInput;
import com.cm55.ui.Attachments.HorizontalAttachments;
import com.cm55.ui.Attachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.Binder;
import com.cm55.ui.EditBase;
import com.cm55.ui.Item2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.MarginItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.SizedBase;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ControlForm {

	private static final Log log = LogFactory.getLog(ControlForm.class);

	protected final Display display;
		
	protected Shell shell;

	protected ServerController server;

	@FieldMarker public Label statusLabel;
	
	@FieldMarker public TextInput userEdit;
	@FieldMarker public TextInput passEdit;

	@FieldMarker public EditBase portEdit;

	@FieldMarker public SizedBase propsEdit;
	
	@FieldMarker public Button execButton;

	public ControlForm(Display display) {

		initLogging();
		
		// user.dir is the directory the JVM was started in, so the controller's working directory
		// depends on how the process was launched.
		server = new ServerController(new File(System.getProperty("user.dir")));
		
		this.display = display;

		shell = new Shell(display, SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
		shell.setText("商品スタッフII サーバコントローラ");

		shell.setImage(Icons.getImage("logo.gif"));
		
		// VerticalAttachments takes top, fill and bottom items. The startup parameters sit on top,
		// the logging text area fills the rest, and the trailing null leaves the bottom empty.
		final Item2 mainItem = new VerticalAttachments(
			new TextItem(null, "起動パラメータ",
			new PairedGroup(
			new Item2 [] {
				new NamedLabel(null, "DBユーザ名"), new Bind("userEdit", TextInput.class),
				new NamedLabel(null, "DBパスワード"), new Bind("passEdit", TextInput.class),
				new NamedLabel(null, "Webサーバポート"), new Bind("portEdit", EditBase.class),
			})),
			new TextItem(null, "ロギング設定", new Bind("propsEdit", SizedBase.class)),
		null
		);
		
		final Item2 item = new MarginItem(
				new VerticalAttachments(
						new TextItem(null, "サーバ状態", new LabelItem("statusLabel", "")),
						mainItem,
						new TextItem(null, "起動・停止",
								new HorizontalAttachments(new UDButton("execButton", "　　　　　　", "execute"),
								new NamedLabel(null, "※起動・停止は数秒かかります"),
								null))));
		
		// Binding must come before any use of the marked fields; otherwise passEdit.setEchoChar on
		// the next line would throw a NullPointerException.
		new Binder().bind(shell, this, item);
		passEdit.setEchoChar('*');

		shell.setSize(new Point(300, 400));		
		SwtUtils.centerOnDisplay(shell);

		
		// The values loaded by the ServerController constructor go into the inputs, and reset then
		// sets the status label and button caption, which the layout left blank or padded.
		ServerProps props = server.getServerProps();
		userEdit.setText(props.getDBUserName());
		passEdit.setText(props.getDBPassword());
		portEdit.setInt(props.getWebServerPort());
		propsEdit.setText(props.getLog4jStrings());
		reset();

		// The listener is registered by method name, so serverChanged must stay public, keep that
		// exact name and keep its @MethodAnnotation.
		server.addListener(ServerController.ServerChangedEvent.class, this, "serverChanged");

	}
	
	public Shell getShell() {
		return shell;
	}

	protected void initLogging() {
		String props = LogConfig.getDefaultConfig() + "log4j.logger.com.cm55.gs.swt.ctrl=trace";
		LogConfig.config(props);
	}
	
	/**
	 * Picks the status text and button caption from server.isRunning(). It touches widgets, so it
	 * must run on the display thread; that is why serverChanged defers it.
	 */
	protected void reset() {
		
		if (server.isRunning()) {
			statusLabel.setText("サーバは起動中です");
			execButton.setText("停止する");
		} else {
			statusLabel.setText("サーバは起動していません");
			execButton.setText("起動する");
		}
	}



	/**
	 * The event may arrive on a thread other than the UI thread, so reset is posted to the display
	 * with runAsync rather than called directly.
	 */
	@MethodAnnotation
	public void serverChanged() {
		if (log.isTraceEnabled()) log.trace("serverChanged");
		SwtUtils.runAsync(display, new Runnable() {
			@Override public void run() { reset(); }
		});
	}
	
	/**
	 * When the server is not running, the inputs are written into the shared ServerProps before
	 * any checks. They therefore stay in memory even if the start is abandoned, and startServer
	 * later saves them to the props file.
	 */
	@MethodAnnotation
	public void execute(SelectionEvent e) {
		
		String statusError;
		if (server.isRunning()) {
			statusError = server.getStatusError();
			
		} else {

			ServerProps props = server.getServerProps();
			props.setDBUserName(userEdit.getText());
			props.setDBPassword(passEdit.getText());
			props.setWebServerPort(portEdit.getInt());
			props.setLog4jStrings(propsEdit.getText());

			// Three outcomes follow. If the database exists, the server starts directly. If both
			// the database and the backup are missing, a notice is shown and nothing starts. If
			// only the backup exists, the user is asked, the backup is restored and then the
			// server starts; declining or a failed restore returns early.
			if (!server.hasDatabaseFile()) {

				// バックアップもない！
				if (!server.hasBackupFile()) {
					SwtUtils.showNotice(shell, "データベースもバックアップも存在しません");
					return;
				}
				
				// バックアップを使う
				boolean yes = SwtUtils.askRetry(shell, "サーバを起動する前にデータベースのリストアが必要です。\n"
						+ "この操作には数分～１０数分かかります。\n開始しますか？");
				if (!yes) return;

				try {
					server.restoreDatabase();
				} catch (Exception ex) {
					SwtUtils.showNotice(shell, "データベースのリストアに失敗しました:" + ex.getMessage());
					return;
				}
				
			}
			
			statusError = server.startServer();
		}

		// startServer returns null on success, so only a message reaches the notice.
		if (statusError != null) {
			SwtUtils.showNotice(shell, statusError);
		}
	}
	
	
}
