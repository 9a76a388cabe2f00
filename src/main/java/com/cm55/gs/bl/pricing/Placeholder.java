/*
 * Declares an empty public class with no members or behavior.
 */
package com.cm55.gs.bl.pricing;

public class Placeholder {
}
