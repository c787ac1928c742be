/*
 * Stand-in for Vosk's Recognizer: recognition is handed to a pocketsphinx decoder, with its language
 * model or, given a grammar, a JSGF grammar of the listed phrases.
 */
package org.vosk;

import static org.vosk.LibVosk.PS;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Recognizer implements AutoCloseable {
  private final Pointer ps;
  private boolean inSpeech = false;
  private String result = "";

  public Recognizer(Model model, float sampleRate) throws IOException {
    this(model, sampleRate, null);
  }

  /** @param grammar a JSON list of phrases, such as ["pelvavio","[unk]"]; "[unk]" is dropped */
  public Recognizer(Model model, float sampleRate, String grammar) throws IOException {
    List<String> args = new ArrayList<>(List.of("-hmm", model.hmm.getPath(), "-dict", model.dict.getPath(),
        "-samprate", String.valueOf((int) sampleRate)));
    File jsgf = null;
    if (grammar == null) {
      args.addAll(List.of("-lm", model.lm.getPath()));
    } else {
      List<String> phrases = new ArrayList<>();
      try {
        JSONArray g = new JSONArray(grammar);
        for (int i = 0; i < g.length(); i++) {
          if (!g.getString(i).equals("[unk]")) {
            phrases.add(g.getString(i));
          }
        }
      } catch (Exception e) {
        throw new IOException("bad grammar: " + grammar, e);
      }
      jsgf = File.createTempFile("grammar", ".gram");
      Files.write(jsgf.toPath(), ("#JSGF V1.0;\ngrammar g;\npublic <s> = " + String.join(" | ", phrases) + ";\n")
          .getBytes(StandardCharsets.UTF_8));
      args.addAll(List.of("-jsgf", jsgf.getPath()));
    }
    if (LibVosk.level == LogLevel.WARNINGS) {
      args.addAll(List.of("-logfn", "/dev/null"));
    }
    Pointer config = PS.cmd_ln_parse_r(null, PS.ps_args(), args.size(), args.toArray(new String[0]), 1);
    ps = config == null ? null : PS.ps_init(config);
    if (config != null) {
      PS.cmd_ln_free_r(config);
    }
    if (jsgf != null) {
      jsgf.delete();
    }
    if (ps == null) {
      throw new IOException("Failed to create a recognizer");
    }
    PS.ps_start_utt(ps);
  }

  /** True when an utterance has ended: the decoder's speech detection went from speech to silence. */
  public boolean acceptWaveForm(byte[] data, int len) {
    short[] pcm = new short[len / 2];
    ByteBuffer.wrap(data, 0, len).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
    PS.ps_process_raw(ps, pcm, pcm.length, 0, 0);
    boolean speech = PS.ps_get_in_speech(ps) != 0;
    boolean ended = inSpeech && !speech;
    inSpeech = speech;
    if (ended) {
      PS.ps_end_utt(ps);
      result = hyp();
      PS.ps_start_utt(ps);
    }
    return ended;
  }

  /** {"text": ...} of the utterance that ended last. */
  public String getResult() {
    return "{\"text\": " + JSONObject.quote(result) + "}";
  }

  /** {"partial": ...} of the utterance so far. */
  public String getPartialResult() {
    return "{\"partial\": " + JSONObject.quote(hyp()) + "}";
  }

  private String hyp() {
    String h = PS.ps_get_hyp(ps, new IntByReference());
    return h == null ? "" : h;
  }

  @Override public void close() {
    PS.ps_free(ps);
  }
}
