/*
 * Builds spreadsheet tables of customer data for export. In the plain mode each customer id
 * becomes one row, filled from the configured variable columns. With useJointName set, buildSlots
 * first groups the ids: customers that have a person are merged into one slot per household, and
 * every other customer gets its own slot. Each slot then yields one row for a representative
 * customer, followed by extra cells naming the other household members, optionally with their
 * shared family name removed. The constructor creates the column set, and getTables gives it the
 * session before either builder reads rows.
 */
package com.cm55.gs.db.export;

import com.cm55.gs.excel.ExcelColumn;
import com.cm55.gs.excel.ExcelRow;
import com.cm55.gs.excel.ExcelTable;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.gui.varcol.CustomerVarColumn;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.orm.Session;
import com.cm55.util.Bean;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.ProgressTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Bean
public abstract class CustomerExporter<D> extends Exporter<D> {
	private static final Logger log = LogFactory2.getLogger(CustomerExporter.class);
	private static final long serialVersionUID = 1L;
	
	/**
	 * Default column set given to every VarColArray built by Columns. It holds one column class,
	 * the customer name.
	 */
	private static final Class<VarColumn<?, ?>> columnClasses[] = new Class[] {
		CustomerVarColumn.Name.class,
	};
	
	@Bean
	public static class Columns extends Exporter.Columns {
		private static final long serialVersionUID = 1L;

		/**
		 * Each call returns a new array seeded with columnClasses.
		 */
		@Override public VarColArray newVarColArray() {
			return new VarColArray(columnClasses);
		}
		
		/**
		 * Points columnGroups at the customer groups, so the selectable columns come from
		 * CustomerVarColumn.
		 */
		@Override protected void initVarColumns() {
			columnGroups = CustomerVarColumn.columnGroups;
		}

		Columns() {
		}
		
	}

	/** 連名を別の列にするかどうか */
	public boolean useJointName;
	
	/** 姓・名の形態で名前が出力される場合に姓を出力しないかどうか */
	public boolean omitFamilyName;

	/**
	 * Every exporter gets its own customer column set, which getTables later reads through
	 * columns.getVarColArray().
	 */
	protected CustomerExporter() {
		columns = new Columns();
	}	

	/**
	 * スロット配置を構築する。
	 * 世帯に属する顧客は、世帯ごとに一つのHouseholdスロットにまとめられる。
	 * 世帯に属さない顧客には、顧客一人につき一つのSingleスロットが追加される。
	 */
	protected CustomerSlot[] buildSlots(ProgressTracker aProg, Session aS, Long[] aCustomerIds) {
	  
	  // A null tracker is replaced by a local one, so the progress calls below need no null
	  // checks.
	  if (aProg == null) aProg = new ProgressTracker();
	  
	  List<CustomerSlot> list = new ArrayList<>();
	  
	  // 世帯IDをキー、世帯スロットを値とする
	  Map<Long, HouseholdSlot> belongingMap = new HashMap<>();
	  
	  // One progress step per input id, counted before that id is processed.
	  ProgressTracker prog = aProg.createChild(null, aCustomerIds.length);
	  for (Long customerId: aCustomerIds) {
	    prog.inc();

	    Customer customer = aS.loadRecord(customerId);
	    
	    // Customerに対応するPerson。存在すれば世帯に属する。
	    Person ifPerson = customer.getPerson();
	    
	    // Slot order follows first appearance. With A and C in household 7 and B in none, the ids
	    // A, B, C give [household 7 holding A and C, single B].
	    if (ifPerson != null) {
				// 世帯に属する。世帯スロットがすでに作成されていればそれを使用、でなければ新規に作成。
	    	HouseholdSlot slot = belongingMap.get(ifPerson.psn_household_id);
				if (slot == null) {
	    		// スロット作成後、belongingMapに登録して繰り返し取得できるようにし、
	    		// リストにも追加することで、各世帯は一回だけ処理されるようにする
	    		slot = new HouseholdSlot(ifPerson.psn_household_id);
	    		belongingMap.put(ifPerson.psn_household_id, slot);
	    		list.add(slot);
	    	}
				// 世帯スロットに現在のperson(customer)を追加
	    	slot.addPerson(ifPerson.f_id);
	      
	    } else {
				// customerがgroupに属する。つまり世帯ではない。Singleの場合
	      Group2 group = customer.getGroup();	
	    	// 世帯に属さない個人ないし個人群を表すスロットを作成し、リストに追加
	      list.add(new SingleCustomerSlot(customer.f_id, group.f_id));
	    }
	  }

	  // Marks the tracker passed in as done, not only the per-id child.
	  aProg.done();
	  
	  // スロット(世帯とSingle)を返す
	  return list.toArray(new CustomerSlot[0]);
	}

	/**
	 * 各行の抽象SuperClass
	 * 世帯とそれ以外がある。
	 */
	protected static abstract class CustomerSlot {
		
		/** このスロットを代表するCustomerIdを返す。 */
		protected abstract Long getCustomerId(Session aS);
		
		/**
		 * A single slot counts one person. HouseholdSlot overrides this with its distinct person
		 * count, which decides how many joint-name columns the table needs.
		 */
		protected int countIndividuals() {
			return 1;
		}
	}
	
	/**
	 * 個人ないし個人群を表す。
	 */
	protected static class SingleCustomerSlot extends CustomerSlot {
		/**
		 * Both ids are taken from the loaded customer when buildSlots creates the slot.
		 */
		protected Long	customerId;	
		protected Long	groupId;
		
		private SingleCustomerSlot(Long aCustomerId, Long aGroupId) {
			customerId = aCustomerId;
			groupId = aGroupId;
		}

		@Override protected Long getCustomerId(Session aS) {
			return customerId;
		}

	}	
	
	/**
	 * 世帯を表す。
	 */
	protected static class HouseholdSlot extends CustomerSlot {
		
		protected Long								householdId;
		/**
		 * These are person ids, not customer ids, and they are unordered; the household's own
		 * member order is applied only in loadPersonIds.
		 */
		protected Set<Long>			personIds = new HashSet<>();
		
		/** loadPersonIdsで取得した配列のキャッシュ */
		protected Long[] cachedPersonIds;
		
		private HouseholdSlot(Long aHouseholdId) {
			householdId = aHouseholdId;
		}

		private void addPerson(Long aPersonId) {
			// 同じIDによる追加があった場合には2個ではなく1個しかカウントしない
			personIds.add(aPersonId); 
			// キャッシュを無効にする
			cachedPersonIds = null;
		}
		
		/**
		 * The representative is the first added member in household order, not the first id given.
		 * buildSlots adds a person right after creating each slot, so index 0 exists.
		 */
		@Override protected Long getCustomerId(Session aS) {
			// 先頭のfamilyを取得する
			Person person = aS.loadRecord(loadPersonIds(aS)[0]);
			// familyに対応するCustomerIdを返す
			return person.getCustomer().f_id;
		}
		
		/**
		 * Distinct persons only, so three additions with one repeated id give 2.
		 */
		@Override protected int countIndividuals() {
			return personIds.size();
		}
		
		/**
		 * このスロットに追加されたPersonIDを、世帯内の順序で並べた配列を取得する
		 */
		protected Long[] loadPersonIds(Session aS) {
			// 既にキャッシュがあればそれを返す
			if (cachedPersonIds != null) return cachedPersonIds;

			// 世帯のPersonのうち、このスロットに追加されたもの
			List<Long> list = new ArrayList<>();
			// The household's member list sets the order, and any added id missing from that list
			// is dropped.
			Household household = aS.loadRecord(householdId);
			for (Long personId: household.getMemberIds()) {
				if (!personIds.contains(personId)) continue;
				list.add(personId);
			}
			// The array stays cached until addPerson clears it, so repeated calls from
			// getCustomerId and getPersonNames skip the household load.
			return cachedPersonIds = list.toArray(new Long[0]);
		}
		
		/**
		 * The character classes add the full-width space beside \s, because \s alone does not
		 * match it.
		 */
		private static final String LEADING_SPACE = "[\\s|　]*";
		private static final String SPACE_SEPARATOR = "[\\s|　]+";
		/**
		 * A name part is any run of characters with no ASCII whitespace or full-width space.
		 */
		private static final String BODY = "([^\\s　]+)";
		
		/**
		 * Matches exactly two name parts separated by spacing, with padding allowed at either end;
		 * group 1 is the family name and group 2 the given name. A one-part or three-part name
		 * does not match.
		 */
		private static final Pattern NAME_PATTERN = Pattern.compile(
			"^"+LEADING_SPACE+BODY+SPACE_SEPARATOR+BODY+LEADING_SPACE+"$"
		);
		
		/**
		 * Returns one name per slot member in household order, or an empty array for a one-member
		 * slot, which then adds no joint-name cells. With aOmitFamilyName, given names replace
		 * full names only when every name parses and all family names agree. For example, "X A"
		 * and "X B" become "A" and "B", but adding "Y C" leaves all three whole.
		 */
		protected String[] getPersonNames(Session aS, boolean aOmitFamilyName) {
			
			// Called only to fill cachedPersonIds, which the rest of the method reads.
			loadPersonIds(aS);

			if (cachedPersonIds.length == 1) return new String[0];
			assert(cachedPersonIds.length > 1);
			String[] names = new String[cachedPersonIds.length];
			
			for (int i = 0; i < cachedPersonIds.length; i++) {
				names[i] = ((Person)aS.loadRecord(cachedPersonIds[i])).psn_name;
			}
			
			if (!aOmitFamilyName) return names;
			
			String firstNamesM[] = new String[names.length];
			String familyNamesM[] = new String[names.length];

			// allSame turns false at the first unparsable name or differing family name. A
			// half-filled familyNamesM is never compared, because the second loop runs only when
			// every name parsed.
			boolean allSame = true;
			for (int i = 0; i < names.length; i++) {
				Matcher m = NAME_PATTERN.matcher(names[i]);
				if (!m.matches()) {
					allSame = false;
					break;
				}
				familyNamesM[i] = m.group(1);
				firstNamesM[i] = m.group(2);
			}
			if (allSame) {
				for (int j = 1; j < names.length; j++) {
					if (!familyNamesM[j].equals(familyNamesM[0])) {
						allSame = false;
						break;
					}
				}
			}

			if (allSame) {
				for (int j = 0; j < names.length;  j++) {
					names[j] = firstNamesM[j];
				}
			}
			return names;
		}
	}

	/**
	 * 得意先ごとの表を構築する。
	 */
	@Bean
	public static class General extends CustomerExporter<Long[]> {
		private static final long serialVersionUID = 1L;

		/**
		 * Returns a one-table array in either mode. useJointName chooses the slot-based builder;
		 * otherwise the table has one row per id.
		 */
		@Override public ExcelTable[] getTables(ProgressTracker aProg, Session aS, Long[] aCustomerIds) {
		  if (log.isTraceEnabled()) log.trace("getTables "+aCustomerIds.length);
			
			if (aProg == null) aProg = new ProgressTracker();

	    // 表示項目セットを取得し、セッションをセットしておく。
	    VarColArray cols = columns.getVarColArray();
	    // Must come before either builder, since both read row data through cols.
	    cols.setSession(aS);
	    
	    ExcelTable table = null;
	    
	    if (useJointName) {
		    table = buildJointTable(aProg, aS, cols, aCustomerIds);
	    } else {
		    table = buildTable(aProg, aS, cols, aCustomerIds);
	    }
	    
			aProg.done();
	    
	    return new ExcelTable[] {
	    	table
	    };
		}

		/** 連名別組表を構築する */
		private ExcelTable buildJointTable(
		  ProgressTracker aProg, Session aS, VarColArray aCols, Long[] aCustomerIds
		) {
		  
		  // Two progress units: one for building slots and one for building rows.
		  ProgressTracker progArray = aProg.createChild(null, 2);
		  
			// エクセル表を作成
			ExcelTable table = new ExcelTable();
			
			// 顧客スロットを作成
			CustomerSlot[] slots = buildSlots(progArray.createChild("顧客スロット作成", 1), aS, aCustomerIds);
			
			// スロット内の最大人数を求める。連名の列はその人数より1少ない
			int maxNames = 1;
			// Starts at 1, so an empty id list, or slots that are all single, adds no joint-name
			// columns. A largest household of 3 adds two.
			for (CustomerSlot slot: slots) {
				maxNames = Math.max(maxNames,  slot.countIndividuals());
			}
		
		  List<ExcelColumn> exerCols = new ArrayList<>();
			for (VarColumn<?, ?> col: aCols) {
				exerCols.add(new ExcelColumn(col.getTitle(), -col.getWidth(), col.getAlignment().ordinal()));
			}
			// Joint-name columns follow all variable columns, matching the order in which cells
			// are appended to each row.
			for (int i = 0; i < maxNames - 1; i++) {
				exerCols.add(new ExcelColumn("連名"+(i + 1), -100, 0));
			}			
			table.setColumns(exerCols.toArray(new ExcelColumn[0]));

			// Steps count slots, not ids, so a household of several customers advances the tracker
			// once.
			ProgressTracker counter = progArray.createChild("エクスポート行作成", slots.length);
			for (CustomerSlot slot: slots) {
				counter.inc();
				
				// 行を追加
				ExcelRow excelRow = table.addRow();

				// 各表示項目の単一コラムにより表セルの表示を行う
				for (Object value: aCols.getRowData(slot.getCustomerId(aS))) {
				  // Values come from the slot's representative customer, so a household row shows
				  // that member's column data.
				  excelRow.getCells().add(value);
				}
				
				// 連名があれば追加
				if (slot instanceof HouseholdSlot) {
				  // Single slots append nothing here, so their rows are shorter than household
				  // rows that carry extra names.
				  HouseholdSlot household = (HouseholdSlot)slot;
					String[] names = household.getPersonNames(aS, omitFamilyName);
					// 最初は代表者の名前なので除外し2つ目以降
					for (int i = 1; i < names.length; i++) {
					  excelRow.getCells().add(names[i]);
					}
				}
			}
			aProg.done();
			
			return table;
		}
		
		/** 通常表を構築する */
		private ExcelTable buildTable(
		  ProgressTracker aProg, Session aS, VarColArray aCols, Long[] aCustomerIds
		) {
			
			// エクセル表を作成
			ExcelTable table = new ExcelTable();
			
			// 各表示項目の単一コラムをタイトル、幅、アラインメントと共に追加
			List<ExcelColumn> exerCols = new ArrayList<>();
			for (VarColumn<?, ?> col: aCols) {
				exerCols.add(new ExcelColumn(col.getTitle(), -col.getWidth(), col.getAlignment().ordinal()));
			}	
			table.setColumns(exerCols.toArray(new ExcelColumn[0]));

			// No slots are built here: every id, duplicates included, becomes its own row.
			ProgressTracker counter = aProg.createChild(null, aCustomerIds.length);
			for (Long customerId: aCustomerIds) {
				counter.inc();
				
				// 行を追加
				ExcelRow excelRow = table.addRow();

				// 各表示項目の単一コラムにより表セルの表示を行う
				for (Object value: aCols.getRowData(customerId)) {
				  excelRow .getCells().add(value);
				}
			}
	    
	    return table;
		}
		
	}
	
}
