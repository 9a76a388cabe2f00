/*
 * Window that is shown by showAt, which returns the popup for chaining.
 */
package com.cm55.ui2;

/**
 * NPopup.
 *
 */
public interface Popup extends Window2<Popup> {

  Popup showAt();
  
}
