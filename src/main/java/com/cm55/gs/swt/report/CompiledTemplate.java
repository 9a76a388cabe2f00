/*
 * Turns a JRXML resource into a JasperReport through two cache levels. The first level is a static
 * map of soft references keyed by resource path. The second is a CompiledTemplate stored in the
 * Preference store under the same path, holding the source bytes next to the compiled bytes.
 * loadReport reads the current resource bytes and reuses the stored compiled form when the sources
 * match byte for byte. Otherwise it compiles, serializes and stores the result, and then fills the
 * in-memory map.
 */
package com.cm55.gs.swt.report;

import com.cm55.gs.db.Preference;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Database2;
import com.cm55.util.Bean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRSaver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Bean
public class CompiledTemplate implements Serializable {

  private static final Log log = LogFactory.getLog(CompiledTemplate.class);

  private static final long serialVersionUID = 1L;

  /** デバッグ用、常に再コンパイル */
  private static final boolean debugEnabled = false;

  /** コンパイルされていないJRXMLのbyte列 */
  public byte[] source = new byte[0];

  /** コンパイルされたもの */
  public byte[] compiled;


  /**
   * The values are soft references, so the garbage collector may clear a report under memory
   * pressure; the next call then reloads it from the stored bytes instead of recompiling.
   */
  private static final Map<String, SoftReference<JasperReport>> cache
    = new HashMap<String, SoftReference<JasperReport>>();

  public static JasperReport loadReport(
    Database2 database, String jrxmlPath) throws Exception {

    if (log.isTraceEnabled()) log.trace("get "+jrxmlPath);

    // 参照型キャッシュにあるか
    SoftReference<JasperReport> softRef = cache.get(jrxmlPath);

    if (softRef != null) {
      // A non-null reference whose referent was cleared is treated like a miss and falls through
      // to the stored copy.
      JasperReport jasperReport = softRef.get();
      if (jasperReport != null) {
        if (log.isTraceEnabled()) log.trace("found in softRef cache");
        return jasperReport;
      }
    }

    // jrxmlファイルの内容を読み込む
    URL url = CompiledTemplate.class.getResource(jrxmlPath);
    // The resource is read on every miss of the in-memory map, because its bytes are the only way
    // to tell whether the stored compiled form is stale.
    byte[] source = readBytes(url);
    if (log.isTraceEnabled()) log.trace("URL:"+url+", bytes:"+source.length);

    Session session = database.getSession();
    try {

      // リソースストアにあるか
      Preference.PreferenceStore prefStore = session.getStore(Preference.class);

      CompiledTemplate compiledTemplate = null;
      // With the flag on, the stored template is never read, so every miss of the in-memory map
      // leads to a recompile.
      if (!debugEnabled) {
        compiledTemplate = (CompiledTemplate)prefStore.getData(jrxmlPath);
      }

      // なければ新規作成
      if (compiledTemplate == null) {
        if (log.isTraceEnabled()) log.trace("not in preference path:"+jrxmlPath);
        compiledTemplate = new CompiledTemplate();
      }

      if (log.isTraceEnabled()) {
        log.trace("this:"+source.length+", that:"+compiledTemplate.source.length);
      }

      // CompiledReportのjrxmlファイルの内容が一致すれば、即コンパイルする必要はなく、そのまま
      if (Arrays.equals(source, compiledTemplate.source)) {
        if (log.isTraceEnabled()) log.trace("same source as CompiledReport");
        JasperReport jasperReport = (JasperReport)JRLoader.loadObject(new ByteArrayInputStream(compiledTemplate.compiled));
        cache.put(jrxmlPath, new SoftReference<JasperReport>(jasperReport));
        return jasperReport;
      }

      if (log.isTraceEnabled()) log.trace("recompile ... ");

      // コンパイルする
      ByteArrayInputStream in = new ByteArrayInputStream(source);
      JasperReport jasperReport;
      try {
        jasperReport = JasperCompileManager.compileReport(in);
      } finally {
        in.close();
      }

      // バイト列に変換
      ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
      try {
        JRSaver.saveObject(jasperReport, bytesOut);
      } finally {
        bytesOut.close();
      }

      // Source and compiled bytes are replaced together, so the next comparison checks the new
      // source against the form that was compiled from it.
      compiledTemplate.source = source;
      compiledTemplate.compiled = bytesOut.toByteArray();

      // リソースストアを更新
      try {
        if (log.isTraceEnabled()) log.trace("storing to pref "+jrxmlPath+","+compiledTemplate);
        // If storing or committing throws, the exception is ignored; the report is still cached
        // and returned, and the next run with an empty map compiles again.
        prefStore.setData(jrxmlPath, compiledTemplate);
        session.commit();
      } catch (Exception ex) {}

      // キャッシュにも登録
      cache.put(jrxmlPath, new SoftReference<JasperReport>(jasperReport));
      return jasperReport;
    } finally {
      // The session is closed on every path, including the early return after a source match and
      // any compile failure.
      session.close();
    }
  }

  private static byte[] readBytes(URL url) throws Exception {
    InputStream in = url.openStream();
    try {
      ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      for (;;) {
        int r = in.read(buf);
        // A read of zero or fewer bytes ends the loop; -1 marks end of stream.
        if (r <= 0) break;
        bytesOut.write(buf, 0, r);
      }
      return bytesOut.toByteArray();
    } finally {
      in.close();
    }
  }


}
