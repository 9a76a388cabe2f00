/*
 * Creates the SWT Display and initialises shared display settings and colours. It then opens the
 * ControlForm shell and runs the event loop on it, so showControlWindow returns only when that
 * loop ends.
 */
package com.cm55.gs.swt.ctrl;

import com.cm55.gs.swt.EventLoop;
import com.cm55.ui.ColorDefs;
import com.cm55.ui.SwtUtils;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ControlMain {
	protected Display display;

	public static void main(String[] args) {
		
		System.out.println("starting ControlMain "+System.getProperty("java.library.path"));		
				
		new ControlMain().showControlWindow();
	}
	
	public void showControlWindow() {
		display = new Display();
		SwtUtils.initDisplay(display);
		ColorDefs.initColors(display);
		ControlForm form = new ControlForm(display);
		Shell shell = form.getShell();
		shell.open();
		// The installed EventLoop overrides handleError with an empty body, so errors passed to it
		// are neither shown nor logged.
		EventLoop eventLoop = EventLoop.setInstance(new EventLoop() {
			@Override
			protected void handleError(Shell shell, Throwable e) {}
		});
		eventLoop.run(shell);
	}
	
}
