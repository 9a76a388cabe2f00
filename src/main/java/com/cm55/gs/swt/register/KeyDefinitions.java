/*
 * Keeps the mapping between register functions and keyboard key codes as a serializable bean.
 * funcToKey is the stored forward map from function code to key code. keyToFunc is a transient
 * reverse map that getFunction and bind rebuild from funcToKey before they use it, and that bind
 * discards afterwards. The constructor seeds funcToKey from defaultBindings and asserts that no
 * function and no key appears twice. bind keeps each key on at most one function by first removing
 * whichever function already holds that key.
 */
package com.cm55.gs.swt.register;

import com.cm55.ui.KeyCode;
import com.cm55.util.Bean;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * キーの定義。
 */
@Bean
public class KeyDefinitions implements Serializable {
 
  private static final Logger log = LogFactory2.getLogger(KeyDefinitions.class);
  private static final long serialVersionUID = 1L;

  /** 機能番号 -> キーコード */
  private HashMap<Integer, Integer> funcToKey;
  
  /** キーコード -> 機能番号 */
  transient private HashMap<Integer, Integer> keyToFunc;
    
  public KeyDefinitions() {
    funcToKey = new HashMap<>();
    keyToFunc = new HashMap<>();
        
    // ファンクションキー定義のユニーク性チェック
    HashSet<Integer> funcSet = new HashSet<>();
    HashSet<Integer> keySet = new HashSet<>();

    // ファンクションキーからキーコードへのマップを構築。ついでにユニーク性もチェック
    funcToKey = new HashMap<>();
    for (KeyBinding slot: defaultBindings) {
      int funcNo = slot.function.code;
      int keyCode = slot.key.keyCode;
      // These checks run only when assertions are enabled; without them, a repeated function code
      // would silently replace its earlier key in the put below.
      assert !funcSet.contains(funcNo);
      assert !keySet.contains(keyCode);
      funcSet.add(funcNo);
      keySet.add(keyCode);
      funcToKey.put(funcNo, slot.key.keyCode);      
    }
  }
  
  /** 逆引きマップを再構築する */
  private void rebuildReverseMap() {
    // Rebuilt from scratch each time, because the field is transient, so it is absent after
    // deserialization, and bind sets it to null.
    keyToFunc = new HashMap<>();
    for (Iterator<Map.Entry<Integer, Integer>> it = funcToKey.entrySet().iterator(); it.hasNext();) {
      Map.Entry<Integer, Integer> e = it.next();
      // If two functions ever shared a key, the one iterated last would win, and HashMap iteration
      // order is unspecified.
      keyToFunc.put(e.getValue(), e.getKey());
    }    
  }
  
  /**
   * 指定したレジファンクションの定義されているキーを返す。
   */
  public KeyCode getKey(RegisterFunction regFunc) {
    // Null means the function has no key, for example after bind(func, null).
    Integer value = funcToKey.get(regFunc.code);
    if (value == null) return null;
    return KeyCode.fromKeyCode(value);
  }
  
  /**
   * 指定したレジファンクションの定されているキーを返す。
   * 定義されていなければdefKeyを返す
   */
  public KeyCode getKeyOrDefault(RegisterFunction regFunc, KeyCode defKey) {
    Integer value = funcToKey.get(regFunc.code);
    if (value == null) return defKey;
    return KeyCode.fromKeyCode(value);
  }
  
  /**
   * 複数のレジファンクションに対応するキーコードの配列を返す
   * @param regFuncs レジファンクションの配列
   * @return キーコードの配列
   */
  public KeyCode[] getKeys(RegisterFunction... regFuncs) {
    // The result has the same length and order as the arguments, with null entries for functions
    // that have no key.
    KeyCode[] result = new KeyCode[regFuncs.length];
    for (int i = 0; i < regFuncs.length; i++) {
      result[i] = getKey(regFuncs[i]);      
    }
    return result;
  }
  
  /**
   * 指定したキーが割り当てられているレジファンクションを返す
   */
  public RegisterFunction getFunction(KeyCode key) {
    // The reverse map is rebuilt on every lookup, so each call costs time proportional to the
    // number of bindings.
    rebuildReverseMap();
    
    Integer value = keyToFunc.get(key.keyCode); 
    if (value == null) return null;
    return RegisterFunction.fromCode(value);
  }
  
  /**
   * 指定したレジファンクションのキーを変更する
   */
  public void bind(RegisterFunction func, KeyCode key) {
    if (log.isTraceEnabled()) {
      log.trace("bind "+func+", "+key);
    }
    // Null key with a function unbinds that function; null function with a key frees that key;
    // both null is rejected.
    if (func == null && key == null) {
      throw new NullPointerException();
    }
    if (key != null) {
      rebuildReverseMap();
    
      // keyを既に指定しているレジファンクションが存在すればそれを削除
      Integer funcValue = keyToFunc.get(key.keyCode);
      if (funcValue != null) {
        // Example with the defaults: bind(HELP, KEYPAD_ENTER) first removes ENTER2, which holds
        // KEYPAD_ENTER. The put then replaces HELP's old PAGE_UP entry, leaving PAGE_UP unbound.
        funcToKey.remove(funcValue);
      }
              
      // 追加する
      if (func != null) {
        funcToKey.put(func.code, key.keyCode);
      }      
    } else {
      assert(func != null);
      funcToKey.remove(func.code);
    }
    
    // Dropped so a stale reverse map is never reused; the next reader rebuilds it from funcToKey.
    keyToFunc = null;
  }
  
  /**
   * キーバインディング。つまるところ、キーとそのキーが割り当てられる機能との関連付け。
   */
  private static class KeyBinding {
    
    private RegisterFunction function;
    private KeyCode key;
    
    /**
     * キーバインディングを作成する。
     * @param func 機能 
     * @param key キー
     */
    private KeyBinding(RegisterFunction func, KeyCode key) {
      this.function = func;
      this.key = key;      
    }    
  }
  
  /**
   * デフォルトのキーバインディング。これは変更不可能。
   */
  private static final KeyBinding[] defaultBindings = new KeyBinding[] {
      new KeyBinding(RegisterFunction.ESCAPE, KeyCode.ESC),
      new KeyBinding(RegisterFunction.ENTER, KeyCode.ENTER),
      new KeyBinding(RegisterFunction.ENTER2, KeyCode.KEYPAD_ENTER),      
      new KeyBinding(RegisterFunction.CUSTOMER_SELECT, KeyCode.F1),
      new KeyBinding(RegisterFunction.RECEIVE_BY_METHOD, KeyCode.F2),
      new KeyBinding(RegisterFunction.CHANGE_ALL_METHOD, KeyCode.F3),
      new KeyBinding(RegisterFunction.CREDIT_SALE, KeyCode.F4),
      new KeyBinding(RegisterFunction.GOODS_SELECT, KeyCode.F5),
      new KeyBinding(RegisterFunction.GOODS_INFO, KeyCode.F6),
      new KeyBinding(RegisterFunction.CHANGE_ITEM_PRICE, KeyCode.F7),
      new KeyBinding(RegisterFunction.ITEM_COUNT_INPUT, KeyCode.F8),
      new KeyBinding(RegisterFunction.CHANGE_DISCOUNT_RATE, KeyCode.F9),
      new KeyBinding(RegisterFunction.CHANGE_DISCOUNT_PRICE, KeyCode.F10),
      new KeyBinding(RegisterFunction.ENSURE_SUBTOTAL, KeyCode.F11),               
      new KeyBinding(RegisterFunction.TOGGLE_RETURN_MODE, KeyCode.F12),
      new KeyBinding(RegisterFunction.DELETE_ONE_ITEM, KeyCode.DELETE),
      new KeyBinding(RegisterFunction.DELETE_ALL_ITEMS, KeyCode.HOME),
      new KeyBinding(RegisterFunction.MANKEN, KeyCode.INSERT),
      new KeyBinding(RegisterFunction.PREVIOUS_LINE, KeyCode.ARROW_UP),
      new KeyBinding(RegisterFunction.NEXT_LINE, KeyCode.ARROW_DOWN),
      new KeyBinding(RegisterFunction.SUSPEND_SESSION, KeyCode.PAUSE),
      new KeyBinding(RegisterFunction.AKNOWREDGMENT, KeyCode.END),
      new KeyBinding(RegisterFunction.OPEN_DRAWER, KeyCode.PAGE_DOWN),
      new KeyBinding(RegisterFunction.HELP, KeyCode.PAGE_UP),
  };  
}
