package com.cm55.third.phl.files;

import com.cm55.third.phl.PhlDevice;
import com.cm55.third.phl.program.Program;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the transfer tool's device setting: the handheld and its transfer link are not part
 * of this project, so this writes a plain text file naming the target model into the same folder
 * as the program file.
 */
public class DeviceFile {

  public static final String NAME = "device.ini";

  public final PhlDevice.Model model;

  public DeviceFile(PhlDevice.Model model) {
    this.model = model;
  }

  public File write(File folder) throws IOException {
    File file = new File(folder, NAME);
    try (OutputStream out = new FileOutputStream(file)) {
      // Writes one INI-style section with CRLF line ends in the program file's encoding. An
      // existing file of the same name is overwritten.
      out.write(("[device]\r\nmodel=" + model.name() + "\r\n").getBytes(Program.ENCODING));
    }
    return file;
  }
}
