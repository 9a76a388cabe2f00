package com.cm55.gs.swt.label.labeleditor;

import com.cm55.gs.db.label.LabelControl;
import com.cm55.gs.db.label.LabelDesign;
import com.cm55.gs.db.label.Layout;
import com.cm55.gs.db.label.Realizer;
import com.cm55.gs.env.GsEnvironment;
import com.cm55.third.elem.Element;

import java.util.Map;

/**
 * ラベルのテスト動作のための環境設定
 *
 */
public class LabelDesignConfig implements LabelDesign.LabelProcessor.LabelProcessorSwt {

	@Override
	public Class<? extends Element> getViewClass() {
	  // Layout creates the root element of the rendering tree from this class.
	  return GsEnvironment.class;
	}
	
	@Override
	public LabelControl create(Map<String, String> dict) {
		// The returned control must be a SwtLabelControl, because LabelPrinter rejects any other
		// kind in its constructor.
		return new SwtLabelControl(dict);
	}

	@Override
	public boolean isPreviewable() {
		// There is no printer realizer: isPrintable returns false and createPrinter returns null,
		// so callers must check the flag first.
		return true;
	}

	@Override
	public SwtLabelRealizer createPreview() {
		return new SwtLabelRealizer();
	}

	@Override
	public boolean isPrintable() {
		return false;
	}

	@Override
	public Realizer createPrinter() {
		return null;
	}

	@Override
	public LabelPrinter build(LabelControl labelDesign, Layout fmGenerator) {	  
		return new LabelPrinter(labelDesign, fmGenerator);
	}
	


}
