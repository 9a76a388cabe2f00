/*
 * Exposes the simulator panel's dialog under a name in this package, passing the parent control
 * and packet generators straight to its constructor.
 */
package com.cm55.third.phl.ui.simulator;

import com.cm55.third.phl.generator.PhlPacketGenerator;
import com.cm55.third.phl.simulator.PhlSimulatorPanel;

import org.eclipse.swt.widgets.Control;

/**
 * POTメニューが使う名前のPHLシミュレータのウィンドウ。{@link PhlSimulatorPanel.SimulatorDialog}と同じ。
 */
public class PhlSimulatorDialog extends PhlSimulatorPanel.SimulatorDialog {
  public PhlSimulatorDialog(Control parent, PhlPacketGenerator[] generators) {
    super(parent, generators);
  }
}
