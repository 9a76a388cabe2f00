/*
 * Reads every goods row that has a positive JAN code and a maker, derives a maker from the code
 * through MakerBarcodes, and trace-logs each row whose stored maker differs from the derived one;
 * nothing is written back.
 */
package com.cm55.gs.bl.maker;

import com.cm55.gs.db.maker.MakerBarcodes;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ObjectUtil;
import com.cm55.util.ProgressTracker;

public class JanMakerVerifier {

  private static final Logger log = LogFactory2.getLogger(JanMakerVerifier.class);

  private Session session;
  private MakerBarcodes janMaker;

  public JanMakerVerifier(Session session) {
    this.session = session;
    janMaker = MakerBarcodes.getInstance(session);
  }

  public void verifyJanMakers(ProgressTracker progRoot) {
    if (progRoot == null) progRoot = new ProgressTracker();
    
    QueryResult qr = session.query("select gds_jan_code,gds_maker_id from gs_goods where gds_jan_code > 0 and gds_maker_id is not null");
    try {
      while (qr.next()) {
        // The decimal text of the code loses its first character before lookup, so 4901234567894
        // is looked up as 901234567894.
        String janCode = qr.getLong(0) + "";
        janCode = janCode.substring(1);

        Long makerId = qr.getLong(1);
        Long calcMaker = janMaker.findMakerId(janCode);
               
        if (!ObjectUtil.equals(makerId, calcMaker)) {
          if (log.isTraceEnabled()) log.trace(" " + janCode + ", " + makerId + ", " + calcMaker);
        }
      }
    } finally {
      qr.close();
    }
    progRoot.done();
  }
}
