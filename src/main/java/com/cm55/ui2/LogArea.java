/*
 * Control whose text is appended line by line and cleared, with a maximum line count that can be
 * set and read.
 */
package com.cm55.ui2;

/**
 * LogArea.
 *
 */
public interface LogArea extends Control2 {
  
  LogArea clear();
  
  LogArea appendLine(String line);
  
  LogArea setMaxLines(int maxLines);
  
  int getMaxLines();
  
}
