/*
 * Entry point that checks that the library directory exists and exits with status 1 if it is
 * missing. It then starts ControlMain through a JarClassLauncher that adds that directory's
 * contents and resolves native libraries through AppFiles.findLibrary. Launch exceptions are
 * printed, not rethrown.
 */
package com.cm55.gs.swt.ctrl;

import com.cm55.gs.AppFiles;
import com.cm55.util.JarClassLauncher;

import java.io.File;

public class ControlLauncher {

	public static void main(String[] args) {
		
		File libDir = AppFiles.getLibDir();
		if (!libDir.exists()) {
			System.err.println("directory not found:"+libDir);
			System.exit(1);
		}
		
		try {
			JarClassLauncher launcher = new JarClassLauncher(ControlLauncher.class, "com.cm55.gs.swt.ctrl.ControlMain") {
				@Override
				protected String findLibrary(String libname) {
					return AppFiles.findLibrary(libname);
				}
			};
			
			launcher.setArgs(args);
			launcher.addDirectoryContents(libDir, true);
			launcher.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
