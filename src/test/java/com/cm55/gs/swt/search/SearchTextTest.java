/*
 * Places a SearchText and a plain TextInput in one shell and traverses each with TRAVERSE_RETURN
 * to compare what Return does in each. Search events are logged as their text or as "cleared", and
 * the plain field's Traverse detail is logged. The shell is disposed in finally.
 */
package com.cm55.gs.swt.search;

import static org.junit.jupiter.api.Assertions.*;

import com.cm55.ui.TextInput;
import com.cm55.util.MethodAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * 検索ボックスはReturnで検索を始め、他の入力欄のReturnは次の欄へ移る（表示が要る：Xvfbで動かす）。
 */
class SearchTextTest {

  @Test
  void returnStartsTheSearchWhereOtherFieldsMoveOn() {
    Shell shell = new Shell(Display.getDefault());
    try {
      shell.setLayout(new FillLayout());
      SearchText search = new SearchText();
      search.create(shell);
      TextInput field = new TextInput();
      field.create(shell);
      List<String> phrases = new ArrayList<>();
      search.addListener(SearchText.SearchTextEvent.class, new Object() {
        @MethodAnnotation
        public void processEvent(SearchText.SearchTextEvent e) {
          // A TextChangedEvent adds its text, and any other SearchTextEvent is logged as
          // "cleared".
          phrases.add(e instanceof SearchText.TextChangedEvent? ((SearchText.TextChangedEvent)e).text:"cleared");
        }
      });
      search.getTextControl().setText("テスト");
      search.getTextControl().traverse(SWT.TRAVERSE_RETURN);
      // Two events in this order: first one that is not a TextChangedEvent, then the typed text.
      assertEquals(List.of("cleared", "テスト"), phrases);

      List<Integer> details = new ArrayList<>();
      field.getTextControl().addListener(SWT.Traverse, e -> details.add(e.detail));
      field.getTextControl().traverse(SWT.TRAVERSE_RETURN);
      // The plain field turns Return into a move to the next field.
      assertEquals(List.of(SWT.TRAVERSE_TAB_NEXT), details);
    } finally {
      shell.dispose();
    }
  }
}
