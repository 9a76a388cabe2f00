/*
 * Defines the commands of a PHL program. Each subclass keeps its operands as public fields, prints
 * itself as one program line through text(), which toString() returns, and runs itself by calling
 * PhlMachine. Control commands move the program position through jump, call and ret; register
 * commands set register values; screen commands clear and print at row and column positions; input
 * commands wait for keys or typed values; table commands work on the record buffer of a numbered
 * slot. Jump targets refer to Label objects and print as L plus the label id, so a label line L3:
 * matches JMP L3.
 */
package com.cm55.third.phl;

import com.cm55.third.phl.simulator.PhlMachine;

/**
 * PHLプログラムの命令。プログラムファイルには一行一命令の文字列（{@link #toString()}）で書かれ、
 * 端末（ここではシミュレータの{@link PhlMachine}）が{@link #execute(PhlMachine)}の通りに実行する。
 */
public abstract class Command {

  /** 命令を実行する。次の命令へ進むのは実行側が行う */
  public abstract void execute(PhlMachine m);

  /** 命令名と引数 */
  protected abstract String text();

  @Override
  public String toString() {
    // Lets a program file be written by printing each command in order.
    return text();
  }

  protected static String quote(String s) {
    // Backslashes are escaped before quotes, so the backslash added before a quote is not doubled
    // again: a"b\c becomes "a\"b\\c".
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  ////////////////////////////////////////////////////////////////////////////
  // 制御
  ////////////////////////////////////////////////////////////////////////////

  /** 飛び先。番号はプログラムの中で一意 */
  public static class Label extends Command {
    public final int id;
    public Label(int id) {
      this.id = id;
    }
    /**
     * Does nothing when run; it only marks a position that Jump, JumpIf, Call and ReadLastRecord
     * refer to.
     */
    @Override public void execute(PhlMachine m) {}
    @Override protected String text() { return "L" + id + ":"; }
  }

  public static class Jump extends Command {
    public final Label to;
    public Jump(Label to) {
      this.to = to;
    }
    @Override public void execute(PhlMachine m) { m.jump(to); }
    @Override protected String text() { return "JMP L" + to.id; }
  }

  /** レジスタと値を比べ、成り立てば飛ぶ */
  public static class JumpIf extends Command {
    public final Defs.Register reg;
    public final Defs.Compare compare;
    public final String value;
    public final Label to;
    public JumpIf(Defs.Register reg, Defs.Compare compare, String value, Label to) {
      this.reg = reg;
      this.compare = compare;
      this.value = value;
      this.to = to;
    }
    @Override public void execute(PhlMachine m) {
      // Jumps only when the test holds; otherwise execution falls through to the next command,
      // which the machine selects.
      if (compare.test(m.get(reg), value)) m.jump(to);
    }
    @Override protected String text() { return "J" + compare + " " + reg + " " + quote(value) + " L" + to.id; }
  }

  public static class Call extends Command {
    public final Label to;
    public Call(Label to) {
      this.to = to;
    }
    /**
     * Jumping and returning are left to PhlMachine's call and ret; these commands only pass the
     * label or trigger the return.
     */
    @Override public void execute(PhlMachine m) { m.call(to); }
    @Override protected String text() { return "CALL L" + to.id; }
  }

  public static class Return extends Command {
    @Override public void execute(PhlMachine m) { m.ret(); }
    @Override protected String text() { return "RET"; }
  }

  ////////////////////////////////////////////////////////////////////////////
  // レジスタ
  ////////////////////////////////////////////////////////////////////////////

  public static class Assign extends Command {
    public final Defs.Register reg;
    public final String value;
    public Assign(Defs.Register reg, String value) {
      this.reg = reg;
      this.value = value;
    }
    /**
     * The value is written into the program quoted, so spaces and quotes in it survive as one
     * argument.
     */
    @Override public void execute(PhlMachine m) { m.set(reg, value); }
    @Override protected String text() { return "SET " + reg + " " + quote(value); }
  }

  /** 今日の日付をyyyy/MM/ddで */
  public static class GetDate extends Command {
    public final Defs.Register reg;
    public GetDate(Defs.Register reg) {
      this.reg = reg;
    }
    /**
     * The date and the time are fetched separately, so a DATE and a TIME command in a row can
     * straddle midnight.
     */
    @Override public void execute(PhlMachine m) { m.set(reg, m.now("yyyy/MM/dd")); }
    @Override protected String text() { return "DATE " + reg; }
  }

  /** 今の時刻をHH:mm:ssで */
  public static class GetTime extends Command {
    public final Defs.Register reg;
    public GetTime(Defs.Register reg) {
      this.reg = reg;
    }
    @Override public void execute(PhlMachine m) { m.set(reg, m.now("HH:mm:ss")); }
    @Override protected String text() { return "TIME " + reg; }
  }

  ////////////////////////////////////////////////////////////////////////////
  // 画面
  ////////////////////////////////////////////////////////////////////////////

  public static class DisplayClear extends Command {
    @Override public void execute(PhlMachine m) { m.clearScreen(); }
    @Override protected String text() { return "CLS"; }
  }

  /** y行x桁からlen桁を消す */
  public static class DisplayPartClear extends Command {
    public final int y, x, len;
    public DisplayPartClear(int y, int x, int len) {
      this.y = y;
      this.x = x;
      this.len = len;
    }
    /**
     * Clears len columns starting at row y and column x, the same operands CLR prints.
     */
    @Override public void execute(PhlMachine m) { m.clear(y, x, len); }
    @Override protected String text() { return "CLR " + y + " " + x + " " + len; }
  }

  /** y行x桁に文字列を書く。属性は表示の修飾（16は反転） */
  public static class DisplayString extends Command {
    public final int y, x;
    public final String string;
    /**
     * Not final and 0 unless withAttribute is used; withAttribute returns this so it can follow
     * the constructor in one expression.
     */
    public int attribute;
    public DisplayString(int y, int x, String string) {
      this.y = y;
      this.x = x;
      this.string = string;
    }
    public DisplayString withAttribute(int attribute) {
      this.attribute = attribute;
      return this;
    }
    @Override public void execute(PhlMachine m) { m.print(y, x, string, attribute); }
    /**
     * The attribute is always printed, 0 included; e.g. row 2, column 0, attribute 16 and ABC give
     * PRT 2 0 16 "ABC".
     */
    @Override protected String text() { return "PRT " + y + " " + x + " " + attribute + " " + quote(string); }
  }

  /** y行x桁にレジスタの値をsize桁で書く */
  public static class DisplayRegister extends Command {
    public final int y, x, size;
    public final Defs.Register reg;
    public DisplayRegister(int y, int x, int size, Defs.Register reg) {
      this.y = y;
      this.x = x;
      this.size = size;
      this.reg = reg;
    }
    @Override public void execute(PhlMachine m) {
      // Clears the size columns first so that a value shorter than the one shown before leaves no
      // old characters; the value is then printed with attribute 0.
      m.clear(y, x, size);
      m.print(y, x, m.get(reg), 0);
    }
    @Override protected String text() { return "PRR " + y + " " + x + " " + size + " " + reg; }
  }

  ////////////////////////////////////////////////////////////////////////////
  // 入力
  ////////////////////////////////////////////////////////////////////////////

  /** キーを一つ待ち、その名前をキーレジスタに入れる。画面には出さない */
  public static class NoEchoInput extends Command {
    public final Defs.Register keyReg;
    public NoEchoInput(Defs.Register keyReg) {
      this.keyReg = keyReg;
    }
    /**
     * Only the key's name is stored; nothing is printed on screen.
     */
    @Override public void execute(PhlMachine m) { m.waitKey(keyReg); }
    @Override protected String text() { return "KEY " + keyReg; }
  }

  /**
   * y行x桁にsize桁までの入力（キーかバーコード）を受け、値レジスタに入れる。
   * 入力を終えたキー（ENT、CLR、F1）をキーレジスタに入れる。
   */
  public static class EchoInput extends Command {
    public final int y, x, size;
    public final Defs.Register reg, keyReg;
    public EchoInput(int y, int x, int size, Defs.Register reg, Defs.Register keyReg) {
      this.y = y;
      this.x = x;
      this.size = size;
      this.reg = reg;
      this.keyReg = keyReg;
    }
    /**
     * The value and the key that ended the entry go to separate registers, so a program can test
     * keyReg with JumpIf after reading reg.
     */
    @Override public void execute(PhlMachine m) { m.waitInput(y, x, size, reg, keyReg); }
    @Override protected String text() { return "INP " + y + " " + x + " " + size + " " + reg + " " + keyReg; }
  }

  ////////////////////////////////////////////////////////////////////////////
  // テーブル
  ////////////////////////////////////////////////////////////////////////////

  /** スロットにテーブルのファイルを開く。無ければ空のファイルを作る */
  public static class OpenTable extends Command {
    public final int slot, recordSize;
    public final String file;
    public OpenTable(int slot, String file, int recordSize) {
      this.slot = slot;
      this.file = file;
      this.recordSize = recordSize;
    }
    /**
     * Slot numbers tie this command to the NEW, APPEND, LAST, UPDATE, LOAD and STORE commands that
     * use the same slot.
     */
    @Override public void execute(PhlMachine m) { m.openTable(slot, file, recordSize); }
    @Override protected String text() { return "OPEN " + slot + " " + quote(file) + " " + recordSize; }
  }

  /** レコードバッファを空白にする */
  public static class NewRecord extends Command {
    public final int slot;
    public NewRecord(int slot) {
      this.slot = slot;
    }
    /**
     * Like the other table commands, it reaches the slot's table through m.table(slot), so
     * OpenTable must have opened that slot first.
     */
    @Override public void execute(PhlMachine m) { m.table(slot).newRecord(); }
    @Override protected String text() { return "NEW " + slot; }
  }

  /** レコードバッファを末尾に足す */
  public static class AppendRecord extends Command {
    public final int slot;
    public AppendRecord(int slot) {
      this.slot = slot;
    }
    @Override public void execute(PhlMachine m) { m.table(slot).append(); }
    @Override protected String text() { return "APPEND " + slot; }
  }

  /** 最後のレコードをバッファに読む。レコードが無ければnoneへ飛ぶ */
  public static class ReadLastRecord extends Command {
    public final int slot;
    public final Label none;
    public ReadLastRecord(int slot, Label none) {
      this.slot = slot;
      this.none = none;
    }
    @Override public void execute(PhlMachine m) {
      // When readLast reports no record, control goes to the none label; otherwise it falls
      // through to the next command.
      if (!m.table(slot).readLast()) m.jump(none);
    }
    @Override protected String text() { return "LAST " + slot + " L" + none.id; }
  }

  /** バッファを読んだ位置のレコードに書き戻す */
  public static class UpdateRecord extends Command {
    public final int slot;
    public UpdateRecord(int slot) {
      this.slot = slot;
    }
    /**
     * Writes back to the position last read, so it follows a read such as ReadLastRecord on the
     * same slot.
     */
    @Override public void execute(PhlMachine m) { m.table(slot).update(); }
    @Override protected String text() { return "UPDATE " + slot; }
  }

  /** バッファのoffset桁目からsize桁をレジスタへ */
  public static class LoadField extends Command {
    public final int slot, offset, size;
    public final Defs.Register reg;
    public LoadField(int slot, int offset, int size, Defs.Register reg) {
      this.slot = slot;
      this.offset = offset;
      this.size = size;
      this.reg = reg;
    }
    /**
     * The field is copied from the buffer into the register, so the buffer must already hold a
     * record from a read or NewRecord.
     */
    @Override public void execute(PhlMachine m) { m.set(reg, m.table(slot).get(offset, size)); }
    @Override protected String text() { return "LOAD " + slot + " " + offset + " " + size + " " + reg; }
  }

  /** レジスタをバッファのoffset桁目からsize桁へ。短ければ空白を詰め、長ければ切る */
  public static class StoreField extends Command {
    public final int slot, offset, size;
    public final Defs.Register reg;
    public StoreField(int slot, int offset, int size, Defs.Register reg) {
      this.slot = slot;
      this.offset = offset;
      this.size = size;
      this.reg = reg;
    }
    /**
     * Only the buffer changes; AppendRecord or UpdateRecord is needed to write it to the table.
     */
    @Override public void execute(PhlMachine m) { m.table(slot).put(offset, size, m.get(reg)); }
    @Override protected String text() { return "STORE " + slot + " " + offset + " " + size + " " + reg; }
  }
}
