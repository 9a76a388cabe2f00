/*
 * Runs a finished Program command by command in place of the handheld. It holds a character screen
 * sized from the model, 20 string registers, a call stack, open table slots and the in-memory data
 * files. Commands call back into its methods to move the program counter, set registers, draw and
 * work on records. An input command installs a Waiting state, which stops run until key or scan
 * completes it and resumes execution. start resets everything except the data files, which last
 * until the machine is replaced.
 */
package com.cm55.third.phl.simulator;

import com.cm55.third.phl.Command;
import com.cm55.third.phl.Defs;
import com.cm55.third.phl.Phl;
import com.cm55.third.phl.program.Program;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * PHL端末の代わりにプログラムを実行する機械。画面、レジスタ、テーブルのスロットとデータファイルを持つ。
 * 入力命令に来ると止まり、{@link #key(String)}か{@link #scan(String)}で入力を受けて続きを実行する。
 */
public class PhlMachine {

  /** 入力を終えるキー */
  public static final List<String> END_KEYS = Arrays.asList("ENT", "CLR", "F1");

  /** 一度に実行する命令数の上限。入力の無い無限ループを止める */
  private static final int MAX_STEPS = 1000000;

  public final Phl.Model model;
  private final Program program;
  private final char[][] screen;
  /**
   * Value registers come first, then key registers, matching Register.index.
   */
  private final String[] regs = new String[Defs.Register.VALUES + Defs.Register.KEYS];
  private final Deque<Integer> stack = new ArrayDeque<>();
  private final Map<Integer, TableSlot> tables = new HashMap<>();
  /**
   * Insertion order lists the files in the order they were first opened.
   */
  private final Map<String, List<String>> files = new LinkedHashMap<>();
  /**
   * Index of the next command; when it equals the command count, the program has ended.
   */
  private int pc;
  /**
   * Non-null while the machine is stopped at an input command.
   */
  private Waiting waiting;

  public PhlMachine(Phl.Model model, Program program) {
    this.model = model;
    this.program = program;
    this.screen = new char[model.rows][model.columns];
  }

  /** 最初から実行し直す。データファイルは残る */
  public void start() {
    for (char[] row : screen) Arrays.fill(row, ' ');
    // Every register becomes an empty string rather than null, so comparisons work before anything
    // is set.
    Arrays.fill(regs, "");
    stack.clear();
    tables.clear();
    waiting = null;
    pc = 0;
    run();
  }

  private void run() {
    List<Command> commands = program.getCommands();
    // pc is advanced before execute, so a jump inside the command overrides it and a call pushes
    // the position after the call; the step counter restarts with each call to run.
    for (int steps = 0; waiting == null && pc < commands.size(); steps++) {
      // More than MAX_STEPS commands without reaching an input throws, which stops a loop that
      // never waits.
      if (steps > MAX_STEPS) throw new IllegalStateException("program does not wait for input");
      Command command = commands.get(pc++);
      command.execute(this);
    }
  }

  /** プログラムが最後まで進んで終わったか */
  public boolean isEnded() {
    // A machine stopped for input is not ended, even at the last command.
    return waiting == null && pc >= program.getCommands().size();
  }

  ////////////////////////////////////////////////////////////////////////////
  // 入力
  ////////////////////////////////////////////////////////////////////////////

  private static class Waiting {
    /**
     * Field position and width; these stay zero and unused for a plain key wait.
     */
    int y, x, size;
    Defs.Register reg, keyReg;
    boolean echo;
    StringBuilder text = new StringBuilder();
  }

  /** キーを押す。数字と"-"、BS、入力を終えるENT・CLR・F1 */
  public void key(String key) {
    Waiting w = waiting;
    if (w == null) return;
    // A plain key wait accepts any key, digits included, and stores only the key name.
    if (!w.echo) {
      finish(key);
      return;
    }
    if (END_KEYS.contains(key)) {
      finish(key);
      return;
    }
    // BS on empty text does nothing; other keys are appended only while the total width fits, so
    // with size 5, "1234" accepts "5" but then ignores "6".
    if (key.equals("BS")) {
      if (w.text.length() > 0) w.text.setLength(w.text.length() - 1);
    } else if (Defs.width(w.text.toString() + key) <= w.size) {
      w.text.append(key);
    }
    // The whole field is blanked and redrawn so that a deleted character disappears.
    clear(w.y, w.x, w.size);
    print(w.y, w.x, w.text.toString(), 0);
  }

  /** バーコードを読む。入力欄に値を入れてENTで終える */
  public void scan(String barcode) {
    Waiting w = waiting;
    // Scans are ignored unless an echoing input field is waiting.
    if (w == null || !w.echo) return;
    w.text.setLength(0);
    // Truncation counts characters, not columns: with size 6, "4901234567" becomes "490123".
    w.text.append(barcode.length() > w.size ? barcode.substring(0, w.size) : barcode);
    print(w.y, w.x, w.text.toString(), 0);
    finish("ENT");
  }

  private void finish(String key) {
    Waiting w = waiting;
    // waiting is cleared before run so execution can continue past the input command.
    waiting = null;
    // The typed text goes to reg only for echoing input; the key register always gets the key that
    // ended input, which the program then tests.
    if (w.reg != null) set(w.reg, w.text.toString());
    set(w.keyReg, key);
    run();
  }

  public void waitKey(Defs.Register keyReg) {
    waiting = new Waiting();
    waiting.keyReg = keyReg;
  }

  public void waitInput(int y, int x, int size, Defs.Register reg, Defs.Register keyReg) {
    waiting = new Waiting();
    waiting.y = y;
    waiting.x = x;
    waiting.size = size;
    waiting.reg = reg;
    waiting.keyReg = keyReg;
    waiting.echo = true;
    // The field is blanked before typing starts.
    clear(y, x, size);
  }

  ////////////////////////////////////////////////////////////////////////////
  // 制御とレジスタ
  ////////////////////////////////////////////////////////////////////////////

  public void jump(Command.Label label) {
    pc = program.indexOf(label);
  }

  public void call(Command.Label label) {
    stack.push(pc);
    jump(label);
  }

  public void ret() {
    // A Return with nothing to return to moves pc to the end, which ends the program.
    pc = stack.isEmpty() ? program.getCommands().size() : stack.pop();
  }

  public String get(Defs.Register reg) {
    return regs[reg.index];
  }

  public void set(Defs.Register reg, String value) {
    regs[reg.index] = value;
  }

  public String now(String format) {
    // Formats the current time with a SimpleDateFormat pattern; for example, "HHmm" gives four
    // digits.
    return new SimpleDateFormat(format).format(new Date());
  }

  ////////////////////////////////////////////////////////////////////////////
  // 画面
  ////////////////////////////////////////////////////////////////////////////

  public void clearScreen() {
    for (char[] row : screen) Arrays.fill(row, ' ');
  }

  public void clear(int y, int x, int len) {
    if (y < 0 || y >= screen.length) return;
    // Columns are clamped to the row, and a row off the screen is ignored.
    for (int i = Math.max(0, x); i < Math.min(x + len, screen[y].length); i++) screen[y][i] = ' ';
  }

  /** 全角文字は2桁を使い、2桁目は0になる。画面をはみ出す分は書かない */
  public void print(int y, int x, String s, int attribute) {
    if (y < 0 || y >= screen.length) return;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      int w = Defs.width(c);
      // Output stops at the first character that would cross the right edge, so a wide character
      // is never split.
      if (x < 0 || x + w > screen[y].length) return;
      screen[y][x] = c;
      // The 0 marks the second half of a wide character, and getScreenLines drops it.
      if (w == 2) screen[y][x + 1] = 0;
      x += w;
    }
  }

  /** 画面の各行。入力を待つ欄には、次の文字の位置にカーソル"_"を出す */
  public String[] getScreenLines() {
    String[] lines = new String[screen.length];
    Waiting w = waiting;
    // There is no cursor when nothing is being typed, or when the text already fills the field's
    // width.
    int cursor = w == null || !w.echo || Defs.width(w.text.toString()) >= w.size? -1:w.x + Defs.width(w.text.toString());
    for (int y = 0; y < screen.length; y++) {
      StringBuilder s = new StringBuilder();
      for (int x = 0; x < screen[y].length; x++) {
        // The cursor replaces whatever character is in that column.
        char c = cursor >= 0 && y == w.y && x == cursor? '_':screen[y][x];
        if (c != 0) s.append(c);
      }
      lines[y] = s.toString();
    }
    return lines;
  }

  ////////////////////////////////////////////////////////////////////////////
  // テーブルとデータファイル
  ////////////////////////////////////////////////////////////////////////////

  public void openTable(int slot, String file, int recordSize) {
    // Slots that open the same file name share one record list, and reopening a slot throws away
    // its old buffer.
    tables.put(slot, new TableSlot(files.computeIfAbsent(file, k -> new ArrayList<>()), recordSize));
  }

  public TableSlot table(int slot) {
    TableSlot table = tables.get(slot);
    if (table == null) throw new IllegalStateException("table slot " + slot + " is not open");
    return table;
  }

  /** データファイル名とそのレコード */
  public Map<String, List<String>> getFiles() {
    // Returns the map the machine itself updates, so callers see records as they are added.
    return files;
  }

  /** データファイルをフォルダに書き出す。一行一レコード、Windows-31J */
  public void saveFiles(File folder) throws IOException {
    for (Map.Entry<String, List<String>> e : files.entrySet()) {
      // Each file is written into the folder under its own name, overwriting any existing file.
      try (OutputStream out = new FileOutputStream(new File(folder, e.getKey()))) {
        for (String record : e.getValue()) out.write((record + "\r\n").getBytes(Program.ENCODING));
      }
    }
  }

  /** スロットに開いたテーブル。レコードバッファと読んだ位置 */
  public static class TableSlot {
    private final List<String> records;
    private final int recordSize;
    private final StringBuilder buffer = new StringBuilder();
    /**
     * -1 means the buffer is not tied to a stored record, so update does nothing.
     */
    private int current = -1;

    TableSlot(List<String> records, int recordSize) {
      this.records = records;
      this.recordSize = recordSize;
      // A slot starts with a blank record of recordSize spaces.
      newRecord();
    }

    public void newRecord() {
      buffer.setLength(0);
      for (int i = 0; i < recordSize; i++) buffer.append(' ');
      current = -1;
    }

    public void append() {
      // Stores a snapshot of the buffer and makes the new record current, so a later update
      // rewrites it.
      records.add(buffer.toString());
      current = records.size() - 1;
    }

    public boolean readLast() {
      // Returns false and leaves the buffer unchanged when the file has no records.
      if (records.isEmpty()) return false;
      current = records.size() - 1;
      buffer.setLength(0);
      buffer.append(records.get(current));
      return true;
    }

    public void update() {
      if (current >= 0) records.set(current, buffer.toString());
    }

    public String get(int offset, int size) {
      // offset and size come from the table layout and must lie within recordSize.
      return buffer.substring(offset, offset + size);
    }

    public void put(int offset, int size, String value) {
      // Values are cut or space-padded to exactly size characters: with size 4, "12" becomes "12
      // " and "123456" becomes "1234".
      StringBuilder s = new StringBuilder(value.length() > size ? value.substring(0, size) : value);
      while (s.length() < size) s.append(' ');
      buffer.replace(offset, offset + size, s.toString());
    }
  }
}
