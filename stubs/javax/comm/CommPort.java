/*
 * STAND-IN for the javax.comm serial port API (see CommPortIdentifier): a port is a file named by the
 * port name; written bytes are appended to it.
 */
package javax.comm;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in: an opened port.
 */
public abstract class CommPort {

  protected final String name;
  private OutputStream out;

  protected CommPort(String name) {
    this.name = name;
  }

  public synchronized OutputStream getOutputStream() throws IOException {
    if (out == null) out = new FileOutputStream(name, true);
    return out;
  }

  public synchronized void close() {
    if (out == null) return;
    try {
      out.close();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    out = null;
  }
}
