/*
 * Connects SBPL labels to the label design framework. It names the view class, builds an
 * SbplLabelControl from properties, and supplies preview and printer realizers. It also builds a
 * renderer whose finish step applies the control's cut and debug options.
 */
package com.cm55.gs.dev.sbpl;

import com.cm55.gs.db.label.LabelControl;
import com.cm55.gs.db.label.LabelDesign;
import com.cm55.gs.db.label.Layout;
import com.cm55.gs.report.RawPrinter;
import com.cm55.third.elem.Element;

import java.util.Map;

public class SbplLabelDesign implements LabelDesign.LabelProcessor.LabelProcessorDev {

  @Override
  public Class<? extends Element> getViewClass() {
    return SbplLabelRoot.ControlElement.class;
  }

  @Override
  public LabelControl create(Map<String, String> properties) {
    return new SbplLabelControl(properties);
  }

  @Override
  public boolean isPreviewable() {
    return true;
  }

  @Override
  public SbplGraphicsRealizer createPreview() {
    return new SbplGraphicsRealizer();
  }

  @Override
  public boolean isPrintable() {
    return true;
  }

  @Override
  public SbplPrinterRealizer createPrinter() {
    return new SbplPrinterRealizer();
  }

  @Override
  public SbplLabelRenderer build(LabelControl labelControl, Layout fmGenerator) {

    // The anonymous subclass adds only finish(); all other rendering comes from SbplLabelRenderer.
    return new SbplLabelRenderer(labelControl, fmGenerator) {

      @Override
      protected void finish(RawPrinter printer, int offX, int offY) throws Exception {

        // The control passed in is always an SbplLabelControl, because create() builds it.
        SbplLabelControl sbplControl = (SbplLabelControl)labelControl;
        if(sbplControl.getEjectCut()) {
          // 最後にカット信号のみ送る
          SbplCommands commands = new SbplCommands(printer);
          // ejectPage uses a new SbplCommands and sends its own A, NC, Z frame, so it needs no
          // open job.
          commands.ejectPage();
        }
        if(sbplControl.getDebug()) {
          // Debug only switches on raw dumping in the printer; finish sends no extra commands for
          // it.
          printer.setDumpRaw(true);
        }
      }

    };
  }

}
