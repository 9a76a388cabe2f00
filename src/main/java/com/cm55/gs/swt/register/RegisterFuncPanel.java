/*
 * Base class for register tabs that show function buttons and a warning label next to a
 * RegisterEdit. createFuncButtons loads the key assignments from the preference store. It builds
 * one FuncButton for each key whose assigned function is in the allowed set, taking function keys
 * first and then character keys. Pressing a button clears the warning and passes its function to
 * the subclass's execute. keyDefinitions stays null until createFuncButtons has run.
 */
package com.cm55.gs.swt.register;

import com.cm55.gs.db.Preference;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.AlignedItem;
import com.cm55.ui.Bind;
import com.cm55.ui.ButtonControl;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.KeyCode;
import com.cm55.ui.SwtUtils;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Label;

public abstract class RegisterFuncPanel extends BasePanel implements RegisterTab {

  private static final Logger log = LogFactory2.getLogger(RegisterFuncPanel.class);

  protected Font font;

  @FieldMarker
  public RegisterEdit registerEdit;
  @FieldMarker
  public Label warningLabel;

  protected KeyDefinitions keyDefinitions;

  /** ファンクションボタンをつくる */
  protected Item2 createFuncButtons(Session session, Set<RegisterFunction> functions) {

    if (log.isTraceEnabled()) log.trace("createFuncButtons");

    // キー定義をロード
    Preference.PreferenceStore ps = session.getStore(Preference.class);
    // The loaded definitions are kept in a field so subclasses can map keys and functions later.
    keyDefinitions = ps.getOrCreateInstance(KeyDefinitions.class, true);

    // キー順に実施可能な機能に関するボタンを追加
    List<Item2> funcItems = new ArrayList<Item2>();
    for (KeyCode key: KeyCode.FUNCTION_KEYS) {
      RegisterFunction func = keyDefinitions.getFunction(key);
      if (log.isTraceEnabled()) log.trace(key + "   " + func);
      // A key is skipped when no function is assigned to it, or when its function is not in the
      // given set, so it gets no button.
      if (func == null || !functions.contains(func)) continue;
      // The key and function pair becomes the data that FuncButton.setUserData later receives.
      funcItems.add(new Bind(null, FuncButton.class, new Pair<>(key, func)));
    }

    // Character-key buttons come after all function-key buttons because the two loops run in this
    // order.
    for (KeyCode key: KeyCode.CHARACTER_KEYS) {
      RegisterFunction func = keyDefinitions.getFunction(key);
      if (log.isTraceEnabled()) log.trace(key + "   " + func);
      if (func == null || !functions.contains(func)) continue;
      funcItems.add(new Bind(null, FuncButton.class, new Pair<>(key, func)));
    }

    // Buttons sit in one group, left-aligned, in the order they were collected.
    return new AlignedItem.LeftAligned(new ItemGroup(funcItems.toArray(new Item2[0])));
  }

  /** ファンクションボタン */
  public class FuncButton extends ButtonControl {

    /** キー */
    protected KeyCode funcKey;

    /** 機能 */
    protected RegisterFunction func;

    /**
     * The cast is unchecked, so the data must be a Pair of KeyCode and RegisterFunction. The label
     * joins the key's abbreviation and the function's abbreviation with a colon.
     */
    @Override
    public void setUserData(Object data) {

      // Pair<キー、機能>が渡される。
      Pair<KeyCode, RegisterFunction> pair = (Pair<KeyCode, RegisterFunction>)data;
      funcKey = pair.first;
      func = pair.second;
      button.setText(pair.first.abbreviation + ":" + pair.second.abbreviation);

      // フォーカスを戻すべき先はregisterEdit
      setFocusTarget(registerEdit.getControl());
    }

    @Override
    protected void onSelection(SelectionEvent e1) {
      // The old warning is cleared before execute, so a warning from an earlier action does not
      // stay on screen while execute may show a new one.
      clearWarning();

      // 機能executionへ
      execute(func);
    }
  }

  /** 実行する */
  protected abstract void execute(RegisterFunction func);

  /** 未作成警告 */
  protected void warnNotCreated(RegisterFunction func) {
    // The notice opens on the warning label's shell and shows the function that has not been built
    // yet.
    SwtUtils.showNotice(warningLabel.getShell(), "まだ作成していません　。。。 " + func);
  }

  protected void clearWarning() {
    // An empty string blanks the label without hiding it.
    warningLabel.setText("");
  }

  protected void showWarning(String s) {
    warningLabel.setText(s);
    // Each warning also beeps through the label, so a repeated warning is still noticed even when
    // the text does not change.
    SwtUtils.beep(warningLabel);
  }

  public void setFont(Font font) {
    // The font is only stored here; nothing in this class applies it to controls.
    this.font = font;  }

  public void setFocus() {
    // Focus goes to the editor, because the register is driven from keyboard input there.
    registerEdit.setFocus();
  }
}
