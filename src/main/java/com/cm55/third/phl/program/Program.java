/*
 * Freezes a command list and indexes each placed label by its id, so jumps resolve to list
 * positions and the whole program can be rendered as CRLF text in Windows-31J.
 */
package com.cm55.third.phl.program;

import com.cm55.third.phl.Command;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 出来上がったPHLプログラム。命令の並びと飛び先の位置。
 */
public class Program {

  /** プログラムファイルの文字コード */
  public static final Charset ENCODING = Charset.forName("Windows-31J");

  private final List<Command> commands;
  private final Map<Integer, Integer> labels = new HashMap<>();

  public Program(List<Command> commands) {
    // The copy keeps later changes to the caller's list out of this program.
    this.commands = Collections.unmodifiableList(new ArrayList<>(commands));
    for (int i = 0; i < commands.size(); i++) {
      Command c = commands.get(i);
      // A label maps to its own position, so a jump there runs the label command next; if an id
      // repeats, only the later position is kept.
      if (c instanceof Command.Label) labels.put(((Command.Label) c).id, i);
    }
  }

  public List<Command> getCommands() {
    return commands;
  }

  /** 飛び先の命令位置 */
  public int indexOf(Command.Label label) {
    Integer index = labels.get(label.id);
    // Reached by a label that was created but never added to the context.
    if (index == null) throw new IllegalStateException("label L" + label.id + " is not placed");
    return index;
  }

  /** 一行一命令のテキスト */
  public String getText() {
    StringBuilder s = new StringBuilder();
    // Each command's toString becomes one line, and every line, including the last, ends with
    // CRLF.
    for (Command c : commands) s.append(c).append("\r\n");
    return s.toString();
  }

  public byte[] getBytes() {
    return getText().getBytes(ENCODING);
  }
}
