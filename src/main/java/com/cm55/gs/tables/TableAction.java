/*
 * Generates the handheld program for a business mode that records one row per scan. setup stores
 * the table and form, and generate emits commands that open the table, clear the form, then loop:
 * read a JAN, prompt each input item, stamp the date and time, and append the record. F1 at the
 * JAN prompt branches to a toggle of the last record's mark, and CLR there jumps to the end. Both
 * the append and toggle paths redisplay the form before returning to the scan. setup must run
 * before generate, because generate reads table and form.
 */
package com.cm55.gs.tables;

import com.cm55.third.phl.Command;
import com.cm55.third.phl.Defs;
import com.cm55.third.phl.program.Context;
import com.cm55.third.phl.program.Form;
import com.cm55.third.phl.program.Procedure;

/**
 * テーブルに一行ずつ記録する業務の手続き。
 * <ul>
 * <li>JANを読むと、フォームの入力欄を並び順に入力させ、日付・時刻を付けてレコードを足し、表示する。
 * <li>JANの読み取り中にF1を押すと、最後のレコードの削除マークを切り替える。
 * <li>JANの読み取り中にCLRを押すと業務を終える。入力欄でCLRを押すとその行は記録しない。
 * </ul>
 * レコードの日付欄（codeField）に日付、時刻欄（dateField）に時刻、名前欄（nameField）にJANが入り、
 * PCはこれを「削除・日付・時刻・JAN・業務の列」として読む。
 */
@SuppressWarnings("rawtypes")
public class TableAction<T extends DataTable, F extends FormBase> extends Procedure {

  protected T table;
  protected F form;

  protected void setup(T table, F form) {
    this.table = table;
    this.form = form;
  }

  @Override
  protected void generate(Context ctx) {
    // One key register and one value register serve every command below and are released at the
    // end.
    Defs.Register keyReg = ctx.allocKeyRegister();
    Defs.Register valReg = ctx.allocRegister();
    Command.Label top = ctx.newLabel();
    Command.Label scan = ctx.newLabel();
    Command.Label toggle = ctx.newLabel();
    Command.Label end = ctx.newLabel();
    Form.Label name = (Form.Label) form.nameLabel;

    // top sits after the open command, so jumping back to it clears the form items without
    // reopening the table.
    ctx.add(table.open(), top);
    // Because these clears follow top, the form is emptied before each new scan.
    for (Form.Item item : form.getItems()) ctx.add(item.getClearCommand());

    // JANの読み取り
    ctx.add(scan,
        new Command.EchoInput(name.y, name.x + name.prefix, name.field.getSize(), valReg, keyReg),
        new Command.JumpIf(keyReg, Defs.Compare.EQ, "CLR", end),
        new Command.JumpIf(keyReg, Defs.Compare.EQ, "F1", toggle),
        new Command.JumpIf(valReg, Defs.Compare.EQ, "", scan),
        table.newRecord(),
        table.markField.blankAction(),
        table.nameField.store(valReg));

    // 入力欄
    for (Form.Item item : form.getItems()) {
      // Only Form.Input items prompt. Each is handed top, which gives it a path back to the
      // clearing step without reaching the append below.
      if (item instanceof Form.Input) ctx.add(((Form.Input) item).getInputProcedure(keyReg, top));
    }

    // 日時を付けて記録
    ctx.add(
        new Command.GetDate(valReg), table.codeField.store(valReg),
        new Command.GetTime(valReg), table.dateField.store(valReg),
        table.append());
    // Shows the record that was just appended, and the jump then loops back to the JAN scan.
    display(ctx);
    ctx.add(new Command.Jump(scan));

    // 最後のレコードの削除マークを切り替える
    ctx.add(toggle, table.readLast(scan), table.markField.wrapStarAction(), table.update());
    display(ctx);
    ctx.add(new Command.Jump(scan), end);

    ctx.release(new Defs.Register[] { keyReg, valReg });
  }

  /** バッファのレコードをフォームに表示する */
  protected void display(Context ctx) {
    // Each form item adds its own display procedure, in item order.
    for (Form.Item item : form.getItems()) ctx.add(item.getDisplayProcedure());
  }

  /** 数量付きの記録 */
  public static class RecordAction<T extends DataTable.QuantityTable, F extends FormBase.QuantityForm<T>> extends TableAction<T, F> {
  }

  /** デポ番号と数量付きの記録 */
  public static class DepotAction<T extends DataTable.DepotTable, F extends FormBase.DepotForm<T>> extends RecordAction<T, F> {
  }
}
