package com.cm55.util.japanese;

/**
 * 日本語の文字種を扱うクラスの印
 */
public interface CharCategory {
}
