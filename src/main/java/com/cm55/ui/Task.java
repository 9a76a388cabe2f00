package com.cm55.ui;

/**
 * ProgressDialogのワーカースレッドで実行されるタスク。
 * This is {@link ProgressDialog.Task} under the name the screens import.
 */
public interface Task<T> extends ProgressDialog.Task<T> {
}
