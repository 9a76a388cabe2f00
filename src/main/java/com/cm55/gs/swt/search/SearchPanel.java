/*
 * Abstract record search panel that stacks a SearchText box and a status label above a result
 * grid, with subclasses supplying columns, the Searcher, the last phrase and a search hook.
 * SearchText events start or clear the Searcher. Its ResultEvents resize the grid, select the
 * first row and update the status label. Grid selections fire ResultSelectionEvent and, unless
 * noSelection is set, notify the record store. The nested windows react to these events:
 * SearchDialog enables OK on a non-null selection and closes on FinishedEvent, which grid
 * InputEvents produce, while SearchPanelPane activates its modeless window on each selection.
 */
package com.cm55.gs.swt.search;

import com.cm55.gs.bl.search.Searcher;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.ui.Bind;
import com.cm55.ui.BorderAttachments;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.GridControl2;
import com.cm55.ui.GridEvents;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemList;
import com.cm55.ui.LabelItem;
import com.cm55.ui.GridControl.Column;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * レコード検索パネル
 *
 */
public abstract class SearchPanel<T extends Record> extends BasePanel {

  /**
   * 検索結果の確定イベント
   *
   */
  public class FinishedEvent {

  }

  /**
   * Modal wrapper that remembers the latest selection and returns it when finished.
   */
  public static class SearchDialog<T extends Record> extends BaseDialog<SearchPanel<T>, T> {
    /**
     * Last record reported by ResultSelectionEvent; null when no row holds a record, which also
     * keeps OK disabled.
     */
    private T selected;

    public SearchDialog(Control parent, String title, SearchPanel<T> panel) {
      super(parent, title, panel);
      okButton.setEnabled(false);
      // Listeners are bound by method name, so these strings must match the annotated methods
      // below.
      panel.addListener(SearchPanel.ResultSelectionEvent.class, this, "selection");
      panel.addListener(SearchPanel.FinishedEvent.class, this, "finished");
    }

    @MethodAnnotation
    public void selection(SearchPanel<T>.ResultSelectionEvent event) {
      this.selected = event.selected;
      okButton.setEnabled(event.selected != null);
    }

    @MethodAnnotation
    public void finished(SearchPanel<T>.FinishedEvent event) {
      if (log.isTraceEnabled()) log.trace("finished");
      // A FinishedEvent while nothing is selected leaves the dialog open.
      if (selected != null) finish(selected);
    }

    @Override
    protected T getOutput() {
      return selected;
    }

    /** ダイアログを開き、選択されたレコードを返す。選択されなければnull */
    public T select(Session session) {
      return showDialog(session);
    }
  }

  public static class SearchPanelPane<T extends Record> extends BasePanelWindow<SearchPanel<T>>  {

    public SearchPanelPane(Control parent, String title, SearchPanel<T> panel) {
      super(parent, title, panel);
      // Modeless, so the window stays usable while other windows run.
      setModeless(true);
      panel.addListener(SearchPanel.ResultSelectionEvent.class, this, "selection");
    }

    @MethodAnnotation
    protected void selection(SearchPanel<T>.ResultSelectionEvent event) {
      // Each new selection brings this window to the front.
      activate();
    }
  }

  /**
   * Modeless frame hosting the panel, opened from a search button.
   */
  public static class SearchPanelFrame<T extends Record> extends SearchPanelPane<T> {
    public SearchPanelFrame(Control parent, String title, SearchPanel<T> panel) {
      super(parent, title, panel);
    }
  }

  /**
   * Modal dialog that returns the selected record from open().
   */
  public static class SearchPanelDialog<T extends Record> extends SearchDialog<T> {
    public SearchPanelDialog(Control parent, String title, SearchPanel<T> panel) {
      super(parent, title, panel);
    }
  }

  /**
   * Carries the selected record, or null when a search yields zero hits.
   */
  public class ResultSelectionEvent {
    private ResultSelectionEvent(T selected) {
      this.selected = selected;
    }
    public final T selected;
  }

  private static final Logger log = LogFactory2.getLogger(SearchPanel.class);

  @FieldMarker
  public SearchText searchText;

  @FieldMarker
  public Label statusLabel;

  @FieldMarker
  public GridControl2 resultGrid;

  protected Searcher<T> searcher;

  private Class<T> recordClass;

  private RecordStore<T> recordDao;

  /**
   * When true, selections still fire ResultSelectionEvent but the record store is not told of the
   * changed record.
   */
  private boolean noSelection;

  public void setFocus() {
    searchText.setFocus();
  }

  public SearchPanel(Class<T> recordClass) {
    this(recordClass, false);
  }

  public SearchPanel(Class<T> recordClass, boolean noSelection) {
    this.recordClass = recordClass;
    this.noSelection = noSelection;
    // The Bind names must equal the FieldMarker field names, which are filled when the controller
    // item is built. The top part holds the text and label, the center holds the grid, and there
    // is no bottom part.
    panelItem = new ControllerItem(this, new BorderAttachments.Vertical(
        new ItemList(new Item2[] {
            new Bind("searchText", SearchText.class),
            new LabelItem("statusLabel", "")}), 
        new Bind("resultGrid", GridControl2.class), 
        null));
  }

  @Override
  protected void bindListeners() {
    // Uses the inherited database field, so the store lookup happens here rather than in the
    // constructor.
    recordDao = (RecordStore<T>) database.getStore(recordClass);
    searcher = createSearcher();
    searcher.addListener(Searcher.SearcherEvent.class, this, "searcherEvent");
    searchText.addListener(SearchText.SearchTextEvent.class, this, "textChanged");
    searchText.setFocus();
    resultGrid.setMultiSelect(true);
    resultGrid.setColumns(getColumns().toArray(new Column[0]));
    resultGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    resultGrid.addKeyListener(new KeyAdapter() {        
      public void keyPressed(KeyEvent e) {
        // Alt+S in the grid returns focus to the search box.
        if (e.character == 's' && (e.stateMask & SWT.ALT) != 0) {
          searchText.setFocus();
        }
      }
    });
    // A remembered phrase is prefilled and selected, so typing replaces it.
    String lastPhrase = getLastPhrase();
    if (lastPhrase != null) {
      searchText.setDefault(lastPhrase);
    }
    
    // Turns a grid input action into FinishedEvent, which SearchDialog uses to close with the
    // current selection.
    resultGrid.addListener(GridEvents.InputEvent.class, new Object() {
      @MethodAnnotation
      public void processEvent(GridEvents.InputEvent event) {
        if (log.isTraceEnabled()) log.trace("InputEvent");
        fire(new FinishedEvent());
      }
    });
  }

  @MethodAnnotation
  public void textChanged(SearchText.SearchTextEvent event) {
    if (event instanceof SearchText.TextChangedEvent) {
      SearchText.TextChangedEvent e = (SearchText.TextChangedEvent)event;
      // The Searcher is started first, then the subclass search hook gets the same text.
      searcher.start(null, e.text);
      search(e.text);
    } else {
      // A TextClearedEvent empties the current results.
      searcher.clear();
    }
  }

  @MethodAnnotation
  public void searcherEvent(Searcher.SearcherEvent event) {
    // Searcher events that arrive after the window is disposed are dropped so disposed widgets are
    // never touched.
    if (getShell().isDisposed()) return;
    
    if (log.isTraceEnabled()) log.trace("searcherEvent "+event);
    // 検索結果件数が変わった場合は、表示を修正する
    if (event instanceof Searcher.ResultEvent) {
      Searcher.ResultEvent e = (Searcher.ResultEvent)event;
      int count = e.count;
      resultGrid.setRowCount(count);
      if (count > 0) {
        resultGrid.setSelection(0, 0);
        statusLabel.setText(count + " 件見つかりました");
      } else {
        // Zero hits report a null selection, so a SearchDialog disables OK.
        fire(new ResultSelectionEvent(null));
        // The not-found text appears only once the search completed; while results are still
        // pending the label stays blank.
        statusLabel.setText(e.completed ? "見つかりません" : "");
      }
    }
  }

  @MethodAnnotation
  public void gridSelection(GridEvents.GridSelectionEvent event) {
    int row = resultGrid.getSelectedRow();
    // A negative row means nothing is selected.
    if (row < 0) return;
    T selected = searcher.getRecord(row);
    fire(new ResultSelectionEvent(selected));
    if (log.isTraceEnabled()) log.trace("gridSelection "+recordDao+", "+selected);
    if (selected != null) {
      if (noSelection) return;
      recordDao.fireChangedRecord(this, selected);
    }
  }

  protected abstract List<Column> getColumns();

  protected abstract Searcher<T> createSearcher();

  protected abstract String getLastPhrase();

  /**
   * Called after searcher.start with the text that was entered.
   */
  protected abstract void search(String string);

}
