/*
 * Builds a small filter group that switches between showing everything and showing one chosen
 * supplier. The "all" action clears the chosen supplier. The supplier button opens a PopupSelector
 * anchored to its right, and a pick stores the supplier, shows its name and unchecks the all
 * button. Both paths end in onSupplierSelected, an empty hook for subclasses, where null means
 * all. initSelector must be called before the supplier button is used, because selectSupplier uses
 * supplierSelector.
 */
package com.cm55.gs.swt.supplier;

import com.cm55.ui.TextItem;
import com.cm55.ui.Item2;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.popup.PopupSelector;

import com.cm55.ui.Binder;
import com.cm55.ui.CommandAction;
import com.cm55.ui.ControlBuilder2;
import com.cm55.ui.LabelItem;
import com.cm55.ui.PairedGroup;
import com.cm55.ui.UDButton;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SupplierFilterPanel extends ControlBuilder2
{
  protected String groupTitle;

  protected String allTitle;

  protected String supplierTitle;

  protected PopupSelector supplierSelector;

  /**
   * Null means no supplier filter, which is the all state.
   */
  protected Supplier selectedSupplier = null;

  @FieldMarker public Button allButton;

  @FieldMarker public Button supplierButton;

  @FieldMarker public Label supplierLabel;

  public SupplierFilterPanel()
  {
    // Default titles for the group, the all option and the per-supplier option.
    this("表示対象商品", "全商品", "仕入先ごと");
  }

  public SupplierFilterPanel(String groupTitle, String allTitle, String supplierTitle)
  {
    this.groupTitle = groupTitle;
    this.allTitle = allTitle;
    this.supplierTitle = supplierTitle;
  }

  @Override
  public Control createControl(Binder conv, Composite parent, Object controller)
  {
    // The binder uses this object as the controller, so allButton, supplierButton and
    // supplierLabel are assigned when this call returns, before allButton is used below.
    Control control = conv.createControl(parent, (Object)this,
        new TextItem(null, groupTitle,
            new PairedGroup(new Item2[] { new CommandAction("allButton", allTitle, "showAll"),
                new PairedGroup(new Item2[] { new UDButton("supplierButton", supplierTitle, "selectSupplier"),
                    new LabelItem("supplierLabel", "") }) })));
    // The panel starts in the all state, with no supplier selected.
    allButton.setSelection(true);
    return control;
  }

  public void initSelector(Shell shell, Session conn)
  {
    supplierSelector = new PopupSelector(shell, conn);
  }

  @MethodAnnotation
  public void showAll(SelectionEvent e)
  {
    supplierLabel.setText("");
    selectedSupplier = null;
    onSupplierSelected(null);
  }

  @MethodAnnotation
  public void selectSupplier(SelectionEvent e)
  {
    // The callback runs only when a supplier is picked; dismissing the popup leaves the current
    // filter unchanged.
    supplierSelector.show(supplierButton, SWT.RIGHT, new PopupSelector.IndexCallback<Supplier>()
    {
      public void onSelect(Supplier supplier)
      {
        selectedSupplier = supplier;
        supplierLabel.setText(supplier.getName());
        allButton.setSelection(false);
        onSupplierSelected(supplier);
      }
    });
  }

  /**
   * Empty by default. Subclasses override it to react, and it receives null when all is chosen.
   */
  protected void onSupplierSelected(Supplier s)
  {
  }

  public Supplier getSelectedSupplier()
  {
    return selectedSupplier;
  }

}
