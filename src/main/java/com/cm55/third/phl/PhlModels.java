package com.cm55.third.phl;

/**
 * PHLの機種一覧。{@link Phl.Model}を別の名前で呼ぶ呼び出し元のためのもので、PhlModels.ModelはPhl.Modelそのもの。
 */
public class PhlModels extends Phl {
}
