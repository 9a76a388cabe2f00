/*
 * STAND-IN for the javax.comm serial port API (see CommPortIdentifier): a port is a file named by the
 * port name; written bytes are appended to it. The line settings have no effect.
 */
package javax.comm;

/**
 * Stand-in: a serial port.
 */
public class SerialPort extends CommPort {

  public static final int DATABITS_5 = 5;
  public static final int DATABITS_6 = 6;
  public static final int DATABITS_7 = 7;
  public static final int DATABITS_8 = 8;
  public static final int STOPBITS_1 = 1;
  public static final int STOPBITS_2 = 2;
  public static final int STOPBITS_1_5 = 3;
  public static final int PARITY_NONE = 0;
  public static final int PARITY_ODD = 1;
  public static final int PARITY_EVEN = 2;

  SerialPort(String name) {
    super(name);
  }

  /** A file has no line settings: nothing to set. */
  public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) {
  }
}
