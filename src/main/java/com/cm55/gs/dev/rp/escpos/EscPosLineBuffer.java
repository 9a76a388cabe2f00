/*
 * Connects LineLayout's line output to EscPosPrinter. Before each line it makes sure the printer's
 * character size matches the selected font, and each finished line is sent as raw bytes followed
 * by a paper feed. It reads and writes the printer's package-private fields directly, so all of
 * its state lives in the printer.
 */
package com.cm55.gs.dev.rp.escpos;

import com.cm55.escpos.FontType;
import com.cm55.gs.dev.rp.LineLayout;

/**
 * ESCPOSのための実際の１行分の連結バッファ
 * nullになっているフォントwidthとheightフィールドは行印字の前に取得される
 */
final class EscPosLineBuffer extends LineLayout  {

  final EscPosPrinter printer;

  EscPosLineBuffer(EscPosPrinter printer) {
    this.printer = printer;
  }


  @Override
  protected void beforeLine() {

    // selectFont clears fontWidth and fontHeight, so the size command is sent only on the first
    // line after a font change.
    if (printer.fontWidth != null && printer.fontHeight != null) return;

    // Sizes start from font A and are scaled below. For example, WIDE on a font A width of 12 dots
    // gives 24 dots per character, with the height unchanged.
    printer.fontWidth = printer.model.getFontWidth(FontType.FONT_A_0);
    printer.fontHeight = printer.model.getFontHeight(FontType.FONT_A_0);

    if (EscPosPrinter.log.isTraceEnabled()) EscPosPrinter.log.trace("selectFont "+printer.font+", "+printer.fontWidth+", "+printer.fontHeight);
    // printer.font must already be set, as selectFont does; a null font here throws
    // NullPointerException.
    switch (printer.font) {
      case NORMAL:
        printer.sendCommand(printer.commands.new CharacterSizeCommand(1, 1));
        break;
      case WIDE:
        printer.sendCommand(printer.commands.new CharacterSizeCommand(2, 1));
        printer.fontWidth *= 2;
        break;
      case TALL:
        printer.sendCommand(printer.commands.new CharacterSizeCommand(1, 2));
        printer.fontHeight *= 2;
        break;
      case BIG:
        printer.sendCommand(printer.commands.new CharacterSizeCommand(2, 2));
        printer.fontWidth *= 2;
        printer.fontHeight *= 2;
        break;
      default:
        printer.sendCommand(printer.commands.new CharacterSizeCommand(1, 1));
    };
    // Hands the scaled width back to the layout so it matches the character size just sent.
    printer.lineBuffer.setDotsPerChar(printer.fontWidth);
  }

  @Override
  protected void emitLine(byte[] data) {
    if (EscPosPrinter.log.isTraceEnabled()) {
      try {
        // Windows-31J is used only to turn the bytes into text for the log.
        EscPosPrinter.log.trace("lineOut " + new String(data,"Windows-31J"));
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    printer.sendCommand(printer.commands.new RawCommand(data));
    // Feeds the line height plus 6 dots, so a TALL line gets twice the NORMAL height plus the same
    // 6-dot gap.
    printer.sendCommand(printer.commands.new FeedCommand(printer.fontHeight+6));
  }

}
