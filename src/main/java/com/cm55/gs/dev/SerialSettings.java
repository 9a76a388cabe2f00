/*
 * Choices for serial data bits, stop bits and parity, each pairing a label with the matching
 * javax.comm SerialPort constant.
 */
package com.cm55.gs.dev;

import javax.comm.SerialPort;

/**
 * シリアルポートの通信設定の選択肢
 */
public class SerialSettings {

  public enum DataBits {
    /**
     * DeviceConfig.RS232C stores these by ordinal, so the order of the constants must stay fixed
     * once settings have been saved.
     */
    BITS_5("5", SerialPort.DATABITS_5), BITS_6("6", SerialPort.DATABITS_6),
    BITS_7("7", SerialPort.DATABITS_7), BITS_8("8", SerialPort.DATABITS_8);
    public final String desc;
    /**
     * value is what setSerialPortParams takes and desc is the label; the descriptions array
     * repeats the labels by index, so a chosen index i means values()[i].
     */
    public final int value;
    DataBits(String desc, int value) { this.desc = desc; this.value = value; }
    /** values()の順 */
    public static final String[] descriptions = { "5", "6", "7", "8" };
  }

  public enum StopBits {
    BITS_1("1", SerialPort.STOPBITS_1), BITS_1_5("1.5", SerialPort.STOPBITS_1_5), BITS_2("2", SerialPort.STOPBITS_2);
    public final String desc;
    public final int value;
    StopBits(String desc, int value) { this.desc = desc; this.value = value; }
    /** values()の順 */
    public static final String[] descriptions = { "1", "1.5", "2" };
  }

  public enum Parity {
    NONE("なし", SerialPort.PARITY_NONE), ODD("奇数", SerialPort.PARITY_ODD), EVEN("偶数", SerialPort.PARITY_EVEN);
    public final String desc;
    public final int value;
    Parity(String desc, int value) { this.desc = desc; this.value = value; }
    /** values()の順 */
    public static final String[] descriptions = { "なし", "奇数", "偶数" };
  }
}
