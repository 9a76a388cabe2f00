/*
 * Dialog panel for entering a JAN head: a JAN-type radio group built from JanType.names and a text
 * field. setJanHead fills both controls from a (type, text) pair. getJanHead reads them back and
 * checks the text length against the chosen type's size. The nested editor maps dialog input and
 * output to these two methods.
 */
package com.cm55.gs.swt.goods.counting;

import com.cm55.gs.db.misc.JanType;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments.HorizontalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.EditBase;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.SwtUtils;
import com.cm55.util.FieldMarker;

import org.eclipse.swt.widgets.Control;

public class JanHeadDialog extends BasePanel {

  @FieldMarker
  public RowPanel janTypeRadios;

  @FieldMarker
  public EditBase headText;

  public static class JanHeadEditor extends DialogBase<JanHeadDialog,com.cm55.util.Pair<JanType, String>> {

    public JanHeadEditor(Control parentControl) {
      super(parentControl, "JANヘッド", new JanHeadDialog());
      autoPack = true;
      getShell().pack();
    }

    @Override
    public void setInput(com.cm55.util.Pair<JanType,String> type) {
      panel.setJanHead(type);
    }

    @Override
    public com.cm55.util.Pair<JanType,String> getOutput() {
      return panel.getJanHead();
    }
  }

  public JanHeadDialog() {

    panelItem = new ControllerItem(this, new HorizontalAttachments(

        new RadioItem("janTypeRadios", JanType.names),

        new Bind("headText", EditBase.class),

        null

    ));
  }

  @Override
  protected void initContents() {
  }

  private void doNothing() {
  }

  public void setJanHead(com.cm55.util.Pair<JanType,String> janHead) {
    if (janHead == null) {
      // With no input, JAN_13 is preselected and the text field is left unchanged.
      janTypeRadios.select(JanType.JAN_13.ordinal());
    } else {

      // The pair's first element must be non-null, because ordinal() is called on it.
      janTypeRadios.select(janHead.first.ordinal());
      headText.setText(janHead.second);
    }
  }

  public com.cm55.util.Pair<JanType,String> getJanHead() {
    // 選択
    JanType type = JanType.values()[janTypeRadios.getSelectionIndex()];
    // テキスト
    String text = headText.getText();
    // 空、またはJAN種別の桁数を超える場合はエラー
    if (text.length() == 0 || text.length() > type.size) {
      // The notice is followed by a null return, so the caller gets no pair. For example, with a
      // type size of 8, text of 1 to 8 characters passes, while 0 or 9 characters fails.
      SwtUtils.showNotice(getShell(), "文字列の長さが違います");
      return null;
    }
    return new com.cm55.util.Pair<JanType,String>(type, text);
  }
}
