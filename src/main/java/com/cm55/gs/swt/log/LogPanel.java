/*
 * Shows log text in a row console, with a follow checkbox and a spinner for the maximum number of
 * kept rows placed above it. The constructor only describes the layout, binding controls under
 * names that match the marked fields. initTable then copies the console's current follow flag and
 * row limit into those controls. The two handlers push control changes back to the console.
 * Appended text is queued onto the display thread, so it can be added from any thread.
 */
package com.cm55.gs.swt.log;

import com.cm55.ui.RowControl;

import com.cm55.gs.log.LogEntry;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.CommandButton;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.MethodItem;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;
import com.cm55.util.TextUtil;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;

/**
 * ログを表示する。
 *
 */
public class LogPanel extends BasePanel {
  
  @FieldMarker public RowControl console;
  @FieldMarker public Button followCheck; // 行追加に追随するか
  @FieldMarker public Spinner maxSpinner; // 最大保持行数

  public LogPanel() {
    
    // The checkbox is wired to followChecked and the spinner to maxChanged, both by method name.
    Item2 controlItem = new HorizontalAttachments(
      new CommandButton("followCheck", "\u884c\u8ffd\u52a0\u306b\u8ffd\u968f", "followChecked"),
      new MethodItem("maxSpinner", "maxChanged"),
      null
    );
    
    panelItem = new ControllerItem(this, new VerticalAttachments(
      controlItem, 
      new Bind("console", RowControl.class),
      null
    ));
  }
  
  /**
   * コントロール初期化
   */
  @Override
  protected void initTable() {    
    // The controls start from the console's own settings, so they show what the console already
    // uses.
    followCheck.setSelection(console.isFollow());
    
    // Sets the range 1..10000 before the value, because a Spinner clamps setSelection into its
    // current bounds and the default bounds are too narrow for larger limits.
    maxSpinner.setMaximum(10000);
    maxSpinner.setMinimum(1);
    maxSpinner.setSelection(console.getMaxRows());
  }
  
  /**
   * メソッド用プレースホルダ。
   */
  private final void placeholder() {}
  
  /**
   * 行追加に追随するかを設定する
   * @param e イベント
   */
  @MethodAnnotation
  public void followChecked(SelectionEvent e) {
    console.setFollow(followCheck.getSelection());
  }

  /**
   * 保持最大行数が変更された！
   * @param e イベント
   */
  @MethodAnnotation
  public void maxChanged(SelectionEvent e) {
    console.setMaxRows(maxSpinner.getSelection());
  }
  
  /**
   * ログエントリを追加する
   * @param entry エントリ
   */
  public void appendLogEntry(LogEntry entry) {    
    // The first line is the prefix, a space and the message. Each detail follows on its own line,
    // indented by two spaces. A null details list yields only the first line.
    appendMessage(entry.prefix + " " + entry.message);
    if (entry.details == null) {
      return;
    }
    for (String detail: entry.details) {
      appendMessage("  " + detail);
    }
  }
  
  
  /**
   * ログの内容を加える。
   * @param message メッセージ
   */
  public void appendMessage(String message) {
    // asyncExec returns at once and runs the loop later on the display thread, the only thread SWT
    // allows to touch the console widget.
    getShell().getDisplay().asyncExec(new Runnable() {
      @Override
      public void run() {
        // A message that contains line breaks is split, so each piece becomes its own console row.
        for (String line: TextUtil.splitLines(message, true)) {
          console.appendLine(line);
        }
      }
    });
  }
}
