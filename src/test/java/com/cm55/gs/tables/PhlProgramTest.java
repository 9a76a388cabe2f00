/*
 * Runs the PHL1600_12 program on the PhlMachine simulator and inspects its screen lines and the
 * fixed-length records it keeps for each file name. start() builds and starts a new machine for
 * each test, and keys() presses the given keys in order.
 */
package com.cm55.gs.tables;

import static org.junit.jupiter.api.Assertions.*;

import com.cm55.gs.resource.program.ProgramData;
import com.cm55.third.phl.Phl;
import com.cm55.third.phl.simulator.PhlMachine;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * 業務（gs.tables）から作ったPHLプログラムを端末の代わりの機械で動かし、PCが読む固定長レコードを確かめる。
 */
public class PhlProgramTest {

  private static PhlMachine start() {
    PhlMachine m = new PhlMachine(Phl.Model.PHL1600_12, ProgramData.load(Phl.Model.PHL1600_12));
    m.start();
    return m;
  }

  private static void keys(PhlMachine m, String... keys) {
    for (String k : keys) m.key(k);
  }

  /** 棚卸：JAN、ロケ、数量で一行。PCの棚卸読込の列（1,10,8,13,4,4）に並ぶ */
  @Test
  public void stocktakeRecordHasImporterColumns() {
    PhlMachine m = start();
    assertTrue(m.getScreenLines()[1].startsWith("1.棚卸"));
    m.key("1");
    m.scan("4901234567894");
    keys(m, "3", "0", "1", "2", "ENT", "5", "ENT");
    List<String> records = m.getFiles().get("stock.dat");
    assertEquals(1, records.size());
    String r = records.get(0);
    // The 40 characters split as 1 mark, 10 date, 8 time, 13 JAN, 4 quantity and 4 location; the
    // quantity 5 is padded within its four columns, and the location keys 3012 fill the last four.
    assertEquals(40, r.length());
    assertEquals(new StockTable().getRecordSize(), r.length());
    // The first column is the delete mark, which is blank for a live row.
    assertEquals(" ", r.substring(0, 1));
    assertTrue(r.substring(1, 11).matches("\\d{4}/\\d\\d/\\d\\d"));
    assertTrue(r.substring(11, 19).matches("\\d\\d:\\d\\d:\\d\\d"));
    assertEquals("4901234567894", r.substring(19, 32));
    assertEquals("5", r.substring(32, 36).trim());
    assertEquals("3012", r.substring(36, 40));
  }

  /** F1は最後の行の削除マークを切り替え、入力中のCLRはその行を捨て、読取中のCLRはメニューへ戻る */
  @Test
  public void deleteMarkCancelAndExit() {
    PhlMachine m = start();
    m.key("2");
    m.scan("4900000000001");
    keys(m, "3", "ENT", "7", "ENT");
    // F1 puts '*' on the last record, and a second F1 turns it back into a blank.
    m.key("F1");
    assertEquals('*', m.getFiles().get("return.dat").get(0).charAt(0));
    assertEquals("削除済", m.getScreenLines()[7].substring(0, 3));
    m.key("F1");
    assertEquals(' ', m.getFiles().get("return.dat").get(0).charAt(0));
    m.scan("4900000000002");
    // CLR during input drops this second row, so return.dat keeps only one record.
    keys(m, "1", "ENT", "CLR");
    assertEquals(1, m.getFiles().get("return.dat").size());
    String r = m.getFiles().get("return.dat").get(0);
    assertEquals(37, r.length());
    // A return record is 37 characters long, and its last character is the 3 typed first for that
    // scan.
    assertEquals("3", r.substring(36));
    // CLR while waiting for a scan leaves for the menu screen.
    m.key("CLR");
    assertEquals("ﾒﾆｭｰ", m.getScreenLines()[0].trim());
  }
}
