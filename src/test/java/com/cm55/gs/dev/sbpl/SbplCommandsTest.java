package com.cm55.gs.dev.sbpl;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.cm55.gs.dev.CapturingPrintService;
import com.cm55.gs.report.RawPrinter;

/**
 * A label through the SBPL driver reaches the printer as the command bytes the driver builds, and
 * commands out of order are refused.
 */
public class SbplCommandsTest {

  @Test
  public void labelBytes() throws Exception {
    CapturingPrintService service = new CapturingPrintService("TEST-SBPL");
    RawPrinter printer = new RawPrinter(service.name);
    SbplCommands commands = new SbplCommands(printer);
    commands.begin().setCopies(2)
        .drawLargeText9(10, 20, "ﾃｽﾄ")
        .drawSmallText8(10, 80, "AB")
        .drawBarcodeB3(10, 120, "49012345", 50)
        .end();
    // The job is read back only after flush, so the captured bytes hold the whole label from
    // begin() to end().
    printer.flush();

    String e = "\u001b";
    String expected = e + "A" + e + "KC1" + e + "P00" + e + "Q2"
        + e + "L0202" + e + "H10" + e + "V20" + e + "K9B" + "\u00c3\u00bd\u00c4"
        // back to 1x1 for the small text
        + e + "L0101" + e + "H10" + e + "V80" + e + "K8B" + "AB"
        + e + "H10" + e + "V120" + e + "B302050" + "49012345"
        + e + "Z";
    // ISO-8859-1 turns each byte into one char, so the expected string can spell raw bytes, such
    // as the three written for ﾃｽﾄ.
    assertEquals(expected, new String(service.bytes.toByteArray(), "ISO-8859-1"));

    // drawing before begin() and a cut unit after copies are refused
    SbplCommands fresh = new SbplCommands(printer);
    // A new driver on the same printer has not begun, so drawing is refused.
    assertThrows(SbplCommandException.class, () -> fresh.drawSmallText8(0, 0, "X"));
    // The cut unit is refused once copies is set on the same label.
    assertThrows(SbplCommandException.class, () -> fresh.begin().setCopies(1).setCutUnit(1));
  }
}
