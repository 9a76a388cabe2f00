/*
 * Serializable holder for per-device settings, grouping a receipt printer and a customer display
 * object, both declared without fields.
 */
package com.cm55.gs.db.device;

import com.cm55.util.Bean;

import java.io.Serializable;

/**
 * 装置設定情報。
 */
@Bean
public class DevicePref implements Serializable {
	private static final long serialVersionUID = 1L;

	public ReceiptPrinter receiptPrinter;

	public CustomerDisplay customerDisplay;

	public static class ReceiptPrinter {
	}

	public static class CustomerDisplay {

	}
}
