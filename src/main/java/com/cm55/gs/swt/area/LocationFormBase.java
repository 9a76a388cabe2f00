/*
 * Displays and edits a location record: zip code, two address lines, URL, and linked phone, fax
 * and mail records that are each handled by a child panel. The base class holds the three child
 * panels and, on refresh, either points them at the record's ids or clears them. ViewerForm and
 * EditorForm each build their own layout and fill their own text controls from the record, then
 * call the base refresh. EditorForm can fill the address lines from a zip code lookup, and when
 * saving it builds the child results first so that their ids can be stored on the location before
 * it is written.
 */
package com.cm55.gs.swt.area;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.swt.lock.MailEditPanel;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.lock.PhoneRecordPanel;
import com.cm55.gs.swt.input.NameTextField;
import com.cm55.gs.swt.zipcode.ZipAddressLookup;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ColorDefs;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Item2;
import com.cm55.ui.Label2;
import com.cm55.ui.LabelControl;
import com.cm55.ui.LabelItem;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.TextInput;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedColumnGroup;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;

public abstract class LocationFormBase extends RecordPanel<Location> {
  
  /**
   * Read-only variant, built from label controls and the viewer versions of the child panels.
   */
  public static class ViewerForm extends LocationFormBase {

    /**
     * Each Bind in the layout below names one of these fields by its string, so a field and its
     * Bind string must be renamed together.
     */
    @FieldMarker
    public LabelControl zipCodeLabel;
    @FieldMarker
    public LabelControl address1Label;
    @FieldMarker
    public LabelControl address2Label;
    @FieldMarker
    public LabelControl urlLabel;

    public ViewerForm() {
      super(false);
      // The children must exist before panelItem is built, because the layout calls their
      // getPanelItem.
      addChild(phoneField = new PhoneRecordPanel.Viewer());
      addChild(faxField = new PhoneRecordPanel.Viewer());
      addChild(mailField = new MailEditPanel.MailLabelPanel());

      // The PairedGroup takes alternating caption and control entries, giving seven rows from
      // fourteen items.
      panelItem = new ControllerItem(
          this, 
          new PairedGroup(
              new Item2[]{
                  new LabelItem(null, "郵便番号："),
                  new Bind("zipCodeLabel", LabelControl.class),
                  new LabelItem(null, "住所１："),
                  new Bind("address1Label", LabelControl.class),
                  new LabelItem(null, "住所２："),
                  new Bind("address2Label", LabelControl.class),
                  new LabelItem(null, "固定電話："),
                  phoneField.getPanelItem(),
                  new LabelItem(null, "FAX番号："),
                  faxField.getPanelItem(),
                  new LabelItem(null, "代表メール："),
                  mailField.getPanelItem(),
                  new LabelItem(null, "代表ＵＲＬ："),
                  new Bind("urlLabel", LabelControl.class)
              }
          )
      );

    }

    @Override
    protected void refreshView() {

      if (log.isTraceEnabled()) 
        log.trace("Viewer.setupControls");
      // Returning here also skips super.refreshView, so the child panels are not repointed on a
      // disposed form.
      if (isDisposed())
        return;

      // A null record shows every label as an empty string.
      zipCodeLabel.setText(record == null ? "" : record.loc_zip_code);
      address1Label.setText(record == null ? "" : record.loc_address1);
      address2Label.setText(record == null ? "" : record.loc_address2);
      urlLabel.setText(record == null ? "" : record.loc_url);
      super.refreshView();
    }
  }

  public static class EditorForm extends LocationFormBase {

    /**
     * An empty subclass of TextInput, so the zip field gets its own class for its Bind entry.
     */
    public class ZipCodeField extends TextInput {

    }

    @FieldMarker
    public ZipCodeField zipCodeEdit;
    @FieldMarker
    public Label2 zipErrorLabel;
    @FieldMarker
    public NameTextField address1Edit;
    @FieldMarker
    public NameTextField address2Edit;
    @FieldMarker
    public TextInput urlEdit;

    /**
     * Set in setupControls from the class tree store's ADDRESS_ROOT entry.
     */
    protected ClassTree addressNode;

    public EditorForm() {
      super(true);

      addChild(phoneField = new PhoneRecordPanel.Editor());
      addChild(faxField = new PhoneRecordPanel.Editor());
      addChild(mailField = new MailEditPanel.AddressEditPanel());

      panelItem = new ControllerItem(
          this, 
          new PairedGroup(
              new Item2[]{
                  new LabelItem(null, "郵便番号："),
                  new WeightedColumnGroup(
                      new Item2[] {
                          new Bind("zipCodeEdit", ZipCodeField.class),
                          new BorderAttachments.Horizontal(
                              new UDButton(null, "検索", "zipCodeToAddress"),
                              new NamedLabel(
                                  "zipErrorLabel", 
                                  ""),
                              null
                              ),
                      }, 
                      new int[] {30, 70}
                      ),
                  new LabelItem(null, "住所１："),
                  new Bind("address1Edit", NameTextField.class),
                  new LabelItem(null, "住所２："),
                  new Bind("address2Edit", NameTextField.class),
                  new LabelItem(null, "固定電話："),
                  phoneField.getPanelItem(),
                  new LabelItem(null, "FAX番号："),
                  faxField.getPanelItem(),
                  new LabelItem(null, "メール："),
                  mailField.getPanelItem(),
                  new LabelItem(null, "ＵＲＬ："),
                  new Bind("urlEdit", TextInput.class)
              }
          )
      );
    }

    @Override
    protected void setupControls() {
      // The base setup runs first, before the store lookup and the label color.
      super.setupControls();
      
      ClassTree.ClassTreeStore classTreeStore = 
          database.getStore(ClassTree.class);       
      addressNode = classTreeStore.find(ClassTree.ADDRESS_ROOT);
      zipErrorLabel.setForeground(ColorDefs.ERROR);
    }

    @Override
    protected void refreshView() {

      if (log.isTraceEnabled()) 
        log.trace("Editor.setupControls");
      zipCodeEdit.setText(record == null ? "" : record.loc_zip_code);
      address1Edit.setText(record == null ? "" : record.loc_address1);
      address2Edit.setText(record == null ? "" : record.loc_address2);
      urlEdit.setText(record == null ? "" : record.loc_url);

      super.refreshView();
    }

    /**
     * Applies the inherited enabled flag to every input, the three child panels included.
     */
    @Override
    protected void applyEnabledState() {    
      zipCodeEdit.setEnabled(enabled);
      address1Edit.setEnabled(enabled);
      address2Edit.setEnabled(enabled);
      urlEdit.setEnabled(enabled);
      phoneField.setEnabled(enabled);
      faxField.setEnabled(enabled);
      mailField.setEnabled(enabled);
    }


    @MethodAnnotation 
    public void zipCodeToAddress(SelectionEvent ev) {
      // The previous error is cleared so that a successful lookup leaves no stale message.
      zipErrorLabel.setText("");

      String[] address = null;
      try {
        address = ZipAddressLookup.resolveAddress(getShell(), database, zipCodeEdit.getText());
      } catch(ZipAddressLookup.LookupException ex) {
        zipErrorLabel.setText(ex.getMessage());
      }
      if (address == null) {
        address1Edit.setText("");
        address2Edit.setText("");
      } else {
        address1Edit.setText(address[0]);
        address2Edit.setText(address[1]);
      }
    }

    @Override
    public RecordResult buildResult() {
      if (log.isTraceEnabled()) 
        log.trace("Editor.write");
      // The child results are built before the location is filled, because their ids are copied
      // into loc_phone_id, loc_fax_id and loc_mail_id.
      RecordResult phoneResult = phoneField.buildResult();
      RecordResult faxResult = faxField.buildResult();
      RecordResult mailResult = mailField.buildResult();

      // record must be non-null here, because its fields are assigned directly.
      record.loc_zip_code = zipCodeEdit.getText();
      record.loc_address1 = address1Edit.getText();
      record.loc_address2 = address2Edit.getText();
      record.loc_phone_id = phoneResult.id; 
      record.loc_fax_id = faxResult.id;
      record.loc_mail_id = mailResult.id;
      record.loc_url = urlEdit.getText();
      record.write(this);

      // 各リソースはクローズしなければならない
      phoneResult.close();
      faxResult.close();
      mailResult.close();

      // The result carries the location's own record id after the write.
      return new ExistingRecordResult(record.getRecordId());
    }
  }

  private static final Log log = LogFactory.getLog(LocationFormBase.class);

  protected PhoneRecordPanel phoneField;

  protected PhoneRecordPanel faxField;

  protected MailEditPanel mailField;

  /**
   * The editor flag is passed straight to RecordPanel together with the Location record class.
   */
  protected LocationFormBase(boolean editor) {
    super(Location.class, editor);
  }

  @Override
  protected void refreshView() {
    // With a record, the children load their own records by id. Without one, they are cleared
    // directly.
    if (record != null) {     
      phoneField.setRecordId(record.loc_phone_id);
      faxField.setRecordId(record.loc_fax_id);
      mailField.setRecordId(record.loc_mail_id);
    } else {      // nullの場合はここで初期化すればよい
      phoneField.setRecord(null);
      faxField.setRecord(null);
      mailField.setRecord(null);
    }
  }
}
