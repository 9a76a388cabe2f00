/*
 * Read-only, scrollable log text area capped at maxLines lines. The length of each appended line,
 * newline included, is recorded in lineLengths. That record lets the oldest line be cut from the
 * start of the document by character count.
 */
package com.cm55.swing;

import com.cm55.ui2.LogArea;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.PlainDocument;

class LogView extends BaseControl<JScrollPane> implements LogArea {

  private int maxLines = 1000;

  private List<Integer> lineLengths = new ArrayList<Integer>();

  private JTextArea textArea;

  private PlainDocument document;

  LogView() {
    textArea = new JTextArea();
    textArea.setEditable(false);
    this.component = new JScrollPane(textArea);
    document = (PlainDocument)textArea.getDocument();
  }

  @Override
  public LogArea clear() {
    textArea.setText("");
    lineLengths = new ArrayList<Integer>();
    return this;
  }

  @Override
  public LogArea appendLine(String line) {
    // remove old line
    if (lineLengths.size() + 1 > maxLines) {
      // With maxLines 3 and three lines held, a fourth append removes the first recorded length,
      // say 6 for "alpha\n", and deletes 6 characters from offset 0.
      int removeSize = lineLengths.remove(0);
      try {
        document.remove(0, removeSize);
      }catch(Exception ex) {}
    }
    // A line that holds its own newlines still counts as one entry.
    line += "\n";
    int addSize = line.length();
    textArea.append(line);
    lineLengths.add(addSize);
    return this;
  }

  @Override
  public LogArea setMaxLines(int value) {
    this.maxLines = value;
    if (lineLengths.size() > maxLines) {
      int removeSize = lineLengths.remove(0);
      try {
        document.remove(0, removeSize);
      } catch(Exception ex) {}
    }
    return this;
  }

  @Override
  public int getMaxLines() {
    return maxLines;
  }

  @Override
  public JScrollPane getWidget() {
    return component;
  }
}
