/*
 * Shows a PHL simulator in an SWT panel: a model list built from the generators, a text screen, a
 * key pad, a barcode field and a view of the data files. Choosing a model or pressing reset
 * regenerates the program and starts a new PhlMachine. Each key press or scan goes to the machine,
 * and refresh then redraws the screen and the data listing from the machine's state.
 */
package com.cm55.third.phl.simulator;

import com.cm55.gs.swt.lock.BasePanel;
import com.cm55.third.phl.generator.PhlGenerator;
import com.cm55.ui.Binder;
import com.cm55.ui.ControlBuilder2;
import com.cm55.ui.ControllerItem;
import com.cm55.ui.SwtUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * PHLシミュレータ。ジェネレータが作ったプログラムを{@link PhlMachine}で動かし、画面とキー、バーコード読み取りを真似る。
 * 溜まったデータファイルは表示し、フォルダに書き出せる（PCの読み込み画面で読める）。
 */
public class PhlSimulatorPanel extends BasePanel {

  /** キーボタン。数字とBSは入力、ENT・CLR・F1は入力を終える */
  static final String[] KEYS = { "7", "8", "9", "BS", "4", "5", "6", "CLR", "1", "2", "3", "F1", "0", "-", "ENT" };

  /**
   * The model list shows these in the same order, so a selection index picks the generator
   * directly.
   */
  protected final PhlGenerator[] generators;
  protected PhlMachine machine;
  protected Combo modelCombo;
  protected Label screen;
  protected Text barcodeText;
  protected Text dataText;

  public PhlSimulatorPanel(PhlGenerator[] generators) {
    this.generators = generators;
    panelItem = new ControllerItem(this, new ControlBuilder2() {
      @Override
      public Control createControl(Binder binder, Composite parent, Object value) {
        return build(parent);
      }
    });
  }

  protected Control build(Composite parent) {
    Composite top = new Composite(parent, SWT.NONE);
    top.setLayout(new GridLayout(2, false));

    modelCombo = new Combo(top, SWT.READ_ONLY);
    // Each entry is the generator's model name.
    for (PhlGenerator g : generators) modelCombo.add(g.toString());
    modelCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    // Choosing another model restarts with a newly generated program.
    modelCombo.addListener(SWT.Selection, e -> start());

    screen = new Label(top, SWT.BORDER);
    // The text font keeps the screen columns aligned.
    screen.setFont(JFaceResources.getTextFont());
    screen.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));

    Composite keys = new Composite(top, SWT.NONE);
    // Four columns turn KEYS into a pad with rows 7 8 9 BS, 4 5 6 CLR, 1 2 3 F1, and 0 - ENT.
    keys.setLayout(new GridLayout(4, true));
    for (String key : KEYS) {
      Button b = new Button(keys, SWT.PUSH);
      b.setText(key);
      b.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
      b.addListener(SWT.Selection, e -> {
        // Each listener holds the key name of its own button.
        machine.key(key);
        refresh();
      });
    }

    Composite scan = new Composite(top, SWT.NONE);
    scan.setLayout(new GridLayout(2, false));
    scan.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    barcodeText = new Text(scan, SWT.BORDER);
    barcodeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    // Pressing Enter in the barcode field scans, the same as the button.
    barcodeText.addListener(SWT.DefaultSelection, e -> scan());
    Button scanButton = new Button(scan, SWT.PUSH);
    scanButton.setText("読取");
    scanButton.addListener(SWT.Selection, e -> scan());

    dataText = new Text(top, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
    dataText.setFont(JFaceResources.getTextFont());
    GridData dataLayout = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
    dataLayout.heightHint = 120;
    dataLayout.widthHint = 420;
    dataText.setLayoutData(dataLayout);

    Composite buttons = new Composite(top, SWT.NONE);
    buttons.setLayout(new GridLayout(2, true));
    buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
    Button reset = new Button(buttons, SWT.PUSH);
    reset.setText("リセット");
    reset.addListener(SWT.Selection, e -> start());
    Button save = new Button(buttons, SWT.PUSH);
    save.setText("データ書出");
    save.addListener(SWT.Selection, e -> save());

    // With at least one generator, the first model is selected and started at once.
    if (generators.length > 0) {
      modelCombo.select(0);
      start();
    }
    return top;
  }

  /** 選ばれた機種のプログラムを作り直して最初から動かす。データファイルは新しくなる */
  protected void start() {
    int index = modelCombo.getSelectionIndex();
    if (index < 0) return;
    PhlGenerator generator = generators[index];
    // A new machine also means new, empty data files, because the files live in the machine.
    machine = new PhlMachine(generator.getModel(), generator.generate());
    machine.start();
    refresh();
  }

  protected void scan() {
    String barcode = barcodeText.getText().trim();
    // Input that is blank after trimming is ignored, and the field keeps its text.
    if (barcode.isEmpty() || machine == null) return;
    machine.scan(barcode);
    // The field is cleared after each scan, even when the machine was not waiting for one.
    barcodeText.setText("");
    refresh();
  }

  protected void save() {
    if (machine == null) return;
    DirectoryDialog dlg = new DirectoryDialog(getShell());
    dlg.setMessage("データファイルの書き出し先");
    String dir = dlg.open();
    // dlg.open returns null when the dialog is cancelled.
    if (dir == null) return;
    try {
      machine.saveFiles(new File(dir));
    } catch (IOException ex) {
      // Write errors are shown in a notice instead of being thrown; files written before the
      // failure remain.
      SwtUtils.showNotice(getShell(), "書き込めません：" + ex.getMessage());
    }
  }

  protected void refresh() {
    if (machine == null || screen.isDisposed()) return;
    // "(終了)" is appended once the program has run past its last command.
    screen.setText(String.join("\n", machine.getScreenLines()) + (machine.isEnded() ? "\n(終了)" : ""));
    StringBuilder s = new StringBuilder();
    for (Map.Entry<String, List<String>> e : machine.getFiles().entrySet()) {
      // Each file is listed as its name and record count, followed by one record per line.
      s.append(e.getKey()).append(" ").append(e.getValue().size()).append("件\n");
      for (String record : e.getValue()) s.append(record).append('\n');
    }
    dataText.setText(s.toString());
    // Relayout because the screen label's text size may change.
    screen.getParent().layout();
  }

  /** シミュレータのウィンドウ */
  public static class SimulatorDialog extends BasePanel.PanelFactory<PhlSimulatorPanel> {
    public SimulatorDialog(Control parent, PhlGenerator[] generators) {
      super(parent, "PHLシミュレータ", new PhlSimulatorPanel(generators));
      // Packing after the panel is created sizes the window to fit its controls.
      getShell().pack();
    }
  }
}
