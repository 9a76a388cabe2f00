/*
 * Shows a customer's reward points and the history of point operations, with an editable variant
 * that can add points, redeem points or undo an operation. refreshView rebuilds a RewardsModel and
 * a RewardLedger from the record each time. It sizes both grids from them and selects the last row
 * of each. The grid columns read those models by row index. Each edit action asks for input, picks
 * a staff member where needed, and changes the ledger and the model inside one transaction before
 * refreshing.
 */
package com.cm55.gs.swt.customer;

import com.cm55.ui.AlignedItem;
import com.cm55.ui.BorderAttachments.VerticalAttachments;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.LabelItem;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.UDButton;
import com.cm55.ui.WeightedRowGroup;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.RightAlignedColumn;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.gs.bl.billing.RewardLedger;
import com.cm55.gs.bl.billing.RewardsModel;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerReward.MonthPeriod;
import com.cm55.gs.db.customer.CustomerReward.RewardPeriod;
import com.cm55.gs.db.customer.RewardsOperation;
import com.cm55.gs.db.customer.RewardsOperation.RewardsOperationStore;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.help.HelpPage;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.SizedDialog.ValueConsumer;
import com.cm55.gs.swt.customer.rewards.PointsEditPanel.PointsEditDialog;
import com.cm55.gs.swt.customer.rewards.PointsEditPanel.PointsRecord;
import com.cm55.gs.swt.lock.RecordPanel;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class CustomerRewardsPanel extends RecordPanel<Customer> {
  private static final Logger log = LogFactory2.getLogger(CustomerRewardsPanel.class);

  @Override
  protected HelpPage getHelpPage() {
	  // The help page for this panel is given as a path relative to the help root.
	  return new HelpPage("window/common/CustomerRewards.html");
  }
  
  @FieldMarker
  public GridControl2 availGrid;

  @FieldMarker
  public GridControl2 opeHistGrid;


  @FieldMarker
  public Label eveLabel;

  @FieldMarker
  public Label totalLabel;
  
  /** ポイントリスト */
  protected RewardsModel rewards;
  
  /** ポイント操作 */
  protected RewardLedger operations;
  
  protected CustomerRewardsPanel(boolean edit) {
    super(Customer.class, edit);
  }

  @Override
  protected void initControls() {

	  // 年月・ポイント数（期限切れ、利用可能）
    availGrid.setMultiSelect(true);
    availGrid.setColumns(
      new Column("年月", "1111/11*") {
        @Override public String getCellText(int row) {
          // Cells look up rewards by row, so the row count set in refreshView must match
          // rewards.count().
          return rewards.getSlot(row).getPeriod().toString();
        }
      },
      new RightAlignedColumn("ポイント数", null) {
        @Override public String getCellText(int row) {
          return rewards.getSlot(row).getAmount().toString();
        }
      },
      new TextColumn("有効", "有効　") {
        @Override protected String getCellText(int row) {
          return rewards.getSlot(row).isValid()?"○":"×";
        }
      }
    );

    
    // 利用ポイント合計
    totalLabel.setAlignment(SWT.RIGHT);

    // 操作履歴
    opeHistGrid.setMultiSelect(true);
    opeHistGrid.setColumns(
        new Column("日時", "1111/11/11 11:11:11 ") {
          @Override
          public String getCellText(int row) {
            // Each history row takes its time, terminal and staff from the entry's trace.
            return operations.getEntry(row).getTrace().formatDate();
          }
        },
        new Column("端末", null) {
          @Override
          public String getCellText(int row) {
            return operations.getEntry(row).getTrace().getTerminal().trm_name;
          }
        },
        new Column("スタッフ", null) {
          @Override
          public String getCellText(int row) {
            return operations.getEntry(row).getTrace().getStaff().getName();
          }
        },
        new Column("操作区分", null) {
          @Override
          public String getCellText(int row) {
            return operations.getEntry(row).getOperation().getKind().crk_name;
          }
        },
        new RightAlignedColumn("増減", "123456789012345") {
          @Override
          protected String getCellText(int row) {
            // The signed amount of the operation is shown: additions are positive and removals
            // negative.
            return operations.getEntry(row).getOperation().cro_amount.toString();
          }
        }
      );
  }

  @Override
  protected void refreshView() {
    
	if (record == null) {
      // With no record, both grids are emptied and the models are left untouched.
      availGrid.setRowCount(0);
      opeHistGrid.setRowCount(0);
      return;
    }
	
    // ポイントモデルの生成
    rewards = new RewardsModel(record);

    // ポイント一覧の更新
    availGrid.setRowCount(rewards.count());

    // 最終行を選択する
    availGrid.setSelection(rewards.count()-1, 0);

    // 期限切れのちかいポイント
    RewardPeriod<?> eve = rewards.getCurrentPeriod();
    // With no current period the label is blank. Otherwise it shows the prefix, then a month
    // suffix for a MonthPeriod or a year suffix for any other period, then the period's text.
    if (eve == null) {
      eveLabel.setText("");
    } else {
      String s = "期限切れ直前";
      if (eve instanceof MonthPeriod) {
        s += "月";
      } else {
        s += "年";
      }
      eveLabel.setText(s + "：" +eve);
    }

    // Both totals come from the model just built, so they match the grid's rows.
    totalLabel.setText("期限切れ合計：" + rewards.getExpiredTotal().toString() + "　利用可能合計：" + rewards.getValidTotal().toString());
      
    // ストア取得
    RewardsOperationStore opsStore = session.getStore(RewardsOperation.class);

    // ポイント操作モデルの生成
    this.operations = new RewardLedger(record);
      
    // The row count is taken from the new ledger so that getEntry(row) stays in range.
    opeHistGrid.setRowCount(operations.size());

    // 最終行を選択する
    opeHistGrid.setSelection(operations.size()-1, 0);
      
  }
  
  /** ポイントを閲覧する */
  public static class CustomerRewardsViewPanel extends CustomerRewardsPanel {
    public CustomerRewardsViewPanel() {
      super(false);
      Item2 rewardSlotsItem = new TextItem(
        null, "ポイント数",
        new VerticalAttachments(
          null,
          new Bind("availGrid", GridControl2.class),
          new ItemGroup(
            new LabelItem("eveLabel", ""),
            new LabelItem("totalLabel", "")
          )
        )
      );
      Item2 operateItem = new TextItem(
        null, "操作履歴",
        new VerticalAttachments(
          null,
          new Bind("opeHistGrid", GridControl2.class),
          null
        )
      );
      // The two sections share the height equally, at weights 50 and 50.
      this.panelItem = new ControllerItem(this, new WeightedRowGroup(new Item2[] {rewardSlotsItem, operateItem}, new int[] {50,50}));
    }
    
    @Override
    protected void refreshView() {
      // This only delegates; the view variant adds nothing to the base refresh.
      super.refreshView();
    }
  }
  
  /** ポイントを編集する */
  public static class CustomerRewardsEditPanel extends CustomerRewardsPanel {
    
    public CustomerRewardsEditPanel() {
      super(true);
      Item2 rewardsItem = new TextItem(
        null, "ポイント数",
        new VerticalAttachments(
          null,
          new Bind("availGrid", GridControl2.class),
          new ItemGroup(
            new LabelItem("eveLabel", ""),
            new LabelItem("totalLabel", "")
          )
        )
      );
      
      // Each button names its handler method in this class.
      Item2 rewardsButtonItem = new ItemGroup(
        new UDButton(null, "ﾎﾟｲﾝﾄ追加", "addRewards"),
        new UDButton(null, "ﾎﾟｲﾝﾄ削除", "removeRewards"),
        new UDButton(null, "操作削除", "deleteRecord")
      );

      Item2 operateItem = new TextItem(
        null, "操作履歴",
        new VerticalAttachments(
          null,
          new Bind("opeHistGrid", GridControl2.class),
          new AlignedItem.RightAligned(
            rewardsButtonItem
          )
        )
      );
      this.panelItem = new ControllerItem(this, new WeightedRowGroup(new Item2[] {rewardsItem, operateItem}, new int[] {50,50}));
    }
  
    /** ポイント追加ボタン */
    @MethodAnnotation
    public void addRewards(SelectionEvent e) {
      // The true flag opens the dialog for adding points; a null result means it was cancelled.
      PointsRecord pr = new PointsEditDialog(getShell(), true).open(session, record);
      if (pr == null) return;
      
      // The chosen staff member is recorded with the operation in the ledger.
      Staff staff = StaffManager.chooseStaff(getShell(), session);
      // 以下の処理は一つのトランザクション
      Transaction savept = session.beginTransaction();
      try {

        // 操作モデルにポイント追加を記録する
        operations.addPoints(staff, pr.kind, pr.amount);

        // ポイントモデルにもポイント追加
        rewards.addRewards(pr.amount);
        
        savept.commit();
        // The grids are redrawn from the record so the new slot and ledger row appear.
        refreshView();
      } finally {
        // If addPoints or addRewards throws before commit, the rollback here undoes both changes
        // together.
        savept.rollback();
      }
    } 
  
    /** ポイント削除ボタン */
    @MethodAnnotation
    public void removeRewards(SelectionEvent e) {
      // The false flag opens the dialog for removing points.
      PointsRecord pr = new PointsEditDialog(getShell(), false).open(session, record);
      if (pr == null) return;
      
      // ポイントが不足していないかどうかをチェック
      if (!rewards.canRedeem(pr.amount)) {
        SwtUtils.showNotice(getShell(), "ロック中あるいは指定されたポイント数がありません。"); 
        return;
      } 

      Staff staff = StaffManager.chooseStaff(getShell(), session);
      
      // 以下の処理は一つのトランザクション
      Transaction savept = session.beginTransaction();
      try {
  
        // 操作モデルに負のポイント加算を記録する
        operations.addPoints(staff, pr.kind, pr.amount.negate());
  
        // ポイントモデルにも負のポイント加算
        rewards.redeem(pr.amount);
        
        savept.commit();
        refreshView();
        
      } finally {
        savept.rollback();
      }
    }
    
    /** 操作履歴の削除 */
    @MethodAnnotation
    public void deleteRecord(SelectionEvent event) {
      // A negative row means nothing is selected in the history grid.
      int row = opeHistGrid.getSelectedRow();
      if (row < 0) {
        SwtUtils.showNotice(getShell(), "削除する操作を選択してください");
        return;
      }
      
      // 削除しようとするポイント数
      GsMoney amount = operations.getEntry(row).getOperation().cro_amount;

      // 確認用のメッセージを作成
      String prompt = "このポイント操作を取り消しますか？";

      // もし期限付きのポイントの追加/削除だったら、その旨を注意メッセージに加える
      if (amount.isExpirable()) {
        prompt += "\n※この顧客がポイントを使用する可能性のある時間帯には行わないでください";
      }

      // 取り消しの確認
      boolean yes = SwtUtils.askRetry(getShell(), prompt);
      if (!yes) return;

      //　削除された操作がポイント追加だった場合
      if (amount.isPositive()) {
        
        // ポイント不足でないことを確認
        if (!rewards.canRedeem(amount)) {
          SwtUtils.showNotice(getShell(), "ロック中あるいは既に使用されているため取消しできません。");
          return; 
        }

        // 以下の処理は一つのトランザクション
        Transaction savept = session.beginTransaction();
        try {

          // 操作モデルから削除
          operations.removeEntry(row);
          
          // ポイントモデルからもポイントを減算
          rewards.redeem(amount);
          
          // コミット
          savept.commit();
        } 
        catch (DbException ex) {
          SwtUtils.showNotice(getShell(),"取消しできませんでした");
        } 
        finally {
          savept.rollback();
        }
      } 

      // 削除された操作がポイント削除だった場合
      else {

        // 以下の処理は一つのトランザクション
        Transaction savept = session.beginTransaction();
        try {
          // 操作モデルから削除
          operations.removeEntry(row);
          
          // ポイントモデルにはポイントを加算
          rewards.addRewards(amount.negate());
          
          // コミット
          savept.commit();
        } catch (DbException ex) {
          SwtUtils.showNotice(getShell(),"取消しできませんでした");
        } finally {
          savept.rollback();
        }
      }
      
      // The view is refreshed after either branch, including after a reported failure.
      refreshView();
        
    }
  

    
    /**
     * Each operation has already been written at its own savepoint (the dialog's OK commits them,
     * ｷｬﾝｾﾙ undoes them), so the result only identifies the existing record.
     */
    @Override
    public RecordResult buildResult() {
      // ここでは操作に変化はない
      return new ExistingRecordResult(record.f_id);
    }
  
  }
  
  /**
   * 顧客選択のためのタブとなっているパネル
   */
  public static class CustomerRewardsTab extends CustomerChooser implements ValueConsumer {
    public CustomerRewardsTab(Control parent) {
      super(parent, "ﾎﾟｲﾝﾄ情報", new CustomerRewardsViewPanel());
    }
  }

  /**
   * Dialog that edits a customer's points through the edit panel.
   */
  public static class CustomerRewardsWindow extends RecordEditDialog<CustomerRewardsPanel> {
  	public CustomerRewardsWindow(Control parent) {
  	  super(parent, "顧客ポイント編集", new CustomerRewardsEditPanel());
  	}
  }
}
