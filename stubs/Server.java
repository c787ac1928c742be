/*
 * Stand-in for the Pelvavio server, on the JDK alone: it serves the speech model and does the
 * server's work with Debian's programs. The model for "en" is a zip of pocketsphinx-en-us's files,
 * /transcribe runs pocketsphinx_continuous, /speak runs espeak-ng and lame, and /chat stands in
 * for the chat model with a reply made from the question. --locked answers 423 to every call.
 *
 *   java stubs/Server.java [port] [--locked]      (port 8080 by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Server {
  static final File MODEL = new File("/usr/share/pocketsphinx/model/en-us");
  static byte[] zip;

  public static void main(String[] args) throws Exception {
    boolean locked = List.of(args).contains("--locked");
    int port = args.length > 0 && !args[0].equals("--locked") ? Integer.parseInt(args[0]) : 8080;
    HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    http.createContext("/", x -> {
      try {
        String path = x.getRequestURI().getPath();
        String q = x.getRequestURI().getQuery();
        String lang = q != null && q.startsWith("lang=") ? q.substring(5) : "en";
        byte[] body = x.getRequestBody().readAllBytes();
        if (locked) {
          answer(x, 423, new byte[0]);
        } else if (path.equals("/models/en.zip")) {
          answer(x, 200, model());
        } else if (path.equals("/transcribe")) {
          // one utterance, as the app recorded it: no splitting at pauses
          Path wav = Files.createTempFile("question", ".wav");
          Files.write(wav, body);
          String text = new String(run(null, "pocketsphinx_continuous", "-infile", wav.toString(), "-remove_silence", "no",
              "-logfn", "/dev/null"), StandardCharsets.UTF_8);
          Files.delete(wav);
          answer(x, 200, text.trim().replaceAll("\\s+", " ").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/chat")) {
          String question = new String(body, StandardCharsets.UTF_8).trim();
          answer(x, 200, ("You asked: " + question + ". This stand-in server has no chat model to answer that.")
              .getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/speak")) {
          byte[] mp3 = run(body, "sh", "-c", "espeak-ng -v \"$0\" --stdin --stdout | lame --quiet - -", lang);
          answer(x, 200, mp3);
        } else {
          answer(x, 404, new byte[0]);
        }
      } catch (Exception e) {
        answer(x, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
      }
    });
    http.start();
    System.out.println("listening on http://localhost:" + port + (locked ? " (locked)" : ""));
  }

  static void answer(HttpExchange x, int status, byte[] body) throws IOException {
    x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream o = x.getResponseBody()) {
      o.write(body);
    }
  }

  /** The model folder that the app's Model reads: en-us/, cmudict-en-us.dict and en-us.lm.bin. */
  static synchronized byte[] model() throws IOException {
    if (zip == null) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (ZipOutputStream z = new ZipOutputStream(out)) {
        for (File f : List.of(new File(MODEL, "cmudict-en-us.dict"), new File(MODEL, "en-us.lm.bin"))) {
          add(z, f, f.getName());
        }
        for (File f : new File(MODEL, "en-us").listFiles()) {
          add(z, f, "en-us/" + f.getName());
        }
      }
      zip = out.toByteArray();
    }
    return zip;
  }

  static void add(ZipOutputStream z, File f, String name) throws IOException {
    z.putNextEntry(new ZipEntry(name));
    z.write(Files.readAllBytes(f.toPath()));
    z.closeEntry();
  }

  /** What the command prints, given the input. */
  static byte[] run(byte[] input, String... command) throws Exception {
    Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    try (OutputStream o = p.getOutputStream()) {
      if (input != null) {
        o.write(input);
      }
    }
    byte[] out = p.getInputStream().readAllBytes();
    if (p.waitFor() != 0) {
      throw new IOException(command[0] + " failed");
    }
    return out;
  }
}
