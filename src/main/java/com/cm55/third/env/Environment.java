package com.cm55.third.env;

/**
 * ラベルなどの実行系が動く環境の型。実行系は環境をクラスで受け取る（LabelDesignConfig.environmentClass()）
 */
public interface Environment {
}
