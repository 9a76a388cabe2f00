/*
 * Control whose progress is set as an integer percentage.
 */
package com.cm55.ui2;

public interface ProgressBar2 extends Control2 {
  
void setProgress(int percent);
}
