/*
 * Collects raw bytes for a print service and sends them as one print job on flush. Bytes arrive
 * through writeBytes or through the stream from getOutputStream and build up in a buffer; flush
 * hands the whole buffer to the service and then drops it. Optional dumping prints the bytes to
 * standard output first, and the mm conversions turn millimetres into printer dots using the
 * service's resolution.
 */
package com.cm55.gs.report;

import com.cm55.util.Logger;
import com.cm55.util.LogFactory2;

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

public class RawPrinter {
  private static final Logger log = LogFactory2.getLogger(RawPrinter.class);
  
  private PrintService service;
  
  /**
   * Picks the first service whose name equals printerName exactly, and throws if none matches.
   */
  public RawPrinter(String printerName) {
    PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
    for (PrintService ps: services) {
      if (ps.getName().equals(printerName)) {
        service = ps;
        return;
      }
    }
    throw new RuntimeException("Printer " + printerName + " not found");
  }

  public RawPrinter(PrintService service) {
    this.service = service;
  }

  private boolean dumpRaw;

  public void setDumpRaw(boolean dumpRaw) {
    this.dumpRaw = dumpRaw;
  }
  
  private PrinterResolution[] resolutions;
  public PrinterResolution[] getResolutions() {
    // Queried once and cached; a null answer from the service is queried again on the next call.
    if (resolutions==null) {
      resolutions = (PrinterResolution[])service.getSupportedAttributeValues(
          PrinterResolution.class, null, null);    
    }
    return resolutions;
  }
  
  /**
   * Returns a resolution only when the service reports exactly one, otherwise null, which makes
   * both mm conversions return 0.
   */
  public PrinterResolution getSingleResolution() {
    getResolutions();
    if (resolutions!=null && resolutions.length==1) return resolutions[0];
    return null;
  }
  

  public OutputStream getOutputStream() {
    return new OutputStream() {
      @Override
      public void write(int b) {
        // Each byte is appended to the shared buffer; nothing reaches the printer until flush.
        writeBytes(new byte[] {(byte)b});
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
        // Closing sends the buffered bytes as a print job.
        flush();
      }
    };
  }
  
  private ByteArrayOutputStream buffer;
  public void writeBytes(byte[] bytes) {
    if (buffer==null) buffer = new ByteArrayOutputStream();
    try {
      buffer.write(bytes);
    } catch (IOException ex) {
      throw new InternalError();
    }
  }
  
  public void flush() throws PrintException {
    // No bytes written since the last flush means no print job.
    if (buffer==null) return;
    
    // バッファの内容を取得
    byte[] bytes = buffer.toByteArray();
    
    // ダンプ
    if (dumpRaw) dumpBytes(bytes);
    
    // プリンタに流し込む
    DocFlavor flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
    
    Doc doc = new SimpleDoc(bytes, flavor, null);
    PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
    DocPrintJob job = service.createPrintJob();
    // The buffer is cleared only after print returns, so if print throws, the bytes stay buffered
    // for a later flush.
    job.print(doc, aset);
    
    // バッファをクリア
    buffer = null;
  }
  
  private void dumpBytes(byte[] bytes) {
    System.out.println("*** SENDING RAW DATA ***");

    StringBuilder buf = null;
    for (byte current : bytes) {
      // ESC starts a new output line
      if (current == 27 && buf != null) {
        System.out.println(buf.toString());
        buf = null;
      }

      if (buf == null) {
        buf = new StringBuilder();
      }

      // Bytes are signed, so values 128 to 255 are negative and also shown as hex; 0x1B prints as
      // 1BH, and 'A' prints as 'A',.
      if (current < 32 || 127 <= current) {
        Formatter formatter = new Formatter();
        formatter.format("%02XH,", 0xFF & current);
        buf.append(formatter.toString());
      } else {
        buf.append("'" + ((char)current) + "',");
      }
    }
    
    if (buf != null) System.out.println(buf.toString());
  }
  
  private static final float mmPerInch = 25.399f;
  public int mmToCrossFeedDots(float mm) {
    PrinterResolution res = getSingleResolution();
    if (res==null) return 0;
    // The resolution is read in dots per inch (unit 100 is PrinterResolution.DPI); at 300 dpi, 10
    // mm gives 300*10/25.399 ≈ 118.1, rounded to 118.
    return Math.round(res.getCrossFeedResolution(100) * mm / mmPerInch);
  }

  public int mmToFeedDots(float mm) {
    PrinterResolution res = getSingleResolution();
    if (res==null) return 0;
    return Math.round(res.getFeedResolution(100) * mm / mmPerInch);
  }
  
}
