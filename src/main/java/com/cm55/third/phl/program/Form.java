/*
 * Describes a screen as an array of items, each able to give a command that draws its initial text
 * and a procedure that shows a field from the table's record buffer. Label draws fixed text and
 * reads or writes a table field starting prefix columns after x; Input behaves exactly like Label.
 */
package com.cm55.third.phl.program;

import com.cm55.third.phl.Command;
import com.cm55.third.phl.Defs;

/**
 * 端末の画面。レコードのフィールドを表示・入力する項目を並べる。
 */
public class Form {

  /**
   * Starts as an empty array, so getItems never returns null before setItems is called.
   */
  protected Item[] items = new Item[0];
  protected Defs.Option option = Defs.Option.NOTHING;

  protected void setItems(Item[] items) {
    this.items = items;
  }

  public Item[] getItems() {
    return items;
  }

  protected void setOption(Defs.Option option) {
    this.option = option;
  }

  /** 画面の項目。消す命令と、レコードの値を表示する手続きを持つ */
  public static abstract class Item {
    /** 項目を初期状態にする命令か手続き */
    public abstract Object getClearCommand();
    /** バッファのレコードを表示する命令か手続き */
    public abstract Object getDisplayProcedure();
  }

  /**
   * 括弧付きの表示欄。textを(y, x)に描き、値はprefix桁目から表示する。
   * prefixは'['までの桁数（全角は2桁）。
   */
  public static class Label extends Item {
    public final int y, x, prefix;
    public final String text;
    public final Table.Field field;

    public Label(int y, int x, String text, int prefix, Table.Field field) {
      this.y = y;
      this.x = x;
      this.text = text;
      this.prefix = prefix;
      this.field = field;
    }

    @Override
    public Object getClearCommand() {
      return new Command.DisplayString(y, x, text);
    }

    @Override
    public Object getDisplayProcedure() {
      return new Procedure() {
        @Override
        protected void generate(Context ctx) {
          // A scratch register is held only for the load-and-display pair and freed right after,
          // so later items can reuse it.
          Defs.Register reg = ctx.allocRegister();
          // The value is shown at column x + prefix with the field's width; for example, x 0,
          // prefix 5 and size 6 use columns 5 to 10.
          ctx.add(field.load(reg), new Command.DisplayRegister(y, x + prefix, field.getSize(), reg));
          ctx.release(new Defs.Register[] { reg });
        }
      };
    }

    /**
     * 欄に値を入力させフィールドに書く。ENT以外で終わればcancelへ飛び、フィールドはそのまま。
     * 入力を終えたキーはkeyRegに残る。
     */
    public Procedure getInputProcedure(Defs.Register keyReg, Command.Label cancel) {
      return new Procedure() {
        @Override
        protected void generate(Context ctx) {
          Defs.Register reg = ctx.allocRegister();
          // EchoInput waits for typing into reg; the JumpIf runs only after input ends, and any
          // key other than ENT skips the store.
          ctx.add(
              new Command.EchoInput(y, x + prefix, field.getSize(), reg, keyReg),
              new Command.JumpIf(keyReg, Defs.Compare.NE, "ENT", cancel),
              field.store(reg));
          ctx.release(new Defs.Register[] { reg });
        }
      };
    }
  }

  /** 入力欄。画面の項目の並び順に入力される */
  public static class Input extends Label {
    public Input(int y, int x, String text, int prefix, Table.Field field) {
      super(y, x, text, prefix, field);
    }
  }
}
