/*
 * Sends raw bytes to a javax.print PrintService as print jobs. Bytes written through
 * getOutputStream or appendBytes collect in an in-memory buffer. flush submits the whole buffer as
 * one job with the AUTOSENSE byte-array flavor, optionally dumping it to standard output first.
 * Resolution queries are cached and feed the millimetre-to-dot conversions.
 */
package com.cm55.escpos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Formatter;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.PrinterResolution;

/**
 * プリンタに直接接続するためのPrinterクラスである。
 */
public class RawPrinter {

  private PrintService service;
  private ByteArrayOutputStream buffer;
  private boolean rawDump;

  /**
   * Matches the service name exactly; when no service matches, a RuntimeException is thrown.
   */
  public RawPrinter(String printerName) {
    PrintService services[] =
        PrintServiceLookup.lookupPrintServices(null, null);
    for (PrintService service : services) {
      if (service.getName().equals(printerName)) {
        this.service = service;
        return;
      }
    }
    throw new RuntimeException("Printer " + printerName + " not found");
  }
  
  public RawPrinter(PrintService printService) {
    this.service = printService;
  }
  
  public void setRawDump(boolean rawDump) {
    this.rawDump = rawDump;
  }

  private PrinterResolution[] resolutions;
  public PrinterResolution[] getResolutions() {
    // Queried once and cached; if the service returns null, the query is repeated on each call.
    if (resolutions  == null) {
      resolutions =
        (PrinterResolution[]) service.getSupportedAttributeValues(
            PrinterResolution.class, null, null);
    }
    return resolutions;
  }
  
  public PrinterResolution getResolution() {
    getResolutions();
    // A resolution is returned only when the service reports exactly one; with none or several,
    // the result is null.
    if (resolutions != null && resolutions.length == 1) return resolutions[0];
    return null;
  }
  
  public OutputStream getOutputStream() {
    return new OutputStream() {

      @Override
      public void write(int b) {
        // Each byte goes into the shared buffer as its own one-element array; nothing is sent
        // until flush.
        appendBytes(new byte[] {(byte)b});
      }

      @Override
      public void flush() throws IOException {
        try {
          RawPrinter.this.flush();
        } catch (PrintException ex) {
          throw new IOException(ex);
        }
      }

      @Override
      public void close() throws IOException {
        // Closing submits whatever is buffered as a print job.
        flush();
      }
    };
  }
  public void appendBytes(byte[] b) {
    if (buffer == null) buffer  = new ByteArrayOutputStream();
    try {
      buffer.write(b);
    } catch (IOException ex) {
      throw new InternalError(); // never happens
    }
  }

  public void flush() throws PrintException {
    // With nothing buffered, no job is created.
    if (buffer == null) return;
    byte bytes[] = buffer.toByteArray(); 
    
    if (rawDump) dumpRaw(bytes);
    
    DocFlavor flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
    Doc doc = new SimpleDoc(bytes, flavor, null);
    PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
    DocPrintJob job = service.createPrintJob();
    job.print(doc, aset);
    // The buffer is cleared only after print returns. If print throws a PrintException, the bytes
    // stay buffered, and the next flush sends them together with anything appended since.
    buffer = null;
  }
  
  private void dumpRaw(byte[] b) {
    System.out.println("*** SENDING RAW DATA ***");
    StringBuilder buf = null;
    for (byte value: b) {
      // Each ESC byte starts a new output line, so each escape sequence prints on a line of its
      // own.
      if (value == 0x1b) {
        if (buf != null) {
          System.out.println(buf.toString());
          buf = null;
        }
      }
      if (buf == null) {
        buf = new StringBuilder();
      }
      if (value >= ' ' && 0x7f > value) {
        buf.append("'" + (char)value + "',");
      } else {
        Formatter f = new Formatter();
        f.format("%02XH,", value&0xff);
        buf.append(f.toString());
      }
    }
    if (buf != null) {
      System.out.println(buf.toString());
    }
  }
  
  private static final float MM_PER_INCH = 25.399f;

  /**
   * 横に関して、ミリメートルをドットに変換する
   */
  public int mmToHorizontalDots(float mm) {
    PrinterResolution res = getResolution();
    if (res == null) return 0;
    // Unit code 100 is PrinterResolution.DPI, so dots per inch times inches: at 180 dpi, 10 mm
    // gives 180*10/25.399 = 70.9, which rounds to 71. Without a single resolution the result is 0.
    return Math.round(res.getCrossFeedResolution(100) * mm / MM_PER_INCH);
  }
  
  /**
   * 縦に関して、ミリメートルをドットに変換する
   */
  public int mmToVerticalDots(float mm) {
    PrinterResolution res = getResolution();
    if (res == null) return 0;
    // Same formula, using the resolution along the paper feed direction.
    return Math.round(res.getFeedResolution(100) * mm / MM_PER_INCH);
  }
}
