package com.cm55.gs.dev.sbpl;

import com.cm55.gs.db.label.FmGenerator;
import com.cm55.gs.db.label.LabelControl;
import com.cm55.gs.db.label.LabelDesign;
import com.cm55.gs.report.Printer2;
import com.cm55.third.elem.Element;

import java.util.Map;

/**
 * Factory that connects the SBPL control, realizers and renderer into the label design.
 */
public class SbplLabelDesign implements LabelDesign.PrinterKind.Factory {

  @Override
  public Class<? extends Element> getControlClass() {
    return SbplLabelRoot.ControlElement.class;
  }

  @Override
  public LabelControl createControl(Map<String, String> properties) {
    return new SbplLabelControl(properties);
  }

  @Override
  public boolean supportsCopies() {
    return true;
  }

  @Override
  public SbplGraphicsRealizer createGraphicsRealizer() {
    return new SbplGraphicsRealizer();
  }

  @Override
  public boolean supportsDebug() {
    return true;
  }

  @Override
  public SbplPrinterRealizer createPrinterRealizer() {
    return new SbplPrinterRealizer();
  }

  @Override
  public SbplLabelRenderer createRenderer(LabelControl labelControl, FmGenerator fmGenerator) {

    return new SbplLabelRenderer(labelControl, fmGenerator) {

      @Override
      protected void finish(Printer2 printer, int offX, int offY) throws Exception {

        // The control passed in is always an SbplLabelControl, because createControl() builds it.
        SbplLabelControl sbplControl = (SbplLabelControl)control;
        // ejectPage() requires a fresh SbplCommands with no state, so it uses its own instance.
        if(sbplControl.getEjectCut()) {
          // 最後にカット信号のみ送る
          SbplCommands commands = new SbplCommands(printer);
          commands.ejectPage();
        }
        if(sbplControl.getDebug()) {
          printer.setDumpRaw(true);
        }
      }

    };
  }

}
