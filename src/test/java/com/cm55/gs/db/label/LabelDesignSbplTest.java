/*
 * Prints a filled SBPL label design to a CapturingPrintService and compares the exact bytes sent,
 * and checks that bad template markup fails only when the rendered tree is read.
 */
package com.cm55.gs.db.label;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.cm55.gs.dev.CapturingPrintService;

/**
 * A label design of the SBPL kind, filled with a model, reaches the printer as SBPL command bytes; a design
 * with a markup error reports it when drawn.
 */
public class LabelDesignSbplTest {

  @Test
  public void designThroughSbpl() throws Exception {
    CapturingPrintService service = new CapturingPrintService("TEST-SBPL-DESIGN");
    LabelDesign design = new LabelDesign();
    // The lines before !template set up the SBPL output; template fields take values from the
    // model by path, such as goods.name.
    design.setXml("!control sbpl\nejectCut=true\n!template\n"
        + "<label width=\"40\" height=\"30\">\n"
        + "  <text x=\"10\" y=\"20\" font=\"K9\">${goods.name}</text>\n"
        + "  <barcode x=\"10\" y=\"120\" height=\"50\">${goods.jan}</barcode>\n"
        + "</label>\n");
    Map<String, Object> goods = new HashMap<>();
    goods.put("name", "A&B");
    goods.put("jan", "49012345");
    Map<String, Object> model = new HashMap<>();
    model.put("goods", goods);
    // 2 is the number of copies, which appears as Q2 in the bytes.
    Iterator<LabelRenderer.PrintObject> objects = List.of(new LabelRenderer.PrintObject(model, 2)).iterator();

    // The supplier hands out the one object and then null, which ends the run.
    design.createOutput().print(service.name, 0, 0, () -> objects.hasNext() ? objects.next() : null);

    String e = "\u001b";
    String expected = e + "A" + e + "KC1" + e + "P00" + e + "Q2"
        + e + "H10" + e + "V20" + e + "K9B" + "A&B"
        + e + "H10" + e + "V120" + e + "B302050" + "49012345"
        + e + "Z"
        // ejectCut sends the cut after the labels
        + e + "A" + e + "NC" + e + "Z";
    // ISO-8859-1 turns each byte into one char, so the comparison is byte for byte.
    assertEquals(expected, new String(service.bytes.toByteArray(), "ISO-8859-1"));
  }

  /** 設計の誤りは描く時に知らされ、描画（検証）そのものは落ちない */
  @Test
  public void templateErrorIsReportedWhenDrawn() {
    LabelDesign design = new LabelDesign();
    design.setXml("!control general\n!template\n<label width=\"40\" height=\"30\"></label>\n<foo");
    // Rendering does not throw on the trailing <foo; the error comes out when the root is read.
    RenderingTree tree = design.getLayout().render(new HashMap<String, Object>());
    assertTrue(assertThrows(RuntimeException.class, tree::getRoot).getMessage().startsWith("Template error"));
  }
}
