package com.cm55.gs.dev.rp.escpos;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.cm55.gs.dev.CapturingPrintService;
import com.cm55.gs.dev.rp.Barcode;
import com.cm55.gs.dev.rp.FontStyle;

/**
 * A receipt through the ESC/POS driver reaches the printer as the command bytes the driver builds.
 */
public class EscPosPrinterTest {

  @Test
  public void receiptBytes() throws Exception {
    CapturingPrintService service = new CapturingPrintService("TEST-ESCPOS");
    EscPosPrinter printer = widePrinterOn58mm(service);
    printer.println("ABC");
    printer.printBarcode(Barcode.BIG_JAN13, "4901234567894");
    printer.cutPaper();
    printer.close();

    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    // The whole stream is compared, so any change to the driver's start-up sequence fails this
    // test.
    expected.write(new byte[] {
        0x1b, '@', 0x1b, '!', 0, 0x1b, 'E', 0, 0x1b, '-', 0, 0x1b, 't', 1, 0x1b, 'V', 0, 0x1d, 'B', 0,
        0x1b, 'a', 0, 0x1d, '(', 'K', 2, 0, 49, 0, 0x1b, '2', 0x1b, 'M', 0, 0x1d, '!', 0, 0x1b, 'E', 0,
        // WIDE: width x2; one line of text, then feed by font height 24 + 6
        0x1d, '!', 0x10, 'A', 'B', 'C', 0x1b, 'J', 30,
        // barcode width 3, height 150, JAN13 terminated by NUL
        0x1d, 'w', 3, 0x1d, 'h', (byte)150, 0x1d, 'k', 2 });
    // The barcode digits go as ASCII bytes and are followed by the NUL terminator.
    expected.write("4901234567894".getBytes("ISO-8859-1"));
    expected.write(new byte[] { 0,
        // feed and partial cut
        0x1d, 'V', 66, 0 });
    assertArrayEquals(expected.toByteArray(), service.bytes.toByteArray());
  }

  @Test
  public void doubleByteCharAtLineEndWrapsWhole() throws Exception {
    CapturingPrintService service = new CapturingPrintService("TEST-ESCPOS-WRAP");
    EscPosPrinter printer = widePrinterOn58mm(service);
    // WIDE on 58mm: 408 / 24 = 17 columns; 16 ASCII leave one column, too few for 髙 (FB FC)
    printer.println("ABCDEFGHIJKLMNOP\u9ad9");
    printer.close();

    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    expected.write(new byte[] { 0x1d, '!', 0x10 });
    expected.write("ABCDEFGHIJKLMNOP".getBytes("ISO-8859-1"));
    // After the 16 ASCII characters and their feed, the wrapped character goes alone on the next
    // line as its two bytes.
    expected.write(new byte[] { 0x1b, 'J', 30, (byte)0xfb, (byte)0xfc, 0x1b, 'J', 30 });
    byte[] sent = service.bytes.toByteArray();
    // Only the tail is compared, so the start-up bytes do not affect this test.
    assertArrayEquals(expected.toByteArray(),
        Arrays.copyOfRange(sent, sent.length - expected.size(), sent.length));
  }

  /** The driver as the receipt job sets it up: 58mm paper, sending to the service, in the WIDE style. */
  private static EscPosPrinter widePrinterOn58mm(CapturingPrintService service) throws Exception {
    EscPosConfig config = new EscPosConfig();
    config.printerName = service.name;
    // paper holds the enum's ordinal, so reordering PaperWidth changes the configured width.
    config.paper = EscPosConfig.PaperWidth.Paper58.ordinal();
    EscPosPrinter printer = new EscPosPrinter();
    printer.configure(config);
    // Set after configure; the expected bytes need 0x1d '!' 0x10 in front of the text.
    printer.setStyle(FontStyle.WIDE);
    return printer;
  }
}
