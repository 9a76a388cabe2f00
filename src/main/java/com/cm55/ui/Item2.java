package com.cm55.ui;

/**
 * 全アイテムの基底クラス。
 */
public class Item2 {
  
}
