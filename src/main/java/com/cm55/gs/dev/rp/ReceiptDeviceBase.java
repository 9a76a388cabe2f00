/*
 * Base for receipt devices; it adds nothing to AbstractDevice.
 */
package com.cm55.gs.dev.rp;

import com.cm55.gs.dev.DeviceConfig;

public abstract class ReceiptDeviceBase<T extends DeviceConfig> extends AbstractDevice<T> {

}
