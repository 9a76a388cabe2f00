/*
 * Holds the options of an SBPL label: cut at the end, debug dumping and printing by copy count,
 * read from a string property map. The constructor renames the keys through AttributeMap and has
 * BeanUtils call the matching string setters, each of which parses its value strictly into a
 * boolean. Keys missing from the map leave a field at its default.
 */
package com.cm55.gs.dev.sbpl;

import com.cm55.gs.db.label.LabelControl;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.TypeMarker;
import com.cm55.util.bean.AttributeMap;
import com.cm55.util.bean.BeanAttribute;

import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;

@TypeMarker
public class SbplLabelControl implements LabelControl {

  private static final Logger log = LogFactory2.getLogger(SbplLabelControl.class);

  private static final AttributeMap beanConverter = new AttributeMap(SbplLabelControl.class);

  SbplLabelControl(Map<String, String> properties) {

    if(log.isTraceEnabled()) log.trace("SBPLLabelControl " + properties);

    // The properties are converted first so that the @BeanAttribute setters receive the keys they
    // expect.
    properties = beanConverter.convertKeys(properties);

    try {
      // Any populate failure, including a value getBoolean rejects, is rethrown as an unchecked
      // exception, so a bad property map stops the control from being built.
      BeanUtils.populate(this, properties);
    } catch(Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /* 最後にカットするか */
  private boolean ejectCut;

  @BeanAttribute(attributeName = "ejectCut")
  public void setEjectCutStr(String ejectCutStr) {
    this.ejectCut = getBoolean(ejectCutStr);
    if(log.isTraceEnabled()) log.trace("setEjectCutStr " + ejectCutStr + ", " + ejectCut);
  }

  public boolean getEjectCut() {
    return this.ejectCut;
  }

  /* デバッグモード */
  private boolean debug;

  @BeanAttribute(attributeName = "debug")
  public void setDebugStr(String debugStr) {
    this.debug = getBoolean(debugStr);
    if(log.isTraceEnabled()) log.trace("setDebugStr " + debugStr + ", " + debug);
  }

  public boolean getDebug() {
    return this.debug;
  }


  /* コピー枚数で一括印刷するか */
  private boolean useCopies = true;

  /**
   * useCopies defaults to true when the map has no such key, while ejectCut and debug default to
   * false.
   */
  @BeanAttribute(attributeName = "useCopies")
  public void setUseCopiesStr(String useCopiesStr) {
    this.useCopies = getBoolean(useCopiesStr);
    if(log.isTraceEnabled()) log.trace("setUseCopiesStr " + useCopiesStr + ", " + useCopies);
  }

  public boolean getUseCopies() {
    return this.useCopies;
  }

  /**
   * Case-insensitive, so TRUE and False both parse, but any other word such as yes or 1 throws,
   * and a null argument fails at toLowerCase.
   */
  private boolean getBoolean(String str) {
    str = str.toLowerCase();
    if(str.equals("true")) return true;
    if(str.equals("false")) return false;
    throw new RuntimeException("No Boolean value:" + str);
  }
}
