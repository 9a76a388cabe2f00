/*
 * Base for reports that load a compiled JasperReport for a JRXML name, collect parameters in a
 * map, and fill one JasperPrint from a data source. The template is resolved through
 * CompiledTemplate.loadReport using the session's database. Subclasses fill in parameters and may
 * replace dataSource before createPrint.
 */
package com.cm55.gs.swt.report;

import com.cm55.gs.orm.Session;
import com.cm55.util.TypeMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

/**
 * 帳票出力の基底型。
 * JRXMLからJasperReportを取得し、そこに各種の
 * Parameterをセットしてゆくことを基本とする。
 *
 */
@TypeMarker
public abstract class ReportBase {

  private static final Logger log = LogFactory2.getLogger(ReportBase.class);

  /** 主たるセッション */
  protected final Session session;

  /** JasperReport */
  protected JasperReport template;

  /**
   * JasperReportに与えられるパラメータ
   */
  protected final Map<String, Object> parameters;

  /**
   * JasperReportにおける詳細
   */
  protected JRDataSource dataSource;

  /**
   * コンストラクタ
   */
  protected ReportBase(String jrxmlName, Session session) throws Exception {
    // dataSource starts as an array holding one null bean, so a report filled without a
    // replacement gets a single detail record.
    this.session = session;

    String jrxmlPath;
    // A name containing a slash is used as a resource path as given; otherwise it is resolved in
    // the runtime subclass's package, so "Foo.jrxml" in com.cm55.gs.swt.report becomes
    // "/com/cm55/gs/swt/report/Foo.jrxml".
    if (jrxmlName.indexOf('/') >= 0) {
      jrxmlPath = jrxmlName;
    } else {
      jrxmlPath = "/"+getClass().getPackage().getName().replace('.', '/')+"/"+jrxmlName;
    }

    template = CompiledTemplate.loadReport(session.getDatabase(), jrxmlPath);

    parameters = new HashMap<String, Object>();

    // とりあえず詳細は何もなし
    dataSource = new JRBeanArrayDataSource(new Object[1]);
  }

  public JasperReport getTemplate() {
    return template;
  }

  public Map<String, Object> getParameters() {
    return parameters;
  }

  public JRDataSource getDataSource() {
    return dataSource;
  }

  public JasperPrint createPrint() throws Exception {
    if (log.isTraceEnabled()) log.trace("createPrint "+template +","+parameters +","+dataSource);
    assert(template != null);
    JasperPrint print = JasperFillManager.fillReport(template, parameters, dataSource);
    // The template is dropped after filling, so each instance produces one print and getTemplate
    // returns null afterwards.
    template = null;
    return print;
  }
}
