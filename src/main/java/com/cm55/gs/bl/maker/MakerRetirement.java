/*
 * Finds makers whose groups share a name and merges each such set into one maker. The constructor
 * groups all makers by group name, keeps only names held by two or more makers and sorts those
 * sets by reading. retire then keeps the first maker of each set and moves barcodes, goods and
 * supplier links from every other maker onto it before deleting that maker and its group. retire
 * removes the kept maker from each set's list, so a second call would treat the next maker as the
 * kept one.
 */
package com.cm55.gs.bl.maker;

import com.cm55.gs.bl.group.GroupDeleter;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Group2.GroupStore;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.Maker.MakerStore;
import com.cm55.gs.db.maker.MakerBarcodes;
import com.cm55.gs.db.maker.MakerSupplier;
import com.cm55.gs.db.maker.MakerSupplier.MakerSupplierStore;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MakerRetirement {

	private static final Logger log = LogFactory2.getLogger(MakerRetirement.class);

	protected Session session;

	protected MakerGroup[] slots;

	public MakerRetirement(ProgressTracker progRoot, Session session) {
		if (log.isTraceEnabled()) log.trace("MakerRetirement");
		if (progRoot == null) progRoot = new ProgressTracker();
		// Four child stages: loading makers, building the name map, filtering, and sorting.
		ProgressTracker progArray = progRoot.createChild(null, 4);

		this.session = session;

		MakerStore makerStore = session.getStore(Maker.class);
		GroupStore groupStore = session.getStore(Group2.class);

		ProgressTracker counter = progArray.createChild("全メーカー取得", 1);
		Maker[] makers = makerStore.findAll(counter);
		counter.done();

		Map<String, MakerGroup> dupMap = new HashMap<>();

		ProgressTracker counter1 = progArray.createChild("重複リスト作成", makers.length);
		for (Maker maker: makers) {
			counter1.inc();
			Group2 group = (Group2) groupStore.findById(maker.mkr_group_id);
			String name = group.grp_name.trim();
			// The map key is the group name as stored, while the slot keeps the trimmed name for
			// display.
			MakerGroup slot = dupMap.get(group.grp_name);
			if (slot == null) {
				slot = new MakerGroup(name, group.grp_yomi);
				dupMap.put(group.grp_name, slot);
			}
			slot.addMaker(maker);
		}
		counter1.done();

		ArrayList<MakerGroup> slotList = new ArrayList<>();
		ProgressTracker counter2 = progArray.createChild("リスト整理", dupMap.values().size());
		for (MakerGroup slot: dupMap.values()) {
			counter2.inc();
			// A name held by only one maker has nothing to merge, so it is left out of the slots.
			if (slot.getMakerCount() == 1) continue;
			slotList.add(slot);
		}
		counter2.done();
		
		ProgressTracker counter3 = progArray.createChild("配列化", 1);
		slots = slotList.toArray(new MakerGroup[0]);
		Arrays.sort(slots, new Comparator<MakerGroup>() {
			public int compare(MakerGroup a, MakerGroup b) {
				return a.yomi.compareTo(b.yomi);
			}			
		});
		counter3.done();
		
		if (log.isTraceEnabled()) {
			for (MakerGroup slot: slots) {
				log.trace(slot + "");
			}
		}
		progRoot.done();
	}

	public MakerGroup[] getSlots() {
		return slots;
	}
	
	public String getSummary() {
		StringBuilder buf = new StringBuilder();
		int columns = 0;
		for (MakerGroup slot: slots) {
			buf.append(slot.name + "：" + slot.getMakerCount() + "　　");
			// Starts a new line after every third entry, so seven slots give lines of three, three
			// and one.
			if (++columns == 3) {
				buf.append("\n");
				columns = 0;
			}
		}
		return buf.toString();
	}

	public void retire() {
		if (log.isTraceEnabled()) log.trace("retirement");
		for (MakerGroup slot: slots) {
			// The first maker added for a name, in findAll order, survives; removing it leaves the
			// list holding only the makers to dismiss.
			Maker binded = slot.makers.remove(0);
			for (Maker dismiss: slot.makers) {
				bindMakerTo(dismiss, binded);
			}
		}

		if (log.isTraceEnabled()) {
			MakerBarcodes operator = MakerBarcodes.getInstance(session);
			operator.dump(System.out);
		}

		return;
	}

	protected void bindMakerTo(Maker dismiss, Maker binded) {
		if (log.isTraceEnabled()) log.trace("bindMakerTo bind " + dismiss + " to " + binded);

		// MakerJAN修正
		MakerBarcodes operator = MakerBarcodes.getInstance(session);
		// Barcode entries of the dismissed maker are reassigned to the kept one and saved
		// immediately.
		operator.replaceMaker(dismiss.f_id, binded.f_id);
		operator.write(null);

		// 商品の置換
		Set<Long> goodsIds = session.queryIds("select f_id from gs_goods where gds_maker_id=" + dismiss.f_id);
		for (Long goodsId: goodsIds) {
			Goods goods = (Goods) session.getRecord(goodsId);
			goods.gds_maker_id = binded.f_id;
			goods.write(null);
		}

		// 仕入先・メーカーリンク
		Set<Long> supplierIds = new HashSet<>();
		// Collects the suppliers already linked to the kept maker so that duplicate links can be
		// detected below.
		QueryResult qr = session.query("select mks_supplier_id from gs_maker_supplier where mks_maker_id=" + binded.f_id);
		try {
			while (qr.next()) {
				supplierIds.add((Long) qr.getObject(0));
			}
		} finally {
			qr.close();
		}
		MakerSupplierStore msStore = session.getStore(MakerSupplier.class);
		MakerSupplier[] msRecs = msStore.findWhere(null, "mks_maker_id=" + dismiss.f_id);
		for (MakerSupplier msRec: msRecs) {
			// A supplier linked to both makers keeps only its existing link to the kept maker;
			// otherwise the link is moved across.
			if (supplierIds.contains(msRec.mks_supplier_id)) {
				msRec.delete(null);
			} else {
				msRec.mks_maker_id = binded.f_id;
				msRec.write(null);
			}
		}

		// The maker is deleted before its group, and the group is looked up by the id still held
		// on the deleted record.
		dismiss.delete(null);
		GroupStore groupStore = session.getStore(Group2.class);
		Group2 group = (Group2) groupStore.findById(dismiss.mkr_group_id);
		GroupDeleter.deleteGroup(session, group);
	}

	public static class MakerGroup {		
		private String name;
		private String yomi;
		private ArrayList<Maker> makers;
		private MakerGroup(String name, String yomi) {
			this.name = name;
			this.yomi = yomi;
			makers = new ArrayList<>();
		}
		private void addMaker(Maker maker) {
			makers.add(maker);
		}
		public int getMakerCount() {
			return makers.size();
		}
		public String toString() {
			StringBuilder buf = new StringBuilder();
			buf.append(name + " ... ");
			for (Maker maker: makers) {
				buf.append(maker.f_id +  " ");
			}
			return buf.toString();
		}
	}
}
