/*
 * Serializable settings for peripheral devices. Subclasses cover printers named by the OS, RS232C
 * devices, and OS printers with a font and margins. validate returns the first problem as a
 * message, or null when there is none. checkError and toString delegate to validate and getName.
 */
package com.cm55.gs.dev;

import com.cm55.gs.dev.rp.ConfigurablePrinter;
import com.cm55.util.Bean;

import java.io.IOException;
import java.io.Serializable;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

/**
 * 周辺装置の設定。端末の設定として保存される。
 */
@Bean
public abstract class DeviceConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  /** 装置の表示名 */
  public abstract String getName();

  /** 設定の誤りの説明。誤りが無ければnull */
  public String validate() {
    return null;
  }

  /** validate()と同じ */
  public String checkError() {
    return validate();
  }

  /** 装置を操作するクラス。無ければnull */
  public Class<?> getDeviceClass() {
    return null;
  }

  @Override
  public String toString() {
    return getName();
  }

  /**
   * OSのプリンタ名で指定する装置
   */
  @Bean
  public static abstract class PrinterName extends DeviceConfig {
    private static final long serialVersionUID = 1L;

    public String printerName;

    @Override
    public String validate() {
      // A name made only of spaces counts as missing.
      if (printerName == null || printerName.trim().length() == 0) return "プリンタが指定されていません";
      return null;
    }

    /** レシート印字を行うクラス。無ければnull */
    public Class<? extends ConfigurablePrinter> getPrinterClass() {
      return null;
    }
  }

  /**
   * RS232Cで接続する装置
   */
  @Bean
  public static abstract class RS232C extends DeviceConfig {
    private static final long serialVersionUID = 1L;

    /** ポート名 */
    public String port;
    /** 通信速度（bps） */
    public int speed = 9600;

    /**
     * Data bits, stop bits and parity are stored as enum ordinals, so the saved value depends on
     * the declaration order in SerialSettings. Reordering those constants would change what stored
     * settings mean. The defaults are 8 data bits, 1 stop bit and no parity.
     */
    protected int dataBits = SerialSettings.DataBits.BITS_8.ordinal();
    protected int stopBits = SerialSettings.StopBits.BITS_1.ordinal();
    protected int parity = SerialSettings.Parity.NONE.ordinal();

    /**
     * An ordinal outside values() throws ArrayIndexOutOfBoundsException here.
     */
    public SerialSettings.DataBits getDataBits() { return SerialSettings.DataBits.values()[dataBits]; }
    public void setDataBits(SerialSettings.DataBits value) { dataBits = value.ordinal(); }
    public SerialSettings.StopBits getStopBits() { return SerialSettings.StopBits.values()[stopBits]; }
    public void setStopBits(SerialSettings.StopBits value) { stopBits = value.ordinal(); }
    public SerialSettings.Parity getParity() { return SerialSettings.Parity.values()[parity]; }
    public void setParity(SerialSettings.Parity value) { parity = value.ordinal(); }

    @Override
    public String validate() {
      // Blank port is checked before speed, so only the first problem is reported.
      if (port == null || port.trim().length() == 0) return "ポートが指定されていません";
      if (speed <= 0) return "通信速度が間違っています";
      return null;
    }

    /** この設定でポートを開く。使い終わったらclose()する */
    public SerialPort openSerialPort() throws IOException {
      // The concrete subclass's name is given as the port owner, and open waits up to 2000 ms if
      // another owner holds the port.
      SerialPort serialPort = (SerialPort)CommPortIdentifier.getPortIdentifier(port).open(getClass().getName(), 2000);
      // The enum values carry the javax.comm constants, so the ordinals stored above become the
      // values setSerialPortParams expects.
      serialPort.setSerialPortParams(speed, getDataBits().value, getStopBits().value, getParity().value);
      return serialPort;
    }
  }

  /**
   * OSのプリンタに，フォントと余白を指定して印字する装置
   */
  @Bean
  public static abstract class PrintSetting extends DeviceConfig {
    private static final long serialVersionUID = 1L;

    public String printerName;
    public String fontName;
    /** 基本の文字サイズ（ポイント） */
    public float basicPoint = 10;
    /** 余白（mm） */
    public float topMargin, leftMargin, bottomMargin, rightMargin;

    @Override
    public String validate() {
      // Only the printer name is checked; font, point size and margins are not validated.
      if (printerName == null || printerName.trim().length() == 0) return "プリンタが指定されていません";
      return null;
    }
  }
}
