package com.cm55.gs.task;

/**
 * 長時間処理。データベースが専用スレッド（{@link BackgroundTask}）で実行するタスク。
 */
public interface LongRunning<T> extends Task<T> {
}
