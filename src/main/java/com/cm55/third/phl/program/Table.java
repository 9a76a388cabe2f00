/*
 * Lays out a fixed-length record from ordered fields, giving each field its offset and its table,
 * and makes the slot-based commands to open the file and to start, append, read back and rewrite
 * records. Fields make commands that copy between a register and their slice of the slot's record
 * buffer; setFields must run before any field's load or store.
 */
package com.cm55.third.phl.program;

import com.cm55.third.phl.Command;
import com.cm55.third.phl.Defs;
import com.cm55.third.phl.TableFile;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 端末上の固定長レコードのテーブル。フィールドは{@link #setFields(Field[])}の順にレコードに並ぶ。
 * 端末はスロットごとにレコードバッファを一つ持ち、フィールドの読み書きはそのバッファに対して行う。
 */
public class Table {

  /** フィールドの桁数と、そのクラスの中での順番 */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface Column {
    int size();
    int index();
  }

  protected final TableFile file;
  protected final int slot;
  protected Field[] fields = new Field[0];
  /**
   * Sum of the field sizes, passed to OpenTable.
   */
  protected int recordSize;

  /**
   * @param file テーブルのファイル
   * @param slot 端末上でテーブルを開くスロットの番号
   */
  public Table(TableFile file, int slot) {
    this.file = file;
    this.slot = slot;
  }

  /** フィールドを並べ、各フィールドの位置を決める */
  protected void setFields(Field[] fields) {
    this.fields = fields;
    // Example: sizes 4, 10 and 2 get offsets 0, 4 and 14, and recordSize becomes 16.
    int offset = 0;
    for (Field field : fields) {
      // A field placed in a second table afterwards belongs only to that second table.
      field.table = this;
      field.offset = offset;
      offset += field.size;
    }
    recordSize = offset;
  }

  /** レコードの桁数 */
  public int getRecordSize() {
    return recordSize;
  }

  public Command open() {
    return new Command.OpenTable(slot, file.getName(), recordSize);
  }

  public Command newRecord() {
    return new Command.NewRecord(slot);
  }

  public Command append() {
    return new Command.AppendRecord(slot);
  }

  public Command readLast(Command.Label none) {
    return new Command.ReadLastRecord(slot, none);
  }

  public Command update() {
    return new Command.UpdateRecord(slot);
  }

  /** レコードの中のフィールド */
  public static class Field {
    protected final int size;
    protected Table table;
    protected int offset;

    public Field(int size) {
      this.size = size;
    }

    public int getSize() {
      return size;
    }

    /** フィールドの値をレジスタへ読む */
    public Command load(Defs.Register reg) {
      // Slot and offset are read when the command is made, so a later setFields does not change
      // commands already built.
      return new Command.LoadField(table().slot, offset, size, reg);
    }

    /** レジスタの値をフィールドへ書く */
    public Command store(Defs.Register reg) {
      return new Command.StoreField(table().slot, offset, size, reg);
    }

    private Table table() {
      // Stops a field from being used before setFields has given it a table and an offset.
      if (table == null) throw new IllegalStateException("field is not registered in a table");
      return table;
    }
  }
}
