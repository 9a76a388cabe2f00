/*
 * Deprecated, empty subclass of BasePanel that adds no fields or behavior.
 */
package com.cm55.gs.swt;

import com.cm55.gs.swt.lock.BasePanel;

@Deprecated
public class LegacyNumberField extends BasePanel {}
