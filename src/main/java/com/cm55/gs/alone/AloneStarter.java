/*
 * Builds a Swing launcher window with three switchable panels: version info, a start-configuration
 * form and a log view. The run button reads the form into a StartConfig, saves it, clears the log
 * and starts a child JVM from the command line that StartConfig builds. A ProcessOutputHandler
 * receives the child's stdout and stderr lines, and each line goes to the UI thread through
 * runLater before it is appended to the log. A background task waits for the child to exit and
 * then re-enables the button. main configures the factory, opens the window as a system-modal
 * shell, and exits the JVM when the window closes.
 */
package com.cm55.gs.alone;

import com.cm55.ui2.Window2.Closed;

import com.cm55.gs.log.LogSetup;
import com.cm55.ui2.LogArea;
import com.cm55.ui2.CheckBox;
import com.cm55.ui2.Component2;
import com.cm55.ui2.RadioButtonGroup;
import com.cm55.ui2.ControlHolder;
import com.cm55.ui2.DialogShell;
import com.cm55.ui2.Button2;
import com.cm55.ui2.CardStack;
import com.cm55.ui2.Margin;
import com.cm55.ui2.PasswordField;
import com.cm55.ui2.Spacing;
import com.cm55.ui2.Spinner2;
import com.cm55.ui2.TextInput;
import com.cm55.ui2.WidgetFactory;
import com.cm55.swing.SwingFactory;
import com.cm55.util.AsyncExecutor;
import com.cm55.util.TypeMarker;
import com.cm55.util.FileUtil;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.ProcessOutputHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.UIManager;

/**
 * Standalone Versionを起動するクラス。
 * 
 */
@TypeMarker
public class AloneStarter {

  static {
    // Static initialisers run in textual order, so this runs before the LOG field below and
    // logging is set up before any logger is obtained.
    LogSetup.init();
  }

  private static final Logger LOG = LogFactory2.getLogger(AloneStarter.class);
  
  // ルートとなるUI
  private Component2 rootPanel;
  
  /** ウィジェットビルダー */
  private WidgetFactory factory;
  
  /** バージョンパネル */
  private VersionPanel versionPanel;
  
  /** 設定パネル */
  private ConfigPanel configPanel;
  
  /** ログパネル */
  private LogPanel logPanel;
  
  /** プロセス出力の読み取り */
  private ProcessOutputHandler processReader;

  /** タブグループ */
  private CardStack tabGroup;
  
  /** タブセレクター */
  private RadioButtonGroup tabSelector;
  
  /** 実行ボタン */
  private Button2 runButton;
  
  /**
   * Builds the three panels, the card stack and the selector/run row, then fills the config form
   * from the saved StartConfig.
   */
  public AloneStarter(WidgetFactory f) {
    
    // Kept in a field because execute and the output callbacks need it after construction, for the
    // error dialog and for runLater.
    this.factory = f;
    
    // それぞれの画面を定義
    versionPanel = new VersionPanel(f);
    // The order in which these panels are passed to createCardStack fixes their card indexes as 0,
    // 1 and 2. The radio labels must follow that same order.
    configPanel = new ConfigPanel(f);
    logPanel = new LogPanel(f);
    
    // タブグループにそれぞれの画面を設定
    this.rootPanel = f.createTopCenterBottom(null, 
      tabGroup = f.createCardStack(
        versionPanel.panel, configPanel.panel, logPanel.panel
      ),
      f.createLeftCenterRight(
        tabSelector = f.createRadioButtonGroup(new String[]{"バージョン", "起動設定", "実行ログ"}, this,"changeNote"),
        null, runButton = f.createButtonWithMethod("実行", this,"execute")
      )
    );
    // The card stack and the radio button group start on the same index, 0, so the shown panel matches the
    // selector label.
    tabGroup.select(0);
    tabSelector.select(0);
    
    // 前回保存した設定をフォームに入れ込む
    configPanel.fillForm(StartConfig.load());
  }
  
  // このメソッドはEVENT TARGETによって発行されるイベントによって起動される。
  @MethodAnnotation
  public void changeNote(ControlHolder e) {
    // Relies on the radio button entries and the card stack panels being in the same order: index 1 is
    // "起動設定" and configPanel.
    tabGroup.select(tabSelector.getSelectionIndex());
  }
  
  /**
   * Called by the run button through the method name given to createButtonWithMethod. The form is
   * read and saved before exec, so even a failed start leaves the new settings on disk.
   */
  @MethodAnnotation
  public void execute(ControlHolder e) {
    // The button stays disabled until the child process ends; the waiter below re-enables it. If
    // exec fails, the method re-enables it and returns.
    runButton.setEnabled(false);
    // コンフィグをフォームから読み取り
    StartConfig config = configPanel.readForm();
    // 設定を保存
    StartConfig.save(config);
    
    // ログをクリア。実行する。
    logPanel.clearAll();

    // 実行を開始する。
    Process _p;
    // Runtime.exec(String) splits the command on whitespace, so a value containing spaces becomes
    // several arguments. buildCommandLine(false) puts the unmasked password into the command.
    try {_p = Runtime.getRuntime().exec(config.buildCommandLine(false));}
    catch (IOException ex) {
      factory.showError(rootPanel, "実行できません：" + ex.getMessage());      
      runButton.setEnabled(true);
      return;
    }
    // Final copy that the anonymous handler and waiter classes below capture.
    final  Process process = _p;
    
    // Stored in a field, replacing the handler from any earlier run. The child's stdout lines
    // arrive in onOutputLine and its stderr lines arrive in onErrorLine.
    processReader = new ProcessOutputHandler(process) {

      @Override
      protected void onOutputLine(final String line) {
        // The append is queued with runLater so the log widget is changed on the UI thread. The
        // parameter is final so the Runnable can capture it.
        factory.runLater(new Runnable() {public void run() {
          logPanel.appendLine(line);
        }});
      }
      
      @Override
      protected void onErrorLine(final String line) {
        // With continueLogging off, only stderr is checked. When the child prints that exact
        // marker line, the launcher JVM exits at once and the line is not appended. With
        // continueLogging on, the marker is just logged like any other line.
        if (!config.continueLogging) {
          if (line.equals("*** ClientMainForm Started Up ***")) System.exit(0); // 閉じる
        }
        factory.runLater(new Runnable() {public void run() {
          logPanel.appendLine(line);
        }});
      }
    };
    
    // The wait runs as a submitted task so the UI thread is not blocked. After the child exits,
    // with any exit code, the button is enabled again through runLater. If the wait is
    // interrupted, the button stays disabled.
    AsyncExecutor.submit(new Runnable() {
      public void run() {
        try {
          process.waitFor();
          factory.runLater(new Runnable() {public void run() {
          runButton.setEnabled(true);
        }});
        } catch (InterruptedException e) {}
      }
    });
  }
  
  /**
   * バージョンパネル
   */
  public static class VersionPanel {
    
    /**
     * Package-visible so AloneStarter can put it into the card stack.
     */
    Component2 panel;
    
    /**
     * Puts the logo image in the centre slot and two fixed text labels in the bottom slot, with
     * the top slot empty. loadImage yields null if the resource cannot be read.
     */
    public VersionPanel(WidgetFactory f) {
        panel = f.createCaption("バージョン",
          f.createTopCenterBottom(null, 
              f.createImageLabel(
            f.createImage(loadImage("l-logo.gif"))
        ),
          f.createColumn(
              f.createLabel("商品スタッフII スタンドアロン版 Ver.1.26.9.1"),
              f.createLabel("DBバージョン 516")
          )
        ));
    }
  }
  
  /**
   * Reads a file from the classpath folder /com/cm55/gs/gui/images/ into bytes, passing 300000 as
   * the size limit to FileUtil.readBytes. An IOException while opening or reading gives null.
   */
  public static byte[] loadImage(String fileName) {
    URL url = AloneStarter.class.getResource("/com/cm55/gs/gui/images/" + fileName);
    try {
      InputStream in = url.openStream();
      try {
        return FileUtil.readBytes(in, 300000);
      }
      finally {
        if (in != null) in.close();
      }
    } catch (IOException e) {
      return null;
    }
  }
  
  /**
     * 設定パネル
   */
  private static class ConfigPanel {
    
    /**
     * Each input widget maps to one StartConfig field. fillForm and readForm copy the values in
     * each direction.
     */
    public Component2 panel;
    private WidgetFactory factory;
    private TextInput dbUserField;
    private PasswordField dbPassField;
    private Spinner2 maxHeapField;
    private TextInput otherVMArgsField;
    private TextInput otherCmdArgsField;
    private CheckBox continueCheckBox;
    private Button2 showCommandButton;
    
    public ConfigPanel(WidgetFactory f) {
      this.factory = f;
      panel = f.createCaption("起動設定",
          f.createTopCenterBottom(null, 
              f.createTwoColumnForm(
            f.createLabel("DBユーザ名："),dbUserField = f.createTextInput(),
            f.createLabel("DBパスワード："), dbPassField = f.createPasswordField(),
            f.createLabel("最大ヒープメモリ(M)："),maxHeapField = f.createSpinner(),
            f.createLabel("他のVM引数："), otherVMArgsField = f.createTextInput(),
            f.createLabel("他のコマンド引数："), otherCmdArgsField = f.createTextInput(),
            f.createLabel("起動後表示"), continueCheckBox = f.createCheckBox("起動後もこの画面を表示")
          ),
            f.createRightAligned(
              f.createLeftCenterRight(showCommandButton = f.createButtonWithMethod("ｺﾏﾝﾄﾞ表示", this,"showCommand"), null,
                  f.createButtonWithMethod("ﾃﾞﾌｫﾙﾄに戻す", this,"toDefault"))
          )
        )
      );
    }

    /**
     * Used both for the saved config at start-up and for a fresh default instance in toDefault, so
     * every StartConfig field must be set here.
     */
    public void fillForm(StartConfig config) {
      dbUserField.setText(config.dbUser);
      dbPassField.setPassword(config.dbPass);
      maxHeapField.setValue(config.maxHeap);
      otherVMArgsField.setText(config.otherVMArgs);
      otherCmdArgsField.setText(config.otherCmdArgs);
      continueCheckBox.setSelection(config.continueLogging);
    }

    /**
     * Always builds a new StartConfig from the current widget values without checking them. The
     * password char array is turned into a String.
     */
    public StartConfig readForm() {
      StartConfig config = new StartConfig();
      config.dbUser = dbUserField.getText();
      config.dbPass = new String(dbPassField.getPassword());
      config.maxHeap = maxHeapField.getValue();
      config.otherVMArgs = otherVMArgsField.getText();
      config.otherCmdArgs = otherCmdArgsField.getText();
      config.continueLogging = continueCheckBox.getSelection();
      return config;
    }
    
    @MethodAnnotation
    public void showCommand(ControlHolder e) {
      // Opens a child window of the button's window, 640 by 480 and centred. It shows the command
      // line built from the current, unsaved form values, and the password is replaced by the same
      // number of asterisks.
      factory.createChildPopup(showCommandButton.getWindow(), "起動コマンド", 
          factory.createTopCenterBottom(null, 
              factory.createEditableText().setText(readForm().buildCommandLine(true)).setEditable(false),
              factory.createRightAligned(
                  factory.createButtonWithValue("閉じる", new Object() {
                    @MethodAnnotation
                    public void processEvent(ControlHolder e) {
                      // The event's control is the close button itself, so this closes the popup
                      // that contains it.
                      e.control.getWindow().close();
                    }
                  })
            )
         )
      ).setWindowSize(640, 480).centerOnScreen().showAt();
    }
    
    @MethodAnnotation
    public void toDefault(ControlHolder e) {
      // Nothing changes unless the user confirms. The defaults come from StartConfig's field
      // initialisers, and they are only saved when the next run starts.
      if (!factory.confirmYesNo(e.control, "デフォルト値に戻します")) return;
      fillForm(new StartConfig());
    }
    
  }
    
  /**
     * ログパネル
   */
  private static class LogPanel {
    
    private Component2 panel;
    private LogArea logArea;

    @SuppressWarnings("unused")
    private Button2 clearButton;
    
    /**
     * The clear button calls clearAll by name. Unlike the other handlers, clearAll takes no
     * ControlHolder parameter.
     */
    public LogPanel(WidgetFactory f) {
      panel = f.createCaption("実行ログ",
          f.createTopCenterBottom(null,
            logArea = f.createLogArea(),
            f.createRightAligned(f.createButtonWithMethod("クリア",this,"clearAll"))
          )
      );
    }
    
    @MethodAnnotation
    public void clearAll() {
      logArea.clear();
    }
   
    /**
     * In this class it is only called through runLater from execute's output handlers, so appends
     * happen on the UI thread.
     */
    public void appendLine(String line) {
      logArea.appendLine(line);
    }
    
  }

  /**
   * Sets the Windows look and feel before any widget is created. If the class is missing, for
   * example on another platform, the trace is printed and Swing's default look stays.
   */
  public static void main(String[] args) {
    String lafClassName = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
    try {
      UIManager.setLookAndFeel(lafClassName);
    } catch (Exception e) {
      e.printStackTrace();
    } 

    // Spacing and margin are set on the factory before AloneStarter builds its widgets with it.
    WidgetFactory f = new SwingFactory();
    f.setSpacing(new Spacing(5,5));
    f.setMargin(new Margin(15,5));
  
    final AloneStarter starter = new AloneStarter(f);
    DialogShell frame = f.createShell("商品スタッフII 起動", starter.rootPanel);
    frame.setIcon(f.createImage(loadImage("logo.gif")));
    // The shell is system-modal. The Closed listener below exits the JVM, so closing the window
    // ends the launcher even while the child process runs.
    frame.setModality(DialogShell.ModalType.SYSTEM_MODAL);
    frame.addListener(Closed.class, new Object() {
      @MethodAnnotation
      public void processEvent() {
        System.exit(0);
      }
    });
    // packWindow sizes the window to its content first, so centerOnScreen uses the final size.
    frame.packWindow().centerOnScreen().open();
  }
  
}
