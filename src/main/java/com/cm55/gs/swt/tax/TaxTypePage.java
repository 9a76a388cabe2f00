/*
 * Shows one radio button per TaxType description and reports the chosen type. The radio index and
 * the TaxType ordinal are used interchangeably, so the descriptions must follow TaxType.values()
 * order. Each selection sends a SelectedTaxType through notifyChanged.
 */
package com.cm55.gs.swt.tax;

import com.cm55.gs.db.tax.TaxType;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.RadioItem;
import com.cm55.ui.RowPanel;
import com.cm55.util.FieldMarker;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;

public class TaxTypePage extends BasePanel {

  @FieldMarker
  public RowPanel radioButtons;

  public TaxTypePage() {
    panelItem = new ControllerItem<TaxTypePage>(this,
      new RadioItem("radioButtons", TaxType.getDescriptions(), "changed")
    );
  }

  @Override
  protected void onInit() {}

  private final void reset() {}

  @MethodAnnotation
  public void changed(SelectionEvent e) {
    notifyChanged(new SelectedTaxType());
  }

  public TaxType getSelectedType() {
    int index = radioButtons.getSelectionIndex();
    // With nothing selected the index is negative, so null is returned instead of indexing
    // values().
    if (index < 0) return null;
    return TaxType.values()[index];
  }

  public void setSelectedType(TaxType type) {
    radioButtons.select(type.ordinal());
  }

  /**
   * 選択が変更された際に通知されるイベント
   */
  public class SelectedTaxType {
    public TaxType taxType;

    SelectedTaxType() {
      // The type is read from the buttons when the event is built inside changed, so it reflects
      // the selection just made.
      taxType = TaxType.values()[radioButtons.getSelectionIndex()];
    }
  }
}
