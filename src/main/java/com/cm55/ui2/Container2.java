package com.cm55.ui2;

/**
 * ContainerIntrf.
 *
 */
public interface Container2 extends Control2 {

}
