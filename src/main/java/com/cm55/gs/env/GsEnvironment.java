package com.cm55.gs.env;

import com.cm55.third.elem.Element;
import com.cm55.third.env.Environment;

/**
 * 一般（SWT印刷）ラベルのルート要素。
 * LabelDesignConfigがビュークラスとして指定し、Layoutがテンプレートのルート要素をこのクラスで作成する。
 * 位置と大きさはミリ単位で記述する。
 */
public class GsEnvironment extends Element implements Environment {
}
