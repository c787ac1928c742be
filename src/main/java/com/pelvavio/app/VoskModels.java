package com.pelvavio.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The offline speech model of each language, downloaded from the server once. */
public final class VoskModels {

  /** Told each new whole percentage of a download. */
  public interface Progress {
    void onProgress(int pct);
  }

  private VoskModels() {
  }

  /**
   * The model folder for the language. The first call downloads /models/LANG.zip and unpacks it
   * into a temporary folder, which becomes the model only once it is whole; later calls return it at
   * once.
   */
  public static File ensure(Context c, String lang, Progress progress) throws IOException {
    File dir = new File(c.getFilesDir(), "model-" + lang);
    if (dir.isDirectory()) {
      return dir;
    }
    File tmp = new File(c.getFilesDir(), "model-" + lang + ".part");
    HttpURLConnection h = Api.open("/models/" + lang + ".zip", null, null);
    long total = h.getContentLengthLong();
    InputStream counted = new FilterInputStream(h.getInputStream()) {
      long got = 0;
      int last = -1;

      @Override public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        got += Math.max(n, 0);
        int pct = total > 0 ? (int) (got * 100 / total) : -1;
        if (pct > last) {
          last = pct;
          progress.onProgress(pct);
        }
        return n;
      }
    };
    try (ZipInputStream zip = new ZipInputStream(counted)) {
      for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
        File f = new File(tmp, e.getName());
        if (e.isDirectory()) {
          f.mkdirs();
          continue;
        }
        f.getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(f)) {
          Api.copy(zip, o);
        }
      }
      // The zip's central directory is left unread; reading it too completes the download.
      Api.copy(counted, new ByteArrayOutputStream());
    }
    if (!tmp.renameTo(dir)) {
      throw new IOException("cannot keep the model in " + dir);
    }
    return dir;
  }
}
