/*
 * Maps SWT key codes to enum constants that carry a printable character, a short label and a
 * description. Every constant is meant to appear in FUNCTION_KEYS or CHARACTER_KEYS. A static
 * block checks this coverage and that key codes are unique, printing to stderr and never failing.
 * fromKeyCode builds a code-to-constant map on first use. valuesList returns the constants in
 * declaration order.
 */
package com.cm55.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;

public enum KeyCode {

  // 直接KeyCodeで定義
  ARROW_UP(SWT.ARROW_UP, (char)0, "↑", "上矢印キー"),
  ARROW_DOWN(SWT.ARROW_DOWN,  (char)0, "↓", "下矢印キー"),
  ARROW_LEFT(SWT.ARROW_LEFT,  (char)0, "←", "左矢印キー"),
  ARROW_RIGHT(SWT.ARROW_RIGHT,  (char)0, "→", "右矢印キー"),

  PAGE_UP(SWT.PAGE_UP,  (char)0, "PUp", "Page Up"),
  PAGE_DOWN(SWT.PAGE_DOWN,  (char)0, "PDown", "Page Down"),
  HOME(SWT.HOME,  (char)0, "Home"),
  END(SWT.END,  (char)0, "End"),
  INSERT(SWT.INSERT,  (char)0, "Ins", "Insert"),
  F1(SWT.F1,  (char)0, "F1"),
  F2(SWT.F2, (char)0,  "F2"),
  F3(SWT.F3, (char)0,  "F3"),
  F4(SWT.F4, (char)0,  "F4"),
  F5(SWT.F5, (char)0,  "F5"),
  F6(SWT.F6, (char)0,  "F6"),
  F7(SWT.F7, (char)0,  "F7"),
  F8(SWT.F8, (char)0,  "F8"),
  F9(SWT.F9, (char)0,  "F9"),
  F10(SWT.F10, (char)0, "F10"),
  F11(SWT.F11, (char)0, "F11"),
  F12(SWT.F12, (char)0, "F12"),
  F13(SWT.F13, (char)0, "F13"),
  F14(SWT.F14, (char)0, "F14"),
  F15(SWT.F15, (char)0, "F15"),

  // キーパッド
  KEYPAD_MULTIPLY(SWT.KEYPAD_MULTIPLY, '*', "P*", "キーパッドの「＊」"),
  KEYPAD_ADD(SWT.KEYPAD_ADD, '+', "P+", "キーパッドの「＋」"),
  KEYPAD_SUBTRACT(SWT.KEYPAD_SUBTRACT, '-', "P-", "キーパッドの「\uff0d」"),
  KEYPAD_DECIMAL(SWT.KEYPAD_DECIMAL, '.', "P.", "キーパッドの「．」"),
  KEYPAD_DIVIDE(SWT.KEYPAD_DIVIDE, '/', "P/", "キーパッドの「／」"),
  KEYPAD_0(SWT.KEYPAD_0, '0', "0", "キーパッドの「０」"),
  KEYPAD_1(SWT.KEYPAD_1, '1', "1", "キーパッドの「１」"),
  KEYPAD_2(SWT.KEYPAD_2, '2', "2", "キーパッドの「２」"),
  KEYPAD_3(SWT.KEYPAD_3, '3', "3", "キーパッドの「３」"),
  KEYPAD_4(SWT.KEYPAD_4, '4', "4", "キーパッドの「４」"),
  KEYPAD_5(SWT.KEYPAD_5, '5', "5", "キーパッドの「５」"),
  KEYPAD_6(SWT.KEYPAD_6, '6', "6", "キーパッドの「６」"),
  KEYPAD_7(SWT.KEYPAD_7, '7', "7", "キーパッドの「７」"),
  KEYPAD_8(SWT.KEYPAD_8, '8', "8", "キーパッドの「８」"),
  KEYPAD_9(SWT.KEYPAD_9, '9', "9", "キーパッドの「９」"),
  KEYPAD_EQUAL(SWT.KEYPAD_EQUAL, '=', "=", "キーパッドの「＝」"),
  KEYPAD_ENTER(SWT.KEYPAD_CR, (char)0, "Ent", "キーパッドの「Enter」"),

  HELP(SWT.HELP,  (char)0, "Help"),
  CAPS_LOCK(SWT.CAPS_LOCK,  (char)0, "Caps", "Caps Lock"),
  NUM_LOCK(SWT.NUM_LOCK,  (char)0, "Num","Num Lock"),
  SCROLL_LOCK(SWT.SCROLL_LOCK,  (char)0, "SLock", "Scroll Lock"),
  PAUSE(SWT.PAUSE,  (char)0, "Pause"),
  BREAK(SWT.BREAK,  (char)0, "Break"),
  PRINT_SCREEN(SWT.PRINT_SCREEN,  (char)0, "PScr", "Print Screen"),

  // コントロールキー
  BACKSPACE(8, (char)0, "Back", "Back Space"),
  ENTER(13, (char)0, "Ent", "Enter"),
  DELETE(127, (char)0, "Delete", "Delete"),
  ESC(27, (char)0, "Esc"),

  // キャラクタ
  CHAR_0(48, '0', "0", "キャラクタの「０」"),
  CHAR_1(49, '1', "1", "キャラクタの「１」"),
  CHAR_2(50, '2', "2", "キャラクタの「２」"),
  CHAR_3(51, '3', "3", "キャラクタの「３」"),
  CHAR_4(52, '4', "4", "キャラクタの「４」"),
  CHAR_5(53, '5', "5", "キャラクタの「５」"),
  CHAR_6(54, '6', "6", "キャラクタの「６」"),
  CHAR_7(55, '7', "7", "キャラクタの「７」"),
  CHAR_8(56, '8', "8", "キャラクタの「８」"),
  CHAR_9(57, '9', "9", "キャラクタの「９」"),
  CHAR_DECIMAL(46, '.', ".", "キャラクタの「．」"),

  /**
   * Letter keys take the lowercase ASCII code as keyCode (97 for A) and the uppercase letter as
   * character.
   */
  CHAR_A(97, 'A', "A"), CHAR_B(98, 'B', "B"),
  CHAR_C(99, 'C', "C"), CHAR_D(100, 'D', "D"),
  CHAR_E(101, 'E', "E"), CHAR_F(102, 'F', "F"),
  CHAR_G(103, 'G', "G"), CHAR_H(104, 'H', "H"),
  CHAR_I(105, 'I', "I"), CHAR_J(106, 'J', "J"),
  CHAR_K(107, 'K', "K"), CHAR_L(108, 'L', "L"),
  CHAR_M(109, 'M', "M"), CHAR_N(110, 'N', "N"),
  CHAR_O(111, 'O', "O"), CHAR_P(112, 'P', "P"),
  CHAR_Q(113, 'Q', "Q"), CHAR_R(114, 'R', "R"),
  CHAR_S(115, 'S', "S"), CHAR_T(116, 'T', "T"),
  CHAR_U(117, 'U', "U"), CHAR_V(118, 'V', "V"),
  CHAR_W(119, 'W', "W"), CHAR_X(120, 'X', "X"),
  CHAR_Y(121, 'Y', "Y"), CHAR_Z(122, 'Z', "Z"),

  CHAR_HYPHEN(45, '-', "-", "キャラクタの「-」"),
  ;

  // ファンクションキーのリスト
  public static final KeyCode FUNCTION_KEYS[] = {
      F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12,
      F13, F14, F15
  };

  // キャラクタキーのリスト
  public static final KeyCode CHARACTER_KEYS[] = {
      CAPS_LOCK,
      ESC,
      CHAR_1, CHAR_2, CHAR_3, CHAR_4, CHAR_5,
      CHAR_6, CHAR_7, CHAR_8, CHAR_9, CHAR_0,
      CHAR_HYPHEN,
      KeyCode.CHAR_A, KeyCode.CHAR_B, KeyCode.CHAR_C, KeyCode.CHAR_D, KeyCode.CHAR_E,
      KeyCode.CHAR_F, KeyCode.CHAR_G, KeyCode.CHAR_H, KeyCode.CHAR_I, KeyCode.CHAR_J,
      KeyCode.CHAR_K, KeyCode.CHAR_L, KeyCode.CHAR_M, KeyCode.CHAR_N, KeyCode.CHAR_O,
      KeyCode.CHAR_P, KeyCode.CHAR_Q, KeyCode.CHAR_R, KeyCode.CHAR_S, KeyCode.CHAR_T,
      KeyCode.CHAR_U, KeyCode.CHAR_V, KeyCode.CHAR_W, KeyCode.CHAR_X, KeyCode.CHAR_Y,
      KeyCode.CHAR_Z, BACKSPACE, ENTER,

      CHAR_DECIMAL,
      PRINT_SCREEN, SCROLL_LOCK, PAUSE, INSERT, DELETE, HOME, END,
      PAGE_UP, PAGE_DOWN, ARROW_UP, ARROW_LEFT, ARROW_DOWN, ARROW_RIGHT,

      NUM_LOCK, KEYPAD_DIVIDE, KEYPAD_MULTIPLY, KEYPAD_SUBTRACT,
      KEYPAD_7, KEYPAD_8, KEYPAD_9, KEYPAD_4, KEYPAD_5, KEYPAD_6, KEYPAD_1, KEYPAD_2, KEYPAD_3,
      KEYPAD_0, KEYPAD_DECIMAL, KEYPAD_ADD, KEYPAD_ENTER, KEYPAD_EQUAL,

      HELP, BREAK,
  };

  /**
   * The value matched by fromKeyCode, and printed in hex by toString.
   */
  public final int keyCode;
  /**
   * Zero for keys with no printable character.
   */
  public final char character;
  public final String abbreviation;
  public final String desc;

  static {
    {
      // Enum constants and the static arrays above are initialized before this block runs, so both
      // checks see complete data.
      Set<Integer> set = new HashSet<>();
      for (KeyCode key: KeyCode.values()) {
        if (set.contains(key.keyCode)) {
          System.err.println("keyCode duplication:" + key.keyCode);
        }
        set.add(key.keyCode);
      }
      // The set is smaller than the constant count exactly when the loop above printed a
      // duplicate, so this line repeats that signal.
      if (set.size() != KeyCode.values().length) {
        System.err.println("Something wrong!");
      }
    }
    {
      // Reports every constant that is in neither list, so a new constant must also be added to
      // one of the arrays.
      Set<KeyCode> list = new HashSet<>();
      for (KeyCode key: FUNCTION_KEYS) list.add(key);
      for (KeyCode key: CHARACTER_KEYS) list.add(key);
      for (KeyCode key: KeyCode.values()) {
        if (!list.contains(key)) {
          System.err.println("Not contained:" + key.name());
        }
      }
    }
  }

  /**
   * The three-argument form stores its text as the abbreviation, and the description falls back to
   * it: HOME gets "Home" for both.
   */
  private KeyCode(int keyCode, char character, String desc) {
    this(keyCode, character, desc, null);
  }

  private KeyCode(int keyCode, char character, String abbr, String desc) {
    this.keyCode = keyCode;
    this.character = character;
    this.abbreviation = abbr;
    this.desc = desc == null ? abbr : desc;
  }

  public String toString() {
    return name()+"="+Integer.toHexString(keyCode);
  }

  /**
   * Stays null until the first fromKeyCode call fills it.
   */
  private static HashMap<Integer, KeyCode>keyByCode;
  /**
   * When codes are duplicated, the constant declared later overwrites the earlier one in the map.
   * Unknown codes return null.
   */
  public static KeyCode fromKeyCode(int keyCode) {
    if (keyByCode == null) {
      keyByCode = new HashMap<>();
      for (KeyCode def: KeyCode.values()) {
        keyByCode.put(def.keyCode,  def);
      }
    }
    return keyByCode.get(keyCode);
  }

  /**
   * Returns a new array on each call, so callers may modify it freely.
   */
  public static KeyCode[] valuesList() {
    ArrayList<KeyCode>list = new ArrayList<>();
    for (KeyCode def: KeyCode.values()) {
      list.add(def);
    }
    return list.toArray(new KeyCode[0]);
  }

}
