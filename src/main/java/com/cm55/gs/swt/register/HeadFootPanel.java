/*
 * Edits the receipt header and footer text and two optional images, all held in one
 * ReceiptHeadFoot preference object. setup takes that object from the session's preference store
 * and copies its head and foot into two text areas. The buttons then work on the same object: test
 * prints a sample receipt, toDefault swaps in a fresh instance, and imageA and imageB replace
 * image bytes picked in an image page. getOutput copies the text back, saves the object to the
 * store, and returns it. Text edits reach headFoot only when test or getOutput runs, but image
 * choices change it at once.
 */
package com.cm55.gs.swt.register;

import com.cm55.ui.SizedBase;

import com.cm55.gs.db.Preference;
import com.cm55.gs.dev.rp.FontStyle;
import com.cm55.gs.dev.rp.ReceiptHeadFoot;
import com.cm55.gs.dev.rp.ReceiptOutput;
import com.cm55.gs.dev.rp.ReceiptPrinterManager;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.swt.image.ImagePanel;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.ItemList;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class HeadFootPanel extends BasePanel {

    private static final Logger log = LogFactory2.getLogger(HeadFootPanel.class);

    /**
     * These field names must match the Bind strings in the constructor, because the text areas are
     * found by name.
     */
    @FieldMarker public SizedBase headArea;
    @FieldMarker public SizedBase footArea;

    protected Preference.PreferenceStore prefStore;
    protected ReceiptHeadFoot headFoot;

    @Override protected HelpPage getHelpPage() {
      return new HelpPage("window/register/ReceiptSetting.html#HeaderFooter");
    }

    /** コンストラクタ */
    public HeadFootPanel() {

      // The header and footer areas split the available height evenly, with weights 50 and 50.
      Item2 editItem = new WeightedRowGroup(new Item2[] {
        new TextItem(null, "ヘッダ", new Bind("headArea", SizedBase.class)),
        new TextItem(null, "フッタ", new Bind("footArea", SizedBase.class))
      }, new int[] { 50, 50 });

      // The action strings "imageA" and "imageB", like "toDefault" and "test" below, must match
      // the names of the @MethodAnnotation handlers in this class.
      Item2 imgItems = new ItemGroup(new Item2[] {
        new UDButton(null, "ｲﾒｰｼﾞA", "imageA"),
        new UDButton(null, "ｲﾒｰｼﾞB", "imageB")
      });

      panelItem= new ControllerItem(this, new BorderAttachments.VerticalAttachments(null, editItem,
        new TextItem(null, "",
          new ItemList(new Item2[] {
            new NamedLabel(null,
              "#normal:通常、#tall:縦長、#wide:横長、#big:倍角、#left:左詰、#center:中央、#right:右詰、#imageA, #imageB：ｲﾒｰｼﾞ"
            ),
            new BorderAttachments.HorizontalAttachments(new ItemGroup(new Item2[] {
              new UDButton(null, "ﾃﾞﾌｫﾙﾄに戻す", "toDefault"),
              new UDButton(null, "印字テスト(&T)", "test")}),
              null,
              imgItems
            )
          })
        )
      )
      );
    }

    @Override
    protected void setup() {
      prefStore = (Preference.PreferenceStore)session.getStore(Preference.class);
      // The object returned here becomes the single headFoot shared by every button handler and by
      // getOutput.
      headFoot = prefStore.getOrCreateInstance(ReceiptHeadFoot.class, true);

      headArea.setText(headFoot.head);
      footArea.setText(headFoot.foot);
    }

    @MethodAnnotation public void test(SelectionEvent event) {
      // The current text is copied in before printing, so the test print shows unsaved edits.
      headFoot.head = headArea.getText();
      headFoot.foot = footArea.getText();

      // Each test gets its output from a new manager, and that output is closed after the form
      // feed at the end.
      ReceiptOutput output =
        new ReceiptPrinterManager(getShell(), session).getOutput();
      headFoot.printHead(output);
      // The style is reset so the sample line prints in normal style, whatever style the header
      // printing may have left.
      output.setStyle(FontStyle.NORMAL);
      output.printEmptyLine();
      output.printCentered("--ここに内容が入ります--");
      output.printEmptyLine();
      headFoot.printFoot(output);
      output.formFeed();
      output.close();
    }

    @MethodAnnotation
    public void toDefault(SelectionEvent event) {
      // Replacing the whole object also resets both images to what a new instance holds. The
      // stored preference changes only when getOutput saves.
      headFoot = new ReceiptHeadFoot();
      headArea.setText(headFoot.head);
      footArea.setText(headFoot.foot);
    }

    @MethodAnnotation
    public void imageA(SelectionEvent event) {
      ImagePanel.ImagePage page = new ImagePanel.ImagePage(getShell());
      // choose returns one of three results. null keeps the current image. An empty array clears
      // the image to null. Any other bytes become the new image.
      byte [] bytes= page.choose(session, headFoot.imageA);
      if (bytes==null) return;
      if (bytes.length == 0) headFoot.imageA = null;
      else headFoot.imageA = bytes;
    }

    @MethodAnnotation
    public void imageB(SelectionEvent event) {
      ImagePanel.ImagePage page = new ImagePanel.ImagePage(getShell());
      byte [] bytes= page.choose(session, headFoot.imageB);
      if (bytes==null) return;
      if (bytes.length == 0) headFoot.imageB = null;
      else headFoot.imageB = bytes;
    }

    public Object getOutput() {
      headFoot.head = headArea.getText();
      headFoot.foot = footArea.getText();
      try {
        // A failed save is only logged. headFoot is still returned, so the caller cannot tell that
        // the save failed.
        prefStore.savePreference(ReceiptHeadFoot.class, headFoot);
      } catch (Exception ex){
        log.error("Could not save ReceiptHeadFoot", ex);
      }
      return headFoot;
    }

    public static class HeadFootDialog extends DialogBase<HeadFootPanel, Object> {

      public HeadFootDialog(Control parent) {
        super(parent, "ヘッダ・フッタ設定", new HeadFootPanel());
      }

      /**
       * Input is unused because setup reads the preference store directly.
       */
      @Override protected void setInput(Object input) {}

      @Override protected Object getOutput() {
        return panel.getOutput();
      }

    }
}
