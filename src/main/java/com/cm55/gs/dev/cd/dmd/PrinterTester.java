/*
 * Runs an interactive test of the customer display. After a first confirmation, the user picks a
 * printer in the system print dialog and confirms its name, and a fixed two-row sample is sent
 * through PrinterOutput. The loop repeats while the user asks to try again; cancelling the dialog
 * or rejecting the printer name ends it.
 */
package com.cm55.gs.dev.cd.dmd;

import com.cm55.ui.SwtUtils;

import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Shell;

/**
 * プリンターのテスト
 *
 */
public class PrinterTester {

  protected Shell shell;

  public PrinterTester(Shell shell) {
    this.shell = shell;
  }

  public void test() {
    if (!confirm("カスタマディスプレイのテストを行います。機種はDM-D110です\n" +
        "次の画面で「カスタマディスプレイを示すプリンタ」を選択してください\n" +
        "※「EPSON DM-D110/210」といった名前です。")) return;

    do {
      PrintDialog dialog = new PrintDialog(shell);
      PrinterData printerData = dialog.open();
      if (printerData == null) break;

      if (!confirm("「" + printerData.name + "」でいいですね？")) break;

      PrinterOutput device = new PrinterOutput(printerData.name);
      try {
        device.output("ﾃｽﾄｼｮｳﾋﾝ 1ｹ   \\1,000ｺﾞｳｹｲ         \\2,000");
      } finally {
        device.close();
      }
    } while (confirm("表示を確認してください。もう一度行いますか？"));      
  }

  boolean confirm(String message) {
    return SwtUtils.askRetry(shell, message);
  }
}
