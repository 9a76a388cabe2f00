/*
 * STAND-IN for the javax.comm serial port API (Java Communications API), which Maven Central does not
 * serve. It is not the real library and drives no serial hardware: a "port" is a file whose path is
 * the port name of the device settings, and bytes written to the port are appended to that file.
 * Only the members this program calls are here.
 */
package javax.comm;

import java.io.IOException;

/**
 * Stand-in: names a port; open() gives a SerialPort that appends to the file of that name.
 */
public class CommPortIdentifier {

  private final String name;

  private CommPortIdentifier(String name) {
    this.name = name;
  }

  public static CommPortIdentifier getPortIdentifier(String portName) throws IOException {
    // Any non-empty name passes; javax.comm throws NoSuchPortException for unknown ports.
    if (portName == null || portName.length() == 0) throw new IOException("No such port");
    return new CommPortIdentifier(portName);
  }

  /** owner and timeout are not used by the stand-in */
  public CommPort open(String owner, int timeout) throws IOException {
    return new SerialPort(name);
  }
}
