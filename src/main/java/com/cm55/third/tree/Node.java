package com.cm55.third.tree;

/**
 * 木の節。Elementの子のリストの要素
 */
public interface Node {
}
