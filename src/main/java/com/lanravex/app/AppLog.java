/*
 * Keeps a small UTF-8 text log, lanravex.log, in the app's private files directory, reached
 * through one static File that init sets once. add appends timestamped lines and read returns the
 * whole content. Every method synchronizes on the class, so add's trim-then-append never
 * interleaves with another call.
 */
package com.lanravex.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** يحفظ سطور مهمة في lanravex.log. */
final class AppLog {
  private static final long LIMIT = 16 * 1024;
  /**
   * Stays null until init runs, so add and read quietly do nothing before that.
   */
  private static File file;

  private AppLog() {
  }

  static synchronized void init(Context ctx) {
    if (file == null) {
      file = new File(ctx.getFilesDir(), "lanravex.log");
    }
  }

  static synchronized void add(String line) {
    if (file == null) {
      return;
    }
    try {
      // Past 16 KiB the file is rewritten with only the later half of its characters, e.g. 20,000
      // chars keeps the last 10,000.
      if (file.length() > LIMIT) {
        // المحافظة على آخر نصف الملف
        String all = read();
        try (FileOutputStream out = new FileOutputStream(file)) {
          out.write(all.substring(all.length() / 2).getBytes("UTF-8"));
        }
      }
      try (FileOutputStream out = new FileOutputStream(file, true)) {
        String stamp = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date());
        out.write((stamp + " " + line + "\n").getBytes("UTF-8"));
      }
    } catch (IOException ignored) {
    }
  }

  static synchronized String read() {
    if (file == null || !file.exists()) {
      return "";
    }
    try (FileInputStream in = new FileInputStream(file)) {
      byte[] data = new byte[(int) file.length()];
      int read = in.read(data);
      // Math.max turns the -1 of an empty stream into 0, giving an empty string.
      return new String(data, 0, Math.max(read, 0), "UTF-8");
    } catch (IOException e) {
      return "";
    }
  }
}
