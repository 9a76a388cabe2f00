/*
 * Stores a numbered, titled label design as text and splits that text into control and template
 * sections on first use. Lines starting with ! open a section, # lines are skipped, and non-blank
 * lines before any header form the template. The control section is loaded as properties and
 * handed to the processor chosen for the label kind, GENERAL or SBPL, which Guice supplies through
 * ProcessorHolder. setXml clears the parsed sections, processor, kind and cached layout so the
 * next access parses again.
 */
package com.cm55.gs.db.label;

import com.cm55.gs.ServiceLocator;
import com.cm55.gs.dev.sbpl.SbplLabelDesign;
import com.cm55.gs.swt.label.labeleditor.LabelDesignConfig;
import com.cm55.util.Bean;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.TextUtil;
import com.google.inject.ImplementedBy;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * ラベルのデザインを格納する。
 * 
 * ラベルの種別によりXMLを解釈して描画処理するコントロールを構築する。
 * 
 * ラベルデザインは、ヘッダとボディによって構成される。
 * ヘッダは想定されているラベルの種別と設定情報である。
 * ボディはテンプレートである。
 * 
 * シリアライズされるのは、番号、題名、XMLのみとする。
 */
@Bean
public class LabelDesign implements Serializable, Cloneable {
  
  private static final Logger LOG = LogFactory2.getLogger(LabelDesign.class);
  /** このクラスはシリアライズされます */
  private static final long serialVersionUID = 1L;
    
  /** デザイン番号、1スタート */
  int number = 0;
  
  /** 題名 */
  private String title = "(無題)";
  
  /** XMLラベル記述 */
  private String xml = "";
  
  public LabelDesign() {
  }
  
  public String toString() {
    return number+":"+title;
  }
  
  public int getNumber() { return number; }
  
  /** 題名を取得 */
  public String getTitle() { return title; }

  /** 題名を設定 */
  public void setTitle(String title) { this.title = title; }
  
  public String getXml() { return xml; }
  
  /**
   * XMLを設定し、解析済みの内容をリセットする。
   */
  public void setXml(String xml) { this.xml = xml; 
    reset();
  }
    
  public Object clone() {
    try {
      // Shallow copy, so the copy also shares any parsed sections, processor and layout already
      // cached.
      return (LabelDesign)super.clone();
    } catch (CloneNotSupportedException cnse) {
      throw new InternalError();
    }
  }

  private void reset() {
    sections = null;
    processor = null;
    kind = null;
    layoutCache = null;
  }
  
  public static interface LabelProcessor {
    Class<? extends com.cm55.third.elem.Element> getViewClass();
    LabelControl create(Map<String, String> propMap);
    boolean isPrintable();
    boolean isPreviewable();
    <T extends Realizer> T createPrinter();
    <T extends Realizer> T createPreview();
    <T extends LabelRenderer> T build(LabelControl control, Layout layout);
    /**
     * Each processor interface names its default Guice implementation: LabelDesignConfig is used
     * for GENERAL and SbplLabelDesign for SBPL.
     */
    @ImplementedBy(LabelDesignConfig.class)
    public static interface LabelProcessorSwt extends LabelProcessor {}
    @ImplementedBy(SbplLabelDesign.class)
    public static interface LabelProcessorDev extends LabelProcessor {}
  }
  
  /**
   * Guice singleton giving getProcessors one instance of each injected processor.
   */
  @Singleton
  static class ProcessorHolder {
    @Inject private LabelProcessor.LabelProcessorSwt printProcessor;
    @Inject private LabelProcessor.LabelProcessorDev previewProcessor;
  }
  
  /**
   * 処理系
   */
  public LabelControl getProcessor() {
    parseSections();
    return processor;
  }
  
  
  public String getTemplate() {
    parseSections();
    // Never null after parsing, since absent sections are stored as empty strings.
    return sections[Section.TEMPLATE.ordinal()];
  }
  
  public LabelKind getKind() {
    // Reads the field without parsing, so it is null until a method that calls parseSections has
    // run.
    return kind;
  }
  
  private transient String[] sections;
  private transient LabelControl processor;
  private transient LabelKind kind;
  
  private transient Layout layoutCache;
  
  public Layout getLayout() {
    // Built once from this design and kept until setXml resets it.
    if (layoutCache == null) {
      layoutCache = new Layout(this);
    }
    return layoutCache;
  }
    
  public LabelRenderer createOutput() {
    // getProcessors parses first, so the kind is known before the builder is chosen.
    return getProcessors().build(getProcessor(),  getLayout());
  }
  
  /**
   * XMLをセクションに分解し、処理系を構築する。
   */
  private void parseSections() {
    // The sections array doubles as the parsed flag, so later calls return at once.
    if (sections != null) return;
    sections = new String[Section.values().length];
    
    // Default kind; a control header naming a known kind replaces it while the lines are read.
    kind = LabelKind.GENERAL;
    
    Section currentSection = null;
    StringBuilder currentBuffer = null;
    for (String line: TextUtil.splitLines(xml, false)) {
      
      String trimmed = line.trim();
      // Checked on the trimmed line, so indented comment lines are skipped too.
      if  (trimmed.startsWith("#")) continue;
      
      if (trimmed.startsWith("!")) {
        Section section = parseSectionHeader(trimmed);
        if (section == null) throw new RuntimeException("Unknown Section Name:"+trimmed);
        // A section may appear once: repeating the open section or one already stored fails, which
        // includes an explicit !template after implicit template lines.
        if (section == currentSection || sections[section.ordinal()] != null) throw new RuntimeException("Duplicated Section:"+trimmed);
        
        if (currentSection != null) {
          sections[currentSection.ordinal()] = currentBuffer.toString();
        }
        currentSection = section;
        currentBuffer = new StringBuilder();
        
      } else if (trimmed.length() == 0) {
        
        // 空白行
        if (currentSection != null) {
          // Blank lines before the first section are dropped; inside a section they are kept as
          // written.
          currentBuffer.append(line+"\n");
        }
      } else {
        
        // セクション行以外
        // 最初はテンプレートとみなす。
        if (currentSection == null) {
          // Text before any header is treated as the template, so a design with no headers is all
          // template.
          currentSection = Section.TEMPLATE;
          currentBuffer = new StringBuilder();
        }
        currentBuffer.append(line+"\n");
      }
    }
    
    // Stores the last open section, which no following header has closed.
    if (currentSection != null) {
      sections[currentSection.ordinal()] = currentBuffer.toString();
    }
    
    for (int i = 0; i < sections.length; i++) {
      if (sections[i] == null) sections[i] = "";
    }
    
    Properties properties = new Properties();
    StringReader reader = new StringReader(sections[Section.CONTROL.ordinal()]);
    try {
      // Control lines are key=value properties, e.g. '!control sbpl' followed by 'width=10' gives
      // kind SBPL and the map {width=10}.
      properties.load(reader);
    } catch (IOException ioe) {
      throw new RuntimeException("Can't read property:"+ioe.getMessage());
    }
    reader.close();
    // Properties loaded from text hold only String keys and values, so the cast holds; create
    // receives a copy in a HashMap.
    @SuppressWarnings("unchecked")
    Map<String, String> propMap = (Map<String, String>)(Map<?, ?>)properties;
    // 処理系を構築します。
    processor = getProcessors().create(new HashMap<String,String>(propMap));
  }
    
  private static enum Section {
    CONTROL("control"),
    TEMPLATE("template"),
    ;
    
    private final String mark;
    
    Section(String mark) {
      this.mark = mark;
    }
    
    private static Section fromMark(String mark) {
      for (Section section: Section.values()) {
        if (section.mark.equals(mark)) return section;
      }
      return null;
    }
  }

  /**
   * セクションを分析する。!Xxx と記述する。
   * controlセクションには、ラベルの種別を指定できる。
   * @param line セクション行
   * @return セクション
   */
  private Section parseSectionHeader(String line) {
    assert line.startsWith("!");
    
    LabelKind kind_ = null;

    String name = line.trim();
    name = name.substring(1).trim();
    if (name.length() == 0) {
      throw new RuntimeException("No Section Name");
    }
        
    // Words after the ! are split on whitespace; only control allows a second word, the kind.
    String[] names = name.split("\\s+");
    
    Section section = Section.fromMark(names[0]);
    if (section == Section.CONTROL) {
      if (names.length > 1) {
        if (names.length != 2) {
          throw new RuntimeException("Unknown format "+line);
        }
        // An unrecognised kind gives null here, which leaves the current kind unchanged.
        kind_ = LabelKind.fromDesc(names[1]);
      }
    } else {
      if (names.length != 1) {
        throw new RuntimeException("Unknown format "+line);
      }
    }
    
    if (LOG.isTraceEnabled()) LOG.trace("analyzeSection "+section+", "+kind_);
    
    // Writes the instance field directly, so the header overrides the GENERAL default set in
    // parseSections.
    if (kind_ != null) kind = kind_;
    return section;
  };
  
  /**
   * Depends on kind, so the sections are parsed first.
   */
  public LabelProcessor getProcessors() {
    parseSections();
    // GENERAL selects the LabelProcessorSwt instance and SBPL the LabelProcessorDev instance; any
    // other kind throws.
    ProcessorHolder holder = ServiceLocator.get(ProcessorHolder.class);
    switch (getKind()) {
    case GENERAL:
      return holder.printProcessor;
    case SBPL:
      return holder.previewProcessor;
    default:
      throw new RuntimeException();
    }
  }

  public <R extends Realizer> R createPrinter() {
    return getProcessors().createPrinter();
  }
  
  public <R extends Realizer> R createPreview() {
    return getProcessors().createPreview();
  }
  
}
