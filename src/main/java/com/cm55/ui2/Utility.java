/*
 * Empty class with no fields and no methods.
 */
package com.cm55.ui2;

public class Utility {

}
