/*
 * Holds a receipt's header and footer as text containing # directive lines, plus two optional
 * images, and prints them to a ReceiptOutput. By default the header is a tall, centered title and
 * the footer is two left-aligned thank-you lines in normal style. printText walks the text line by
 * line. Directive lines change the style or alignment for the lines after them, or insert an image
 * or a fixed promotional block. All other lines print according to the current alignment.
 */
package com.cm55.gs.dev.rp;

import com.cm55.util.Bean;
import com.cm55.util.TextUtil;

import java.io.Serializable;

@Bean
public class ReceiptHeadFoot implements Serializable {

  private static final long serialVersionUID = 1L;
  
  public String head;
  
  public String foot;
  
  public byte [] imageA;
  
  public byte [] imageB;
  public ReceiptHeadFoot() {
    StringBuilder buf = new StringBuilder();
    buf.append("#tall\n");
    buf.append("#center\n");
    buf.append("領収書\n");
    head = buf.toString();
    buf = new StringBuilder();
    buf.append("#normal\n");
    buf.append("#left\n");
    buf.append("ありがとうございました。\n");
    buf.append("又のご利用よろしくお願いいたします。\n");
    foot = buf.toString();
  }
  
  public void printHead(ReceiptOutput rp) {
    printText(rp, head);
  }
  
  public void printFoot(ReceiptOutput rp) {
    printText(rp, foot);
  }
  
  public void printText(ReceiptOutput rp, String string) {
    // デフォルトである左寄せからスタートする。
    var align = 0;
    rp.setStyle(FontStyle.NORMAL);
    for (var l: TextUtil.splitLines(string, false)) {
      if (!l.startsWith("#")) {
        // #で始まらなければ、テキスト行。
        if (l.length() == 0) {
          rp.printEmptyLine();
        } else {
          switch(align) {
          case 0: rp.println(l); break;
          case 1: rp.printCentered(l); break;
          // Right alignment is done with a divided line whose left part is empty; it right-aligns
          // whenever the text fits.
          default: rp.printDividedLine("", l); break;
          }
        }
      } else {
        // #で始まるのは指示
        // どの指示であるかを判別し、ヘッダ・フッタに影響を及ぼす。
        l = l.substring(1);
        // Matching ignores case but not surrounding spaces: "#CENTER" selects center, while
        // "#center " with a trailing space is skipped.
        l = l.toLowerCase();
        var d = Directive.fromName(l);
        // Unknown directives are ignored without printing anything.
        if (d == null) continue; // 関係ない
        switch (d) {
        case NORMAL: rp.setStyle(FontStyle.NORMAL); break;
        case WIDE: rp.setStyle(FontStyle.WIDE); break;
        case TALL: rp.setStyle(FontStyle.TALL); break;
        case BIG: rp.setStyle(FontStyle.BIG); break;
        case LEFT: align = 0; break;
        case CENTER: align = 1; break;
        case RIGHT: align = 2; break;
        case IMAGE_A:
          if (imageA != null) {
            rp.printImage(imageA, align);
          }
          break;
        case IMAGE_B:
          if (imageB != null) {
            rp.printImage(imageB, align);
          }
          break;
        case PR1:
        case PR2:
        case PR3:
          // The promotional block always prints in normal style, and the style stays normal for
          // the lines that follow it.
          rp.setStyle(FontStyle.NORMAL);
          rp.printCentered("========= System PR =========");
          switch (d) {
          case PR1: rp.printCentered("無料パソコンPOSレジ＆販売管理"); break;
          case PR2: rp.printCentered("エッ？パソコンがPOSレジに？"); break;
          case PR3: rp.printCentered("パソコンがレジになる！低価格！"); break;
          default: break;
          }
          rp.printCentered("商品スタッフII http://pos.example");
          break;
        }
      }
    }
  }
  
  /**
   * Directives are matched the same way as in printText, so a PR directive in either the head or
   * the foot counts.
   */
  public boolean hasPrDirective() {
    if (containsPrDirective(head) || containsPrDirective(foot)) return true;
    return false;
  }
  
  private boolean containsPrDirective(String string) {
    for (var l: TextUtil.splitLines(string, false)) {
      if (l.startsWith("#")) {
        l = l.substring(1).toLowerCase();
        var d = Directive.fromName(l);
        if (d != null && d.isPr) return true;
      }
    }
    return false;
  }
  
  private enum Directive {
    NORMAL("normal"),
    TALL("tall"),
    WIDE("wide"),
    BIG("big"),
    LEFT("left"),
    CENTER("center"),
    RIGHT("right"),
    IMAGE_A("imagea"),
    IMAGE_B("imageb"),
    PR1("pr1", true),
    PR2("pr2", true),
    PR3("pr3", true);
    
    private final String name;
    private final boolean isPr;
    
    Directive(String name) {
      this(name, false);
    }
    Directive(String name, boolean isPR) {
      this.name = name;
      this.isPr = isPR;
    }
    
    /**
     * Searches all directives in a linear scan for an exact lowercase name match, and returns null
     * when none matches.
     */
    private static Directive fromName(String name) {
      for (var d: values()) {
        if (d.name.equals(name)) return d;
      }
      return null;
    }
  }
}
