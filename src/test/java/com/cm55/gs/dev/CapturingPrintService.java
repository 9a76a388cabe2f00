/*
 * Fakes an OS printer for tests: each instance builds a PrintService proxy under its name and adds
 * it to a static list, which one javax.print lookup, registered when the class loads, reports as
 * the available services. Jobs made from a service are proxies whose print call appends the
 * document's bytes to that instance's buffer.
 */
package com.cm55.gs.dev;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

/**
 * Test helper: an OS print service of the given name, registered with javax.print, that keeps the
 * bytes of every job sent to it instead of printing them.
 */
public class CapturingPrintService {

  public final String name;
  /**
   * Holds the bytes of every job printed through this service, in order.
   */
  public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

  public CapturingPrintService(String name) {
    this.name = name;
    PrintService service = (PrintService)Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { PrintService.class }, (proxy, method, args) -> {
          // Only these methods are answered; every other PrintService method returns null.
          switch (method.getName()) {
          case "getName": return name;
          case "createPrintJob": return job((PrintService)proxy);
          // Identity equality keeps two capturing services with the same name apart.
          case "equals": return proxy == args[0];
          case "hashCode": return System.identityHashCode(proxy);
          default: return null;
          }
        });
    SERVICES.add(service);
  }

  /** javax.print keeps one lookup of a class, so one lookup serves every capturing service */
  private static final java.util.List<PrintService> SERVICES = new java.util.concurrent.CopyOnWriteArrayList<>();
  static {
    // Runs once when the class loads; the lookup reports no default service.
    PrintServiceLookup.registerServiceProvider(new PrintServiceLookup() {
      public PrintService getDefaultPrintService() { return null; }
      public PrintService[] getPrintServices() { return SERVICES.toArray(new PrintService[0]); }
      public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) { return getPrintServices(); }
      public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
      }
    });
  }

  private DocPrintJob job(PrintService service) {
    return (DocPrintJob)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DocPrintJob.class },
        (proxy, method, args) -> {
          // The Doc's print data is cast to a byte array.
          if (method.getName().equals("print")) bytes.write((byte[])((Doc)args[0]).getPrintData());
          if (method.getName().equals("getPrintService")) return service;
          return null;
        });
  }
}
