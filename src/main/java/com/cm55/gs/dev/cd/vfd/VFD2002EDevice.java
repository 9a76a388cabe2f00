/*
 * Sends text to a serial-port output device from a background daemon thread, so callers of output
 * never wait on the port. output converts the string to Shift_JIS bytes and puts it in a single
 * slot, which the thread takes and writes. close sets a flag that ends the thread's loop, and the
 * thread then sends one final byte. Every write opens the port from the config and closes it again
 * afterwards.
 */
package com.cm55.gs.dev.cd.vfd;

import com.cm55.gs.dev.cd.dmd.OutputDevice;
import com.cm55.util.japanese.ShiftJis;

import java.io.IOException;
import java.io.OutputStream;

import javax.comm.SerialPort;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * VFD-2002Eデバイスを表す。
 *
 */
public class VFD2002EDevice implements OutputDevice {

  private static final Log log = LogFactory.getLog(VFD2002EDevice.class);

  protected VFD2002EConfig config;

  protected OutputThread outputThread;
  
  public VFD2002EDevice(VFD2002EConfig config) {
    if (log.isTraceEnabled()) log.trace("VFD2002EDevice " + config);
    this.config = config;
    this.outputThread = new OutputThread();
  }

  public void output(String d) {
    if (log.isTraceEnabled()) log.trace("output:" + d);
    outputThread.output(d);
  }
  
  public void close() {
    if (log.isTraceEnabled()) log.trace("close");
    outputThread.terminate();
  }
  
  private class OutputThread extends Thread {

    /**
     * Holds at most one string waiting to be sent, guarded by this thread's monitor. A second
     * output before the thread takes the first replaces it, so only the newest text is written.
     */
    private byte [] pendingBytes = null;
    
    /**
     * Volatile because the loop condition reads it outside the lock.
     */
    private volatile boolean terminated;
    
    OutputThread() {
      // As a daemon, the thread does not keep the JVM alive if close is never called.
      setDaemon(true);
      start();
    }
    
    synchronized void terminate() {
      terminated = true;
      notify();
    }
    
    synchronized void output(String str) {
      pendingBytes = ShiftJis.getBytes(str);
      notify();
    }
    
    @Override
    public void run() {
      while(!terminated) {
        byte [] bytes = null;
        synchronized(this) {
          if (pendingBytes == null) {
            // Whether woken by notify or by an interrupt, the loop re-checks terminated before it
            // looks at the slot again.
            try { wait(); } catch (InterruptedException ex) {}
            continue;
          }
          // The bytes are taken and the slot cleared under the lock, and the write happens outside
          // it. This lets output store new text while a slow write is in progress.
          bytes = pendingBytes;
          pendingBytes = null;
        }
        try {
          writeBytes(bytes);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      // Runs only once the loop has seen terminated. Any text still in the slot at that point is
      // not written.
      try {
        clearPrinter();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    void writeBytes(byte [] bytes)  throws Exception {
      if (log.isTraceEnabled()) log.trace("internalOutput");
      SerialPort port = config.openSerialPort();
      try {
        OutputStream output = port.getOutputStream();
        try {
          // Each message is sent with the single byte 11 in front of it.
          output.write(new byte[]{(byte)11});
          output.write(bytes);
        } catch (IOException ex) {

        } 
      } finally {
        port.close();
      }

    }

    void clearPrinter() throws Exception {
      if (log.isTraceEnabled()) log.trace("internalClear");
      SerialPort port = config.openSerialPort();
      try {
        OutputStream output = port.getOutputStream();
        try {
          output.write(new byte[]{(byte)12});
        } catch (IOException ex) {
          
        }
      } finally {
        port.close();
      }
    }
  }
}
