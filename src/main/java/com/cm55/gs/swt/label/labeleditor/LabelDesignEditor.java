/*
 * Edits a collection of label designs of the type given to the constructor, loaded from the
 * preferences in setup. The edit area shows the XML of the selected design. Each action that moves
 * the selection or changes the collection first writes the edit area back with saveEditedArea,
 * then calls updateButtons. updateButtons refreshes the controls from the new selection and fires
 * LabelDesignSelectedEvent. Typing fires the event with null and enables Verify. Verify writes the
 * text back and fires the event with the design, so listeners can render it again. save stores the
 * whole collection.
 */
package com.cm55.gs.swt.label.labeleditor;

import com.cm55.gs.db.Preference;
import com.cm55.gs.db.label.LabelDesign;
import com.cm55.gs.db.label.LabelDesigns;
import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.gs.swt.menu.ContextMenu;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.ui.Bind;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.Layouts.HorizontalAttachments;
import com.cm55.ui.InputDialog;
import com.cm55.ui.Item2;
import com.cm55.ui.ItemGroup;
import com.cm55.ui.Label2;
import com.cm55.ui.NamedLabel;
import com.cm55.ui.SizedBase;
import com.cm55.ui.SwtUtils;
import com.cm55.ui.UDButton;
import com.cm55.ui.Layouts.VerticalAttachments;
import com.cm55.util.FieldMarker;
import com.cm55.util.LogFactory2;
import com.cm55.util.Logger;
import com.cm55.util.MethodAnnotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * ラベル設計編集パネル
 *
 */

public class LabelDesignEditor<T extends LabelDesigns> extends BasePanel {

   private static final Logger log = LogFactory2.getLogger(LabelDesignEditor.class);

   // ボタン一群
   @FieldMarker public Button selectButton;
   @FieldMarker public Button newButton;
   @FieldMarker public Button copyButton;
   @FieldMarker public Button titleButton;
   @FieldMarker public Button deleteButton;

   // ラベル設計名表示ラベル
   @FieldMarker public Label2 titleLabel;

   // ラベル設計編集エリア
   @FieldMarker public SizedBase editArea;

   // 検証する
   @FieldMarker public Button verifyButton;

   // ラベル設計の集合
   private T labelDesigns;
   /**
    * The design class is kept for setup, which passes it to the preference lookup.
    */
   private Class<T> clazz;

   public LabelDesignEditor(Class<T> clazz) {
      this.clazz = clazz;

      // ボタン群を配置
      Item2 buttonItem =
         new HorizontalAttachments(

            // 左側
            new UDButton("selectButton", "選択", "select"), // 選択ボタン

            // タイトルラベル
            new NamedLabel("titleLabel", ""), // ラベル

            // ボタン類全体は横並び、右側
            new ItemGroup(new Item2[]{
               new UDButton("newButton", "新規", "newLabel"),
               new UDButton("copyButton", "コピー", "copyLabel"),
               new UDButton("titleButton", "ﾀｲﾄﾙ", "titleLabel"),
               new UDButton("deleteButton", "削除", "deleteLabel")
            }
            )
         );

      // ラベル設計編集エリア
      Item2 editItem =
         new VerticalAttachments(
            buttonItem,
            new Bind("editArea", SizedBase.class),
            new HorizontalAttachments(
               null,
               null,
               new UDButton("verifyButton", "検証(&V)", "verify")
            )
         );

      this.panelItem = new ControllerItem(this, editItem);
   }

   @Override
   protected void setup() {
      // ラベル編集エリアの変更を捉える
      editArea.addListener(SizedBase.TextChangedEvent.class, this, "editModified");

      // 設計を取得
      labelDesigns = Preference.getPreference(session, clazz, true);
      if (log.isTraceEnabled()) log.trace("labelDesigns " + labelDesigns);

      // The buttons can only be refreshed here, because labelDesigns has just been loaded.
      updateButtons();

      // 現在の設計が選択された（あるいはnullの）イベントを発行する
      SwtUtils.invokeLater(new Runnable() {
         // The event is fired a second time from a runnable passed to SwtUtils.invokeLater, after
         // updateButtons has already fired it inline. Both branches send the design from
         // getSelected, which is null when nothing is selected.
         @Override public void run() {
            LabelDesign labelDesign = labelDesigns.getSelected();
            if (labelDesign == null) {
               fire(new LabelDesignSelectedEvent(null));
            } else {
               fire(new LabelDesignSelectedEvent(labelDesign));
            }
         }
      });
   }

   /**
    * ボタン状態を更新する
    */
   @Override protected void updateButtons() {
      // Select needs at least one design. The other buttons and the edit area need a selection
      // index of 0 or more, where -1 means none.
      selectButton.setEnabled(labelDesigns.count() > 0);
      newButton.setEnabled(true);
      copyButton.setEnabled(labelDesigns.selection >= 0);
      titleButton.setEnabled(labelDesigns.selection >= 0);
      deleteButton.setEnabled(labelDesigns.selection >= 0);
      editArea.setEnabled(labelDesigns.selection >= 0);
      // Verify stays off after a refresh until the text is edited again.
      verifyButton.setEnabled(false);
      if (labelDesigns.selection >= 0) {
         // The index was checked just above, so get returns the selected design, whose title and
         // XML fill the display.
         LabelDesign labelDesign = labelDesigns.get(labelDesigns.selection);
         titleLabel.setText(labelDesign.getTitle());
         editArea.setText(labelDesign.getXml());
         fire(new LabelDesignSelectedEvent(labelDesign));
      } else {
         titleLabel.setText("");
         editArea.setText("");
         // With no selection, listeners are told that there is no design.
         fire(new LabelDesignSelectedEvent(null));
      }
   }

   /**
    * エリア内容が修正された
    */
   @MethodAnnotation
   public void editModified() {
      // Edited text has not yet been written to the design, so Verify is enabled and listeners get
      // null, which stops them from previewing the stored version.
      verifyButton.setEnabled(true);
      // 既存の設計選択は無効化する
      fire(new LabelDesignSelectedEvent(null));
   }

   /**
    * 選択ボタンが押された
    *
    * <p>現在編集中のものを保存し、さらに既存の設計をコンテキストメニューとして選択させる</p>
    * @param event イベント
    */
   @MethodAnnotation
   public void select(SelectionEvent event) {
      String[] designNames = labelDesigns.getTitles();
      // The menu result is used directly as labelDesigns.selection, which assumes getTitles lists
      // titles in the same order as get(index).
      new ContextMenu(getShell(), designNames).show(selectButton, SWT.DOWN, new PopupMenu.IndexCallback<Integer>() {
         @Override
         public void onSelect(Integer result) {
            // The current text is saved before the selection changes, or edits to the design being
            // left would be lost.
            saveEditedArea();
            labelDesigns.selection = result;
            updateButtons();
         }
      });
   }

   /**
    * 新しいラベル設計を作成する
    *
    * <p>現在編集中のものを保存し、さらにラベル設計を新たに作成する</p>
    * @param event
    */
   @MethodAnnotation
   public void newLabel(SelectionEvent event) {
      String title = InputDialog.promptTextWithDefaultIme(
         getShell(), "タイトル入力", "新規ラベルのタイトルを入力してください", null
      );
      // A cancelled dialog returns null, and nothing is saved or created.
      if (title == null) return;
      saveEditedArea();
      // updateButtons then shows whichever design the collection leaves selected after create.
      labelDesigns.create(title);
      updateButtons();
   }

   /**
    * ラベル設計コピー
    *
    * <p>現在編集中のものを保存し、さらにcurrentをコピーする。</p>
    * @param event
    */
   @MethodAnnotation
   public void copyLabel(SelectionEvent event) {
      saveEditedArea();
      // The edit area is saved first, so the copy includes unsaved text.
      labelDesigns.duplicateSelected();
      updateButtons();
   }

   /**
    * ラベル設計のタイトルの変更
    * <p>現在のラベル設計のタイトルを編集する</p>
    * @param event
    */
   @MethodAnnotation
   public void titleLabel(SelectionEvent event) {
      // The button is only enabled when a design is selected, so getSelected() is expected to
      // return a design here.
      LabelDesign labelDesign = labelDesigns.getSelected();
      // The current title is the default in the dialog.
      String title = InputDialog.promptTextWithDefaultIme(
         getShell(), "タイトル編集", "タイトルを編集してください", labelDesign.getTitle()
      );
      if (title == null) return;
      // Pending XML is stored before the retitle, because updateButtons reloads the edit area from
      // the design.
      saveEditedArea();
      labelDesign.setTitle(title);
      updateButtons();
   }

   /**
    * ラベル設計を削除する
    * <p>確認の上、現在のラベル設計を削除する。</p>
    * @param event
    */
   @MethodAnnotation
   public void deleteLabel(SelectionEvent event) {
      // getSelected is expected to be non-null, because Delete is enabled only when a design is
      // selected.
      boolean yes = SwtUtils.askRetry(getShell(), labelDesigns.getSelected().getTitle() + " を削除しますか？");
      if (!yes) return;
      // delete acts on the collection's own selection, and updateButtons then shows what it leaves
      // selected.
      labelDesigns.delete();
      updateButtons();
   }

   /**
    * 現在選択中のラベル設計の編集内容を、当該ラベル設計に保存する
    */
   private void saveEditedArea() {
      // 選択中でなければ何もしない
      if (labelDesigns.selection < 0) return;
      // getSelected is reached only after the selection check above.
      labelDesigns.getSelected().setXml(editArea.getText());
   }

   public class LabelDesignSelectedEvent {
      /**
       * A null design means none is selected or its text is being edited.
       */
      public final LabelDesign design;
      private LabelDesignSelectedEvent(LabelDesign design) {
         this.design = design;
      }
   }


   /**
    * 現在の編集内容を検証する。
    * @param event
    */
   @MethodAnnotation
   public void verify(SelectionEvent event) {
     
      // 編集中の情報を保存する
      saveEditedArea();
      
      // The finally block returns focus to the edit area even if a listener throws while handling
      // the event.
      try {
         // 自分自身は更新要求無効にする
         verifyButton.setEnabled(false);

         // LabelDesignSelectedEventを通知して、上位エディタが真っ当に自分の画像を更新するように
         LabelDesign labelDesign = labelDesigns.getSelected();
         // Listeners such as the label editors store this design and render the preview again.
         fire(new LabelDesignSelectedEvent(labelDesign));
      } finally {
         editArea.setFocus();
      }
   }

   /**
    * 保存する
    */
   public void save() {
      
      // 編集中の情報を保存する
      saveEditedArea();
      // すべての設計情報を保存する
      try {
        // Every design in the collection is stored together. A failed save is printed and shown to
        // the user.
        Preference.setPreference(session, labelDesigns);
      } catch (Exception e) {
        // The exception is printed and shown, not thrown again, so a page closing while saving
        // still completes.
        e.printStackTrace();
        SwtUtils.showNotice(getShell(), "ラベル設計を保存できませんでした");
      }
   }

}
