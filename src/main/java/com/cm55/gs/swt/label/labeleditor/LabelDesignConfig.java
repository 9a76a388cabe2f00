package com.cm55.gs.swt.label.labeleditor;

import com.cm55.gs.db.label.LabelControl;
import com.cm55.gs.db.label.LabelDesign;
import com.cm55.gs.db.label.LabelGenerator;
import com.cm55.gs.db.label.LabelRealizerBase;
import com.cm55.gs.env.GsEnvironment;
import com.cm55.third.env.Environment;

import java.util.Map;

/**
 * ラベルのテスト動作のための環境設定
 *
 */
public class LabelDesignConfig implements LabelDesign.Runtime.Platform {

	@Override
	public Class<? extends Environment> environmentClass() {
	  // The label runtime resolves its environment through this class, so test rendering uses the
	  // same environment type as the goods system.
	  return GsEnvironment.class;
	}
	
	@Override
	public LabelControl createControl(Map<String, String> dict) {
		// The returned control must be a SwtLabelControl, because LabelPrinter rejects any other
		// kind in its constructor.
		return new SwtLabelControl(dict);
	}

	@Override
	public boolean hasRealizer() {
		// There is no alternative realizer: hasAltRealizer returns false and createAltRealizer
		// returns null, so callers must check the flag first.
		return true;
	}

	@Override
	public SwtLabelRealizer createRealizer() {
		return new SwtLabelRealizer();
	}

	@Override
	public boolean hasAltRealizer() {
		return false;
	}

	@Override
	public LabelRealizerBase createAltRealizer() {
		return null;
	}

	@Override
	public LabelPrinter createPrinter(LabelControl labelDesign, LabelGenerator fmGenerator) {	  
		return new LabelPrinter(labelDesign, fmGenerator);
	}
	


}
