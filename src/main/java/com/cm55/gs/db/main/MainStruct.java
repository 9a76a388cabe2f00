/*
 * Base for menu XML nodes. It reads the tag name from the class's XmlElement annotation and by
 * default rejects every child operation with UnsupportedOperationException, so leaf nodes need no
 * overrides while container nodes override them. indent gives two spaces per nesting level for
 * output.
 */
package com.cm55.gs.db.main;

import com.cm55.third.xml.XmlElement;
import com.cm55.third.xml.XmlNode;
import com.cm55.util.Bean;
import com.cm55.util.TextUtil;
import com.cm55.util.bean.BeanAttributes;

import java.io.Serializable;

/**
 * 要素。
 */
@Bean
public abstract class MainStruct implements XmlNode, Serializable {
  
  private static final long serialVersionUID = 1L;

  public String getTagName() {
    // A subclass without an XmlElement annotation gets null here and throws NullPointerException.
    XmlElement elemType = getClass().getAnnotation(XmlElement.class);
    return elemType.tagName();
  }
  
  public void addChild(XmlNode _element) {
    throw new UnsupportedOperationException();
  }

  public int childCount() {
    throw new UnsupportedOperationException();
  }

  public XmlNode getChild(int index) {
    throw new UnsupportedOperationException();
  }
  
  public Iterable<XmlNode> children() {
    throw new UnsupportedOperationException();
  }

  protected static String indent(int level) {
    // e.g. level 3 gives six spaces.
    return TextUtil.repeatChar(' ', level * 2);
  }

  public String toString(String indent) {
    @SuppressWarnings("unchecked")
    Class<? extends XmlNode> clazz = (Class<? extends XmlNode>)getClass();
    XmlElement elemType = clazz.getAnnotation(XmlElement.class);
    BeanAttributes.buildAttributeMap(clazz);
    StringBuilder b = new StringBuilder();
    
    // The result holds only the simple class name and tag name, e.g. "FuncGroup,
    // tagName:funcGroup".
    return clazz.getSimpleName() + ", tagName:" + elemType.tagName();
  }
}
