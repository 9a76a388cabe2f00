package com.cm55.gs.swt.widget.table;

/**
 * {@link DataTable}の別名。
 */
public class VirtualTable extends DataTable {
}
