/*
 * Combo of banks from the Bank store in listSorted order, labelled by bnk_name. A change by the
 * user posts BankChange with the selected bank, or null when none is selected. Only comboSelected
 * posts, so setBank changes the selection silently.
 */
package com.cm55.gs.swt.bank;

import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.swt.depot.DepotListBase;
import com.cm55.util.ArrayConverter;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.events.SelectionEvent;

/**
 * 金融機関選択コンボ。表示順序に並べ、先頭の「指定無し」はnullを表す。
 * 選択が変わると{@link BankChange}を送る。
 */
public class BankChooser extends DepotListBase<Bank> {

  public BankChooser() {
    super(true, null);
  }

  @Override
  protected void loadObjects() {
    Bank.BankFinder store = session.getStore(Bank.class);
    // items must match objects one to one and in the same order, since the combo selection maps
    // back to a bank by position.
    objects = store.listSorted();
    items = new ArrayConverter<Bank, String>(String.class) {
      @Override
      public String convert(Bank bank) {
        return bank.bnk_name;
      }
    }.convertToArray(objects);
  }

  /** 選択されている金融機関。選択されていなければnull */
  public Bank getBank() {
    return getSelected();
  }

  /** 金融機関を選択する。知らせない */
  public void setBank(Bank bank) {
    select(bank);
  }

  @Override
  @MethodAnnotation
  public void comboSelected(SelectionEvent e) {
    // The base handler runs first, so getSelected already returns the newly chosen bank when the
    // event is posted.
    super.comboSelected(e);
    post(new BankChange(getSelected()));
  }

  /** 選択された金融機関が変わった */
  public static class BankChange {
    public final Bank bank;

    public BankChange(Bank bank) {
      this.bank = bank;
    }
  }
}
