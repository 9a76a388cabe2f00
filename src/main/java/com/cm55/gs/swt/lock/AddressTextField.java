/*
 * Text input for mail-style addresses: it turns the IME flags off, lets subclasses silence modify
 * notifications through notifyModify, and replaces the parent's text verification without calling
 * it.
 */
package com.cm55.gs.swt.lock;

import com.cm55.ui.TextInput;

import org.eclipse.swt.events.VerifyEvent;

/**
 * メール系アドレス入力書式が入力されるもの
 */
public class AddressTextField extends TextInput
{

  /** 変更をmodifiedとして伝えるか */
  protected boolean notifyModify = true;

  public AddressTextField()
  {
    // Addresses are typed without the IME.
    fieldFlags = 0;
  }

  @Override
  protected void notifyModified()
  {
    if (notifyModify) super.notifyModified();
  }

  @Override
  protected void verifyText(VerifyEvent e)
  {
    if (e.text.length() == 0) {
      return;
    }
  }

}
