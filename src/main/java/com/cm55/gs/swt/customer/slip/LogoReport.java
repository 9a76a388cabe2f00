/*
 * Loads the company data and, when it holds logo bytes, decodes them into the image parameter for
 * the logo sub-report.
 */
package com.cm55.gs.swt.customer.slip;

import com.cm55.gs.db.misc.CompanyData;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.report.ReportBase;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.RuntimeMarker;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

/**
 * ロゴのレポート。
 */
@RuntimeMarker
public class LogoReport extends ReportBase {
	
	private static final Logger logger = LogFactory2.getLogger(LogoReport.class);
	
	public LogoReport(Session session) throws Exception {
		super("logo.jrxml", session);

		// 会社データを取得する
		CompanyData data = CompanyData.load(session);
		
		// ロゴ画像が設定されているなら
		if (data.logoImage != null) {
			// A decode failure is only logged, so the report is still built without the image.
			// ImageIO.read returns null for bytes in no readable format, and that null is then
			// stored under the key.
			try {
				// 画像データを読み込む
		        ByteArrayInputStream in = new ByteArrayInputStream(data.logoImage);
		        BufferedImage image = ImageIO.read(in);
		        parameters.put("logoImage", image);
		        in.close();
		        if (logger.isTraceEnabled()) logger.trace("Got logoImage ");
			} catch (Exception ex) {
				logger.error("Could not get logoImage", ex);
			}
		}
	}

}
