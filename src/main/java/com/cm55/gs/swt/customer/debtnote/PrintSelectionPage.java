/*
 * Asks which customers' debit notes should be printed, using three radio options, and returns the
 * answer as a PrintKind. selectPrintKind builds a PrintSelectionDialog, which embeds a
 * PrintSelectionPage above OK and Cancel buttons. It then opens the dialog and returns
 * selectedKind. OK maps radio index 0, 1 or 2 to RECEIVABLE_ONLY, NON_RECEIVABLE_ONLY or BOTH,
 * while Cancel leaves NONE. initialize preselects the first option.
 */
package com.cm55.gs.swt.customer.debtnote;

import com.cm55.util.MethodAnnotation;
import com.cm55.gs.swt.SizedDialog;
import com.cm55.gs.swt.customer.debtnote.NotePrinter.PrintKind;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Binder;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.MarginItem;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.ui.UDButton;
import com.cm55.ui.RightAligned;
import com.cm55.ui2.DialogShell;
import com.cm55.util.FieldMarker;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class PrintSelectionPage extends BasePanel {
  
  public PrintSelectionPage() {
    // The order of these labels sets the indices that ok maps to PrintKind values.
    panelItem = new ControllerItem(this, new RadioItem("selections", new String [] { 
      "売掛のある顧客のみを印刷",
      "売掛の無い顧客のみを印刷",
      "両方を印刷"
    }));
  }
  
  @Override 
  protected void initialize() {
    selectDefault();
  }

  @FieldMarker public RowPanel selections;
  
  private final void selectDefault() {
    // Index 0, printing only customers with a receivable, is the default choice.
    selections.select(0);
  }
  
  public static NotePrinter.PrintKind selectPrintKind(Control parentControl) {
    return new PrintSelectionDialog(parentControl).getSelectedKind();   
  }
  
  public static class PrintSelectionDialog extends SizedDialog {

    protected PrintSelectionPage selectionPage;
    
    
    public PrintSelectionDialog(Control parentControl) {
      super(parentControl, "請求書印刷", DialogShell.ModalType.PRIMARY_MODAL, true);
      selectionPage = new PrintSelectionPage();
      skipBounds = true;
      Binder binder = new Binder();
      binder.bind(content, this, new MarginItem(
        new VerticalAttachments(
          // 上はなし
          null,
          // 中は印刷種別選択ページ
          selectionPage.getItem(),
          // 下はボタン
          new RightAligned(new ItemGroup(
            new UDButton(null, "ＯＫ", "ok"),
            new UDButton(null, "キャンセル", "cancel")
          ))
        )
      ));
      selectionPage.bindSession(null, getShell());
      // The shell is packed after the page and buttons are bound, so its size fits that content.
      getShell().pack();
    }

    /**
     * NONE stays if the user cancels. printNotes asserts against NONE, so the caller has to check
     * for it.
     */
    protected PrintKind selectedKind = PrintKind.NONE;

    public @MethodAnnotation void ok(SelectionEvent e) {
      // Any other index, such as -1 with no option selected, leaves selectedKind unchanged.
      switch(selectionPage.selections.getSelectionIndex()) {
        case 0: selectedKind = PrintKind.RECEIVABLE_ONLY; break;
        case 1: selectedKind = PrintKind.NON_RECEIVABLE_ONLY; break;
        case 2: selectedKind = PrintKind.BOTH; break;
        default: break;
      }
      close();
    }
        
    public @MethodAnnotation void cancel(SelectionEvent e) {
      close();
    }
    
    public NotePrinter.PrintKind getSelectedKind() {
      open(null);
      // Returns the value set by ok, or NONE if the dialog closed without ok.
      return selectedKind;
    }
  }
}
