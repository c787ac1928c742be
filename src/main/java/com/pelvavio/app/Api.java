package com.pelvavio.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The server: transcription, chat answers and speech, over plain HTTP. */
public final class Api {

  /** The server's address. */
  public static volatile String server = "http://localhost:8080";

  /** The server answered 423: the account is locked. */
  public static class LockedException extends IOException {
    public LockedException() {
      super("locked");
    }
  }

  private Api() {
  }

  /** The transcription of a WAV, which may be empty. */
  public static String transcribe(byte[] wav, String lang) throws IOException {
    return new String(post("/transcribe?lang=" + lang, "audio/wav", wav), StandardCharsets.UTF_8);
  }

  /** The chat answer to a question. */
  public static String chat(String text) throws IOException {
    return new String(post("/chat", "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
  }

  /** The text spoken as MP3, or null when the server has no audio for it. */
  public static byte[] speak(String text, String lang) throws IOException {
    byte[] mp3 = post("/speak?lang=" + lang, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    return mp3.length == 0 ? null : mp3;
  }

  private static byte[] post(String path, String type, byte[] body) throws IOException {
    HttpURLConnection c = open(path, type, body);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = c.getInputStream()) {
      copy(in, out);
    }
    return out.toByteArray();
  }

  /** Everything that is left in, written to out; neither is closed. */
  static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[65536];
    for (int n; (n = in.read(buf)) > 0; ) {
      out.write(buf, 0, n);
    }
  }

  /**
   * An answered request to the server: a GET when body is null, else a POST of it. 423 throws
   * LockedException, and any other status but 200 an IOException naming it.
   */
  static HttpURLConnection open(String path, String type, byte[] body) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
    if (body != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", type);
      try (OutputStream o = c.getOutputStream()) {
        o.write(body);
      }
    }
    int status = c.getResponseCode();
    if (status == 423) {
      throw new LockedException();
    }
    if (status != 200) {
      throw new IOException("HTTP " + status + " for " + path);
    }
    return c;
  }
}
