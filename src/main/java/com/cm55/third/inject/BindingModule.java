package com.cm55.third.inject;

import com.google.inject.AbstractModule;

/**
 * {@link GuiceLocator}に渡すモジュールの基底クラス<br>
 */
public abstract class BindingModule extends AbstractModule {}
