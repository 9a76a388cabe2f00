/*
 * Unchecked exception that SbplCommands throws when a command is issued in the wrong state.
 */
package com.cm55.gs.dev.sbpl;

/** SBPLコマンド生成に誤りがあったとき */
public class SbplCommandException extends RuntimeException {

  SbplCommandException() {
    this("Command order error");
  }

  SbplCommandException(String message) {
    super(message);
  }

}
