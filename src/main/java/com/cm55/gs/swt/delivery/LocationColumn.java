/*
 * Customer grid column showing the location path of each row's customer, with path segments joined
 * by "＞".
 */
package com.cm55.gs.swt.delivery;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.db.customer.CustomerInfoTable;

final class LocationColumn extends CustomerInfoTable.CustomerInfoColumnBase {
  private final ClassTree locationBasicTree;

  LocationColumn(CustomerInfoTable target, String name, ClassTree locationBasicTree) {
    target.super(name);
    this.locationBasicTree = locationBasicTree;
  }

  @Override
  public String getText(int row) {
    CustomerInfo customerInfo = getInfo(row);
    if (customerInfo == null) return "";
    ClassTree.Node[] nodes = locationBasicTree.findNodes(customerInfo.locationId);
    // The cell shows a path only when the location id matches exactly one tree node; no match or
    // several matches both give "".
    if (nodes.length != 1) return "";
    return nodes[0].getPath("＞");
  }
}
