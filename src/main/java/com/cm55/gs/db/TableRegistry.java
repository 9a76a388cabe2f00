/*
 * Checks at startup that the application's table classes are listed consistently, gives the
 * numbered list to the ORM mapping, and registers the classification tree definitions.
 * initialize() walks ALL_TABLES and requires each entry to be non-null and listed once, with a
 * TableMapping sequence name of exactly three characters that no earlier table uses. It then
 * checks that TABLE_NUMBERS holds exactly the same classes, each once, with null slots ignored.
 * Any failed check prints a message and ends the JVM with status 1. Only when every check passes
 * does it call EntityMapping.initMappings and ClassTree.register, and the initialized flag lets it
 * run once.
 */
package com.cm55.gs.db;

import com.cm55.gs.bl.billing.ReceivableLocationTree;
import com.cm55.gs.bl.maker.tree.MakerGoodsTree;
import com.cm55.gs.bl.maker.tree.MakerSupplierTree;
import com.cm55.gs.bl.pricing.GroupGoodsHandler;
import com.cm55.gs.bl.supplier.tree.SupplierGoodsTree;
import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.br.BrGroup;
import com.cm55.gs.db.br.BrMail;
import com.cm55.gs.db.br.BrMailIndex;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.GroupMember;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.HouseholdTrack;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.db.br.SearchIndexHolder;
import com.cm55.gs.db.br.SystemError;
import com.cm55.gs.db.bug.BugCategory;
import com.cm55.gs.db.bug.BugDetail;
import com.cm55.gs.db.bug.BugTitle;
import com.cm55.gs.db.building.BuildingLedger;
import com.cm55.gs.db.cash.CashRecalc;
import com.cm55.gs.db.cash.CashRecalcItem;
import com.cm55.gs.db.cash.CashTransaction;
import com.cm55.gs.db.cash.CashTransactionDetail;
import com.cm55.gs.db.cash.CashTransactionItem;
import com.cm55.gs.db.counting.BuyingGoodsSum;
import com.cm55.gs.db.counting.Counting;
import com.cm55.gs.db.counting.CustomerRewardsSum;
import com.cm55.gs.db.counting.RecountMark;
import com.cm55.gs.db.counting.RegisterReportSum;
import com.cm55.gs.db.counting.SalesBargainSum;
import com.cm55.gs.db.counting.SalesStaffSum;
import com.cm55.gs.db.counting.SalesWeekdaySum;
import com.cm55.gs.db.counting.SalesGoodsSum;
import com.cm55.gs.db.counting.SalesHourSum;
import com.cm55.gs.db.counting.TerminalStaffSum;
import com.cm55.gs.db.counting.TerminalSum;
import com.cm55.gs.db.customer.ContactSet;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerAttr;
import com.cm55.gs.db.customer.CustomerContact;
import com.cm55.gs.db.customer.CustomerContactKind;
import com.cm55.gs.db.customer.CustomerDnBinder;
import com.cm55.gs.db.customer.CustomerGoodsState;
import com.cm55.gs.db.customer.CustomerKind;
import com.cm55.gs.db.customer.CustomerPayMethod;
import com.cm55.gs.db.customer.CustomerRank;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerReturnReason;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.db.customer.CustomerRewardsMove;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.CustomerTradeGroup;
import com.cm55.gs.db.customer.DebitNote;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.db.customer.RepairTrust;
import com.cm55.gs.db.customer.ReturnGoods;
import com.cm55.gs.db.customer.RewardsOpeKind;
import com.cm55.gs.db.customer.RewardsOperation;
import com.cm55.gs.db.delivery.Delivery;
import com.cm55.gs.db.delivery.DeliveryCustomer;
import com.cm55.gs.db.delivery.DeliveryGoods;
import com.cm55.gs.db.delivery.UndeliveryReason;
import com.cm55.gs.db.delivery.UndeliveryRecord;
import com.cm55.gs.db.document.Document;
import com.cm55.gs.db.document.DocumentLending;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsExtra;
import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.db.goods.GoodsImage;
import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceState;
import com.cm55.gs.db.goods.SetChild;
import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.db.goods.StapleKind;
import com.cm55.gs.db.inventory.DepotFill;
import com.cm55.gs.db.inventory.DepotInventory;
import com.cm55.gs.db.inventory.EarliestLimit;
import com.cm55.gs.db.inventory.FillUpMove;
import com.cm55.gs.db.inventory.FillUpMoveGoods;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.inventory.GoodsLocation;
import com.cm55.gs.db.inventory.InventoryLog;
import com.cm55.gs.db.inventory.InventoryMove;
import com.cm55.gs.db.inventory.InventoryUnderflow;
import com.cm55.gs.db.inventory.Loss;
import com.cm55.gs.db.inventory.LossGoods;
import com.cm55.gs.db.inventory.LossReason;
import com.cm55.gs.db.inventory.StockAlloc;
import com.cm55.gs.db.lend.LendHist;
import com.cm55.gs.db.lend.LendIndiv;
import com.cm55.gs.db.lend.LendReturn;
import com.cm55.gs.db.lend.Lending;
import com.cm55.gs.db.mail.MailLog;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.maker.MakerBarcodes;
import com.cm55.gs.db.maker.MakerSupplier;
import com.cm55.gs.db.pedometer.PedometerDaily;
import com.cm55.gs.db.pedometer.PedometerDevice;
import com.cm55.gs.db.pedometer.PedometerEvent;
import com.cm55.gs.db.pedometer.PedometerLog;
import com.cm55.gs.db.pedometer.PedometerMember;
import com.cm55.gs.db.pedometer.PedometerSetting;
import com.cm55.gs.db.refund.Refund;
import com.cm55.gs.db.room.Room;
import com.cm55.gs.db.room.RoomRental;
import com.cm55.gs.db.server.DailyWork;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.server.Server;
import com.cm55.gs.db.server.ServerWarning;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.stocktake.Stocktake;
import com.cm55.gs.db.stocktake.StocktakeAction;
import com.cm55.gs.db.stocktake.StocktakeData;
import com.cm55.gs.db.stocktake.StocktakeInput;
import com.cm55.gs.db.submission.Submission;
import com.cm55.gs.db.supplier.BuyingGoods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.BuyingStatus;
import com.cm55.gs.db.supplier.Deduction;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.OrderKind;
import com.cm55.gs.db.supplier.OrderPlan;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.ReturnReason;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierAux;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.supplier.SupplierPriceDiff;
import com.cm55.gs.db.supplier.returning.SupplierReturn;
import com.cm55.gs.db.supplier.returning.SupplierReturnGoods;
import com.cm55.gs.orm.EntityMapping;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * アプリケーションでのテーブル
 */
public class TableRegistry {
  /**
   * Used only by the abbreviation checks; every other failure in initialize writes directly to
   * standard error.
   */
  private final static Logger log = LogFactory2.getLogger(TableRegistry.class);
  
  /** すべてのテーブル。テーブルを追加したらここに入力すること。チェックされる */
  private final static Class[] ALL_TABLES = {
    Preference.class, TerminalPreference.class, 
    
    Group2.class, GroupMember.class, SystemError.class, 
    Household.class, Location.class, Person.class, HouseholdTrack.class,
    Phone.class, BrGroup.class, BrMail.class, BrMailIndex.class,

    ClassTree.class, SearchIndexHolder.class, Counter.class,
   
    Staff.class, 
    IdentityRecord.class,

    Server.class, ServerWarning.class,

    Customer.class, CustomerRank.class, CustomerContactKind.class, ContactSet.class, CustomerContact.class, 
    Terminal.class,
    
    Trace.class,
    
    Maker.class, MakerBarcodes.class,
    
    Supplier.class, SupplierAux.class, Goods.class, GoodsExtra.class, 
    OrderPolicy.class, PurchasePrice.class, MakerSupplier.class,
    
    Depot.class, DepotLocation.class, GoodsImage.class, StockAlloc.class,

    StapleKind.class, GoodsGroup.class, DepotInventory.class, InventoryMove.class,
    GoodsInventory.class, InventoryLog.class, InventoryUnderflow.class,

    DepotFill.class, FillUpMove.class, FillUpMoveGoods.class, SetParent.class, SetChild.class,
    
    PriceSlot.class, PriceState.class,
    
    GoodsLocation.class,
   
    Loss.class, LossGoods.class, LossReason.class, 
    
    ReturnReason.class, SupplierReturn.class, SupplierReturnGoods.class,
    
    CustomerAttr.class,
    
    CustomerRewardsMove.class, CustomerKind.class,
    CustomerTrade.class, CustomerTradeGoods.class, CustomerTradeGroup.class, CustomerReward.class, 
    CustomerReceiving.class, PayAllocation.class, 
    CustomerGoodsState.class, CustomerPayMethod.class, 
    
    Submission.class, 
    
    ReturnGoods.class, CustomerReturnReason.class, Refund.class, 
    
    RewardsOpeKind.class, RewardsOperation.class,

    SupplierOrder.class, SuppOrderGoods.class, OrderChain.class, OrderPlan.class, SupplierIncoming.class,
    BuyingGroup.class, BuyingGoods.class, BuyingStatus.class,
    OrderKind.class, OrderGroup.class, SupplierPriceDiff.class, Deduction.class,

    Delivery.class, DeliveryCustomer.class, DeliveryGoods.class, UndeliveryReason.class, UndeliveryRecord.class,
    
    CustomerDnBinder.class, DebitNote.class,
    
    CashTransaction.class, CashTransactionItem.class, CashTransactionDetail.class,
    RecoveryMethod.class,
    CashRecalc.class, CashRecalcItem.class, 
    
    // 建物台帳
    BuildingLedger.class,
    
    Document.class, DocumentLending.class,
    
    // 棚卸し
    Stocktake.class, StocktakeAction.class, StocktakeInput.class, StocktakeData.class,
    
    // バーゲン
    Bargain.class,
    
    PedometerMember.class, PedometerDevice.class, PedometerLog.class, PedometerDaily.class, PedometerEvent.class,
    PedometerSetting.class,
    
    BugCategory.class, BugTitle.class, BugDetail.class,
    
    RecountMark.class, TerminalSum.class, SalesGoodsSum.class, TerminalStaffSum.class, SalesHourSum.class,
    Counting.class, SalesWeekdaySum.class, SalesStaffSum.class, BuyingGoodsSum.class, CustomerRewardsSum.class,
    SalesBargainSum.class, RegisterReportSum.class,
    
    SqlRegistry.class,
    
    // 和室貸し出し
    Room.class, RoomRental.class,
    
    EarliestLimit.class,
    
    MailLog.class,
    
    DailyWork.class,
    
    // 資料貸し出し
    Lending.class,
    LendIndiv.class,
    LendHist.class,
    LendReturn.class,
    
    // 修理委託
    RepairTrust.class,

    // 登録されていなかったテーブル
    com.cm55.gs.db.bank.Bank.class,
    com.cm55.gs.db.counting.CustomerSalesSum.class,
    com.cm55.gs.db.supplier.debtnote.DebtNote.class,
    com.cm55.gs.db.supplier.debtnote.DebtGoods.class,
    com.cm55.gs.db.br.PhoneIndex.class,
    com.cm55.gs.db.pot.PotMaster.class,
    com.cm55.gs.db.pot.PotData.class,
    com.cm55.gs.db.customer.SalesCategory.class,
    com.cm55.gs.db.supplier.SupplierIncomingGroup.class,
    com.cm55.gs.db.price.TempPrice.class,
    com.cm55.gs.db.timeslot.TimeSlot.class,
    com.cm55.gs.db.usercol.UserColDef.class,
    com.cm55.gs.db.usercol.UserColString.class,
    com.cm55.gs.db.cash.ActivityKind.class,
    com.cm55.gs.db.cash.CashBalance.class,
    com.cm55.gs.db.pay.PayMethod.class,
    com.cm55.gs.db.pay.PayTo.class,
    com.cm55.gs.db.pay.PayTable.class,
    com.cm55.gs.db.pay.PaySlot.class,
    com.cm55.gs.db.pay.PaySchedule.class,
    com.cm55.gs.db.pay.PaymentCause.class,
   };

  /** テーブル番号とテーブルクラスのマッピング。配列の添字がテーブル番号になる */
  private final static Class[] TABLE_NUMBERS = {
    Preference.class,
    Group2.class,
    SystemError.class,
    Household.class,
    Location.class,
    Person.class,
    HouseholdTrack.class,
    Loss.class,
    Phone.class,
    BrGroup.class,
    BrMail.class,
    BrMailIndex.class,

    ClassTree.class,
    SearchIndexHolder.class,
    Counter.class,

    LossGoods.class,
    LossReason.class,
    SupplierReturn.class,
    SupplierReturnGoods.class,
    ReturnReason.class,
    InventoryLog.class,

    Staff.class,
    IdentityRecord.class,
    Server.class,
    Customer.class,

    Terminal.class,
    Trace.class,

    GoodsGroup.class,
    BugCategory.class,

    Maker.class,
    Supplier.class,
    Goods.class,
    BugTitle.class,
    PriceSlot.class,
    BugDetail.class,
    TerminalPreference.class,
    StocktakeInput.class,

    OrderPolicy.class,
    PurchasePrice.class,
    InventoryUnderflow.class,
    GoodsInventory.class,
    MakerSupplier.class,
    Depot.class,
    DepotLocation.class,
    GoodsImage.class,
    StockAlloc.class,
    InventoryMove.class,
    MakerBarcodes.class,
    PriceState.class,
    SetParent.class,
    SetChild.class,
    
    CustomerAttr.class,
    Lending.class,
    
    PedometerMember.class, PedometerDevice.class, PedometerLog.class, PedometerDaily.class, PedometerEvent.class,
    PedometerSetting.class,

    CustomerKind.class,
    CustomerRewardsMove.class,
    CustomerTrade.class,
    CustomerTradeGoods.class,
    CustomerTradeGroup.class,
    CustomerReward.class,
    SupplierPriceDiff.class,

    CustomerRank.class,

    CustomerReceiving.class,
    PayAllocation.class,
    CustomerGoodsState.class,
    CustomerPayMethod.class,
    
    Submission.class,
    
    ReturnGoods.class,
    CustomerReturnReason.class,
    Refund.class,
    
    SalesStaffSum.class,

    SupplierOrder.class,
    SuppOrderGoods.class,
    OrderChain.class,
    OrderPlan.class,
    SupplierIncoming.class,
    BuyingGroup.class,
    BuyingGoods.class,
    BuyingStatus.class,
    OrderKind.class,
    OrderGroup.class,

    BuyingGoodsSum.class, CustomerRewardsSum.class, 
    
    GroupMember.class,
    RewardsOperation.class,
    Delivery.class,
    DeliveryCustomer.class,
    DeliveryGoods.class,
    RewardsOpeKind.class,
    SalesBargainSum.class,
    
    // 店舗在庫
    DepotInventory.class,
    
    // 在庫移動
    FillUpMove.class,
    
    CustomerDnBinder.class, DebitNote.class,

    TerminalSum.class, SalesGoodsSum.class, TerminalStaffSum.class, SalesHourSum.class,
    SalesWeekdaySum.class,

    // キャッシュトランザクション
    CashTransaction.class,
    CashTransactionItem.class, CashTransactionDetail.class,
    SqlRegistry.class, RecoveryMethod.class, CashRecalc.class, CashRecalcItem.class, 

    // 定番
    StapleKind.class, FillUpMoveGoods.class, DepotFill.class, 
      GoodsLocation.class,
      
    RegisterReportSum.class, RecountMark.class,
    
    // 建物台帳
    BuildingLedger.class,
    
    Document.class, DocumentLending.class,
    
    UndeliveryReason.class, UndeliveryRecord.class,

    // 和室貸し出し
    Room.class, RoomRental.class,

    EarliestLimit.class,

    Counting.class,

    // サーバ警告
    ServerWarning.class,

    Deduction.class,

    // 商品
    GoodsExtra.class,

    // メールログ
    MailLog.class,

    DailyWork.class,
    
    // 個別リソース貸し出し
    LendIndiv.class,
    LendHist.class,
    LendReturn.class,

    // 棚卸し
    Stocktake.class,
    StocktakeAction.class,
    StocktakeData.class,
    
    CustomerContactKind.class,
    ContactSet.class,
    CustomerContact.class,

    SupplierAux.class,
    
    // 修理委託
    RepairTrust.class,
    
    // 未使用の番号
    null,
    null,
    // バーゲン
    Bargain.class,

    // 登録されていなかったテーブル
    com.cm55.gs.db.bank.Bank.class,
    com.cm55.gs.db.counting.CustomerSalesSum.class,
    com.cm55.gs.db.supplier.debtnote.DebtNote.class,
    com.cm55.gs.db.supplier.debtnote.DebtGoods.class,
    com.cm55.gs.db.br.PhoneIndex.class,
    com.cm55.gs.db.pot.PotMaster.class,
    com.cm55.gs.db.pot.PotData.class,
    com.cm55.gs.db.customer.SalesCategory.class,
    com.cm55.gs.db.supplier.SupplierIncomingGroup.class,
    com.cm55.gs.db.price.TempPrice.class,
    com.cm55.gs.db.timeslot.TimeSlot.class,
    com.cm55.gs.db.usercol.UserColDef.class,
    com.cm55.gs.db.usercol.UserColString.class,
    com.cm55.gs.db.cash.ActivityKind.class,
    com.cm55.gs.db.cash.CashBalance.class,
    com.cm55.gs.db.pay.PayMethod.class,
    com.cm55.gs.db.pay.PayTo.class,
    com.cm55.gs.db.pay.PayTable.class,
    com.cm55.gs.db.pay.PaySlot.class,
    com.cm55.gs.db.pay.PaySchedule.class,
    com.cm55.gs.db.pay.PaymentCause.class,
  };

  /**
   * 初期化する
   */
  public static void initialize() {
    // The assert is evaluated only when the JVM runs with assertions enabled; in that case a
    // second call throws AssertionError here, before any list is checked again.
    assert(!initialized);
    // This flag is the only state initialize keeps between calls; it is set before any check and
    // never cleared.
    initialized = true;

    // The first loop fills this set and uses it to catch duplicates, and the second loop removes
    // each numbered class from it, so whatever is left afterward is a table that has no table
    // number.
    Set<Class> allTableSet = new HashSet<Class>();

    // Maps each three-character sequence name to the first class that claimed it, so a later clash
    // can name both tables in its message.
    Map<String, Class> abbrMap = new HashMap<>();
    // Entries are checked in array order, and the first failure exits the process, so entries
    // after a bad one are never examined.
    for (Class table: ALL_TABLES) {
      // A null entry fails at once; unlike TABLE_NUMBERS, ALL_TABLES has no slots reserved for
      // unused numbers.
      if (table == null) {
        System.err.println("null class in ALL_TABLES");
        // System.exit ends the JVM instead of throwing, so a caller of initialize never gets
        // control back after a failed check.
        System.exit(1);
      }
      // Membership compares Class objects, so one class listed twice fails here whether it is
      // written by its imported simple name or fully qualified.
      if (allTableSet.contains(table)) {
        System.err.println("duplicated in ALL_TABLES: " + table);
        System.exit(1);
      }
      // A class is recorded only after it passes the null and duplicate checks, so the second loop
      // compares TABLE_NUMBERS against validated entries only.
      allTableSet.add(table);

      // テーブルマッピングを取得する
      TableMapping tableMapping = (TableMapping)table.getAnnotation(TableMapping.class);

      // 略記が３文字であることを確認する
      String abbr = tableMapping.sequenceName();
      // The sequence name must be exactly three characters; for example, a two- or four-character
      // name logs the table name with its abbreviation and exits.
      if (abbr.length() != 3) {
        log.debug(table.getName() + "'s abbr " + abbr);
        System.exit(1);
      }

      // 略記の重複を検査する
      if (abbr == null || abbrMap.containsKey(abbr)) {
        // The lookup in the message returns the table that registered the abbreviation first; if
        // two tables both declare "ABC", the later one in ALL_TABLES triggers this exit and the
        // message names the earlier one.
        log.debug(table.getName() + ": abbr \"" + abbr + "\" null or already used " + abbrMap.get(abbr));
        System.exit(1);
      }
      // The map is filled after the checks, so each table's abbreviation is compared only with
      // tables that appear before it in ALL_TABLES.
      abbrMap.put(abbr, table);

    }

    // テーブルNoリストと比較
    for (Class table: TABLE_NUMBERS) {
      // A null slot keeps its index as an unused table number, so the classes after it keep their
      // numbers; it is skipped rather than reported as a missing table.
      if (table == null) continue;
      // Two cases fail here: a class that is absent from ALL_TABLES, and a class listed twice in
      // TABLE_NUMBERS, because the first occurrence already removed it from the set below.
      if (!allTableSet.contains(table)) {
        System.err.println("not in ALL_TABLES:" + table);
        System.exit(1);
      }
      // Removing each matched class turns the set into the list of unnumbered leftovers that the
      // check after this loop reports.
      allTableSet.remove(table);
    }

    // Anything still in the set is in ALL_TABLES but has no table number; every such class is
    // printed before the exit, so one run reports all missing entries at once.
    if (allTableSet.size() > 0) {
      System.err.println("not int TABLE_NUMBERS ...");
      for (Class table: allTableSet) {
        System.err.println("  " + table);
      }
      System.exit(1);
    }
    // Reached only when both lists hold the same classes, each once. The array is passed with its
    // null slots so that each class's index is its table number; for example, Preference is number
    // 0 and Group2 is number 1.
    EntityMapping.initMappings(TABLE_NUMBERS);
    
    // 分類を登録する
    ClassTree.register(groupId, new ClassTree.TreeDef[] { basicCategory, seasonalCategory, fixedNumberCategory, null,
        makerCategory, supplierCategory, makerSupplierSupport, supplierMakerSupport, makerCategoryOne, regionCategory,
        groupCategory });
  }
  /**
   * This field is read only inside initialize, which cannot run until class initialization has
   * finished, so declaring it after the method does not affect its starting value.
   */
  private static boolean initialized = false;

  /**
   * Passed to ClassTree.register together with an eleven-slot array of tree definitions whose
   * fourth slot is null. The TreeDef constants below are static finals built during class
   * initialization, so each one named in that array is already set when initialize registers it.
   */
  public static final int groupId = 1000;
 
  /** 基本商品の分類 */
  public static final ClassTree.TreeDef 
    basicCategory = new ClassTree.TreeDef("基本商品分類", Goods.GoodsTargetHandler.class, Goods.class, false);
  
  /** 季節商品の分類 */
  public static final ClassTree.TreeDef
    seasonalCategory = new ClassTree.TreeDef("季節商品分類", Goods.GoodsTargetHandler.class, Goods.class, false);
  
  /** 定番商品の分類 */
  public static final ClassTree.TreeDef
    fixedNumberCategory = new ClassTree.TreeDef("定番商品分類", StapleKind.StapleTreeHandler.class, Goods.class, false);
 
  /** メーカー別商品分類 */
  public static final ClassTree.TreeDef 
    makerCategory = new ClassTree.TreeDef("メーカー別商品分類", MakerGoodsTree.class, Goods.class, false, true);
  
  /** 仕入先別商品分類 */
  public static final ClassTree.TreeDef 
    supplierCategory = new ClassTree.TreeDef("仕入先別商品分類", SupplierGoodsTree.class, Goods.class, false, true);

  /** グループ別商品分類 */
  public static final ClassTree.TreeDef 
    groupCategory = new ClassTree.TreeDef("グループ別商品分類", GroupGoodsHandler.class, Goods.class, false, true);

  /** メーカー/仕入先対応 */
  public static final ClassTree.TreeDef 
    makerSupplierSupport = new ClassTree.TreeDef("メーカー/仕入先対応", MakerSupplierTree.class, Supplier.class, true, true);

  /** 仕入先/メーカー対応 */
  public static final ClassTree.TreeDef 
    supplierMakerSupport = new ClassTree.TreeDef("仕入先/メーカー対応", com.cm55.gs.bl.supplier.tree.MakerGoodsTree.class, Maker.class, true, true);
  
  /** メーカー分類 */
  public static final ClassTree.TreeDef 
    makerCategoryOne = new ClassTree.TreeDef("メーカー分類", ClassTree.ClassTreeHandler.class, Maker.class, false);
  
  /** 地域顧客分類 */
  public static final ClassTree.TreeDef 
    regionCategory = new ClassTree.TreeDef("地域顧客分類", ReceivableLocationTree.class, Customer.class, false, true);

  /** 顧客分類画面の上段に参照だけで出すツリー（地域顧客分類） */
  public static final ClassTree.TreeDef buf = regionCategory;
  
    // デポの定義
    public static final Depot.DepotDef storeLocation = new Depot.DepotDef(1, "店舗");
    /**
     * Each depot definition pairs a number with a display name; the three definitions here use the
     * distinct numbers 1, 2 and 3.
     */
    public static final Depot.DepotDef warehouseLocation = new Depot.DepotDef(2, "倉庫");
    public static final Depot.DepotDef subWarehouseLocation = new Depot.DepotDef(3, "サブ倉庫");
}
