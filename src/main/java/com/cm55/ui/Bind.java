/*
 * Pairs a name, held by NamedValue, with a class and optional extra data; toString shows the name
 * and the class's simple name.
 */
package com.cm55.ui;

public class Bind extends NamedValue {

	public Bind(String varname, Class customClass) {
		super(varname);
		this.userClass = customClass;
	}

	public Bind(String varname, Class customClass, Object userData) {
		this(varname, customClass);
		this.userData = userData;
	}

	public Class userClass;

	/** 補助情報。 */
	public Object userData;

	@Override
	public String toString() {
		return "UDCustom " + name + "," + userClass.getSimpleName();
	}

}
