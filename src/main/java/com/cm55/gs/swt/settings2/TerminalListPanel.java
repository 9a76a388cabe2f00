/*
 * Grid of all terminals showing name, assigned depot, a registration mark, an online mark and the
 * last connection time. reset reloads everything: it rolls back the session, records the current
 * terminal id, fetches the online id set from the server and queries terminals left-joined to
 * depots. It then reselects the previously selected terminal by id. Column renderers index the
 * shared terminals array by row, grid selections are fired as Selection events, and
 * selectedTerminal loads the full Terminal record through the session.
 */
package com.cm55.gs.swt.settings2;

import com.cm55.gs.config.AppConfig;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.TextItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.ui.GridControl.TextColumn;
import com.cm55.util.ETimestamp;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.Set;

import org.eclipse.swt.widgets.Control;

public class TerminalListPanel extends BasePanel {

  private static final Logger log = LogFactory2.getLogger(TerminalListPanel.class);

	@FieldMarker
	public GridControl2 grid;

	/** 本システムが接続している端末がある場合、その端末ID。接続しているクライアントが自端末なのかのチェックに使う */
	private Long selfTerminalId;

	/** オンラインとなっている端末ID */
	private Set<Long> onlineTerminalIds;

	/** 端末一覧 */
	private Terminal.TerminalInfo[] terminals;

	/** 現在選択されている項目を通知する */
	public class Selection {
    /**
     * Holds the terminal of the selected row; gridSelection only builds one for a row of 0 or
     * more, so from there it is never null.
     */
    public final Terminal.TerminalInfo terminal;
	  private Selection(Terminal.TerminalInfo slot) {
    	this.terminal = slot;
    }
	}

	public TerminalListPanel() {
	  	if (log.isTraceEnabled()) log.trace("TerminalListPanel()");
		panelItem = new ControllerItem(this, new TextItem(
				null,
				"端末リスト",
				new Bind("grid", GridControl2.class)));
	}

	@Override
	protected void setupPanel() {
	  assert (grid != null);
		grid.setColumns(new Column[] {

				new Column("名称", null) {
					protected String getCellText(int row) {
						String s = terminals[row].terminalName;
						// equals tolerates a null selfTerminalId, which simply never matches.
						if (terminals[row].terminalId.equals(selfTerminalId)) {
							s += " *** 自端末 ***";
						}
						return s;
					}
				}, new Column("出入対象", null) {
					protected String getCellText(int row) {
					  if (terminals[row].depotName != null) {
					    return terminals[row].depotName;
					  }
            return "";
					}
				}, new TextColumn("登録済", "＊＊＊＊") {
				  protected String getCellText(int row) {
				      // Any nonzero identKey counts as registered.
				      if (terminals[row].identKey != 0) {
				        return "○";
				      }
				      return "";
				  }
				},new TextColumn("オンライン", "オンライン＊") {
                  protected String getCellText(int row) {
                      if (onlineTerminalIds.contains(terminals[row].terminalId)) {
                          return "○";
                      }
                      return "";
                  }
               }, new Column("最終接続日時", "1111/11/11 11:11:11 ") {
            protected String getCellText(int row) {
              ETimestamp s = terminals[row].lastCon;
              if (s == null) return "----";
              return s.toString();
            }
          }
		});

		grid.setMultiSelect(true);
		grid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
		// The first reset loads the data that the column renderers index into.
		reset();
	}

  private final void placeholder() {}

	protected void reset() {

		// 現在選択されている端末IDを取得する
	  Long currentId = null;
	  int currentRow = grid.getSelectedRow();
	  // The old selection is read before terminals is replaced; on the first call terminals is
	  // null, so no id is kept.
	  if (currentRow >= 0 && terminals != null) {
	    currentId = terminals[currentRow].terminalId;
	  };

		// DBの最新状態を読むためにロールバックする
	  session.rollback();

		// 自分の接続端末
		Terminal selfTerminal = Terminal.getCurrent();
		// selfTerminalId is only overwritten when a current terminal exists; otherwise the value
		// from an earlier reset stays.
		if (selfTerminal != null) {
		  selfTerminalId = selfTerminal.f_id;
		}
		// オンライン接続一覧を取得
		onlineTerminalIds = AppConfig.server.getIds();
		// 接続端末一覧取得
		terminals = session.select(Terminal.TerminalInfo.class,
		    "select :terminalId=T.f_id,:terminalName=T.trm_name, :depotName=D.dpt_name,:identKey=T.trm_ident_key,:lastCon=T.trm_last_con from gs_terminal T left outer join gs_depot D on D.f_id=T.trm_depot_id").toArray();

		// セットする
		grid.setRowCount(terminals.length);

		// 選択されたIDを探す。
		for (currentRow = 0; currentRow < terminals.length; currentRow++) {
		  // Finds the old id in the new rows. For example, if id 7 was on row 2 and now sits on
		  // row 3, row 3 is selected; if it is gone, the search ends at terminals.length and the
		  // row becomes -1.
		  if (terminals[currentRow].terminalId.equals(currentId)) break;
		}
		if (currentRow >= terminals.length) {
		  // 選択されていたIDを見つけられなかった場合
		  currentRow = -1;
		}

		// 選択する
		grid.setSelection(currentRow, 0);
	}

	@com.cm55.util.MethodAnnotation
	public final void gridSelection(GridEvents.GridSelectionEvent e) {
		// Negative rows produce no event.
		if (e.row < 0) return;
		fireEvent(new Selection(terminals[e.row]));
	}

  /** 現在選択されている端末を取得する */
  protected Terminal selectedTerminal() {
    int row = grid.getSelectedRow();
    if (row < 0) return null;
    // The grid holds only TerminalInfo rows, so the full Terminal is fetched by id from the
    // session.
    return (Terminal)session.findById(terminals[row].terminalId);
  }

	public static class TerminalSelector extends BasePanel.BaseDialog<TerminalListPanel, Long> {
	  public TerminalSelector(Control parent) {
	    super(parent, "端末選択", new TerminalListPanel());
	  }
	  @Override
	  public Long getOutput() {
	    int row = panel.grid.getSelectedRow();
	    // With no selected row, the user is asked to choose one and null is returned.
	    if (row < 0) {
	      SwtUtils.showNotice(getShell(), "端末を選択してください");
	      return null;
	    }
	    return panel.terminals[row].terminalId;
	  }

	}
}
