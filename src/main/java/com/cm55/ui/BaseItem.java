package com.cm55.ui;

/** レイアウト系アイテムの基底クラス */
public abstract class BaseItem extends Item2 {
}
