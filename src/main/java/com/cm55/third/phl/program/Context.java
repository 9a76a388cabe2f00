/*
 * Collects commands in order while procedures expand into it, hands out unique labels and free
 * registers, and queues subroutines so that finish can place them after the main body. Procedures
 * call add, newLabel, allocRegister and release from their generate method; finish comes last and
 * freezes the list into a Program.
 */
package com.cm55.third.phl.program;

import com.cm55.third.phl.Command;
import com.cm55.third.phl.Defs;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * プログラムを組み立てる場。命令を溜め、レジスタと飛び先を割り当てる。
 * サブルーチンは本体の後ろにまとめて置かれる。
 */
public class Context {

  protected final List<Command> commands = new ArrayList<>();
  private final boolean[] usedValues = new boolean[Defs.Register.VALUES];
  private final boolean[] usedKeys = new boolean[Defs.Register.KEYS];
  private int labelCount;
  /**
   * Each entry is {entry label, procedure}, placed in the order it was registered.
   */
  private final Deque<Object[]> subroutines = new ArrayDeque<>();

  /** 命令、手続き、またはそれらの配列を順に足す */
  public void add(Object... items) {
    for (Object item : items) {
      // Nulls are skipped, so optional parts such as a missing else branch can be passed directly.
      if (item == null) continue;
      if (item instanceof Command) commands.add((Command) item);
      else if (item instanceof Procedure) ((Procedure) item).generate(this);
      else if (item instanceof Object[]) add((Object[]) item);
      else throw new IllegalArgumentException("not a command: " + item);
    }
  }

  public Command.Label newLabel() {
    return new Command.Label(labelCount++);
  }

  /** 手続きをサブルーチンにして、その入口を返す。本体は{@link #finish()}で後ろに置かれる */
  public Command.Label subroutine(Procedure procedure) {
    Command.Label entry = newLabel();
    subroutines.add(new Object[] { entry, procedure });
    return entry;
  }

  /**
   * Takes the lowest free value register; if all 16 are in use it throws IllegalStateException.
   */
  public Defs.Register allocRegister() {
    for (int i = 0; i < usedValues.length; i++) {
      if (usedValues[i]) continue;
      usedValues[i] = true;
      return Defs.Register.value(i);
    }
    throw new IllegalStateException("no free register");
  }

  public Defs.Register allocKeyRegister() {
    for (int i = 0; i < usedKeys.length; i++) {
      if (usedKeys[i]) continue;
      usedKeys[i] = true;
      return Defs.Register.key(i);
    }
    throw new IllegalStateException("no free key register");
  }

  /**
   * Only clears the used flag; releasing a register twice, or one still in use, is not detected.
   */
  public void release(Defs.Register[] regs) {
    for (Defs.Register reg : regs) {
      if (reg.key) usedKeys[reg.index - Defs.Register.VALUES] = false;
      else usedValues[reg.index] = false;
    }
  }

  /** サブルーチンを置き、出来上がったプログラムを返す */
  public Program finish() {
    // The Return after the main body stops it from running on into the first subroutine; in the
    // simulator, a Return with an empty call stack ends the program.
    if (!subroutines.isEmpty()) add(new Command.Return());
    // The loop checks the queue again on each pass, so subroutines registered while another
    // subroutine expands are also placed.
    while (!subroutines.isEmpty()) {
      Object[] sub = subroutines.poll();
      // Each subroutine becomes its entry label, then its body, then a Return.
      add(sub[0], sub[1], new Command.Return());
    }
    return new Program(commands);
  }
}
