/*
 * Runs a foreground microphone service whose single worker thread loads an offline Vosk model and
 * listens for the configured name in a stream of 100 ms PCM chunks. Once the name is heard, it
 * records the question with a voice detector that adapts to room noise, sends the question to the
 * server for transcription and a chat answer, and speaks the reply. onStartCommand resolves the
 * name and language, goes foreground and starts the worker once. onDestroy sets the stop flag,
 * interrupts the worker and releases the recorder, speech engine and wake lock. The recorder,
 * noise floor and level values are shared by the wake-word wait and utterance recording, and
 * progress is mirrored in broadcasts and the notification.
 */
package com.pelvavio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.LibVosk;
import org.vosk.LogLevel;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * The "hands-free" mode.
 *
 * A foreground service that listens on the phone (Vosk) for the chosen name. Once it is heard,
 * the question is recorded, transcribed by the server and sent to the AI; the answer comes back
 * as speech (the server's audio, or the phone's own text-to-speech when that fails). Then it
 * listens for a follow-up; when none comes in time it goes back to waiting for the name.
 *
 * Progress is sent to the UI as broadcasts.
 */
public class ListenService extends Service {

  /**
   * Action for broadcasts with a "state" extra, such as loading, listening, hearing, thinking,
   * talking, nothing, stopped, off, said:<text>, download:<pct> or error:<message>.
   */
  public static final String ACTION_STATE = "com.pelvavio.app.VOICE_STATE";
  /**
   * Action for level broadcasts, which carry a float "l" from 0 to 1 and the last heard text as
   * "t".
   */
  public static final String ACTION_LEVEL = "com.pelvavio.app.VOICE_LEVEL";
  /**
   * Sent without extras after every chat exchange.
   */
  public static final String ACTION_CHAT = "com.pelvavio.app.VOICE_CHAT";

  private static final String CHANNEL = "handsfree";
  /**
   * The same id is used by startForeground and update, so every update replaces the one foreground
   * notification.
   */
  private static final int NOTE = 8;

  /**
   * Shared by the recorder, the recognizers and the WAV header; at 16-bit mono, one second is
   * 32000 bytes.
   */
  private static final int RATE = 16000;
  // 100 ms of samples at RATE
  private static final int CHUNK = 1600;

  /**
   * Set true when a worker starts and set false only in onDestroy.
   */
  public static volatile boolean running = false;

  /** Persist the name and language and go. */
  public static void start(Context c, String name, String lang) {
    // Stored first so that a sticky restart with a null intent still finds the name and language
    // in preferences.
    c.getSharedPreferences("voice", MODE_PRIVATE).edit().putString("name", name).putString("lang", lang).apply();
    ContextCompat.startForegroundService(c, new Intent(c, ListenService.class).putExtra("name", name).putExtra("lang", lang));
  }

  public static void stop(Context c) {
    c.stopService(new Intent(c, ListenService.class));
  }

  /**
   * Written on the main thread and polled by the worker between chunks, hence volatile.
   */
  private volatile boolean stop = false;
  private Thread worker;
  private AudioRecord rec;
  private PowerManager.WakeLock wake;
  private TextToSpeech tts;

  private String name = "Pelvavio";
  private String lang = "nl";

  // tracked noise floor, so "quiet" means something in this room, not an absolute
  private double noise = 300;

  /**
   * Set once the model is loaded, so a repeated start command reports listening rather than
   * loading.
   */
  private volatile boolean ready = false;
  private String grammar = null; // when set, the wait for the name listens for nothing but that name

  /**
   * Throttle time for level broadcasts; lastHeard keeps the latest non-empty recognition text so
   * each level broadcast can repeat it.
   */
  private long lastLevelAt = 0;
  private String lastHeard = "";

  @Override public int onStartCommand(Intent in, int flags, int id) {
    // The notification's stop action arrives here as a start command, so it ends the service
    // instead of starting the worker.
    if (in != null && "stop".equals(in.getAction())) {
      sendBroadcast(new Intent(ACTION_STATE).setPackage(getPackageName()).putExtra("state", "stopped"));
      stopSelf();
      return START_NOT_STICKY;
    }
    SharedPreferences p = getSharedPreferences("voice", MODE_PRIVATE);
    String n = in != null ? in.getStringExtra("name") : null;
    String l = in != null ? in.getStringExtra("lang") : null;
    // A name of " Max " becomes "Max", and a blank name falls back to the stored one, then to
    // "Pelvavio". A lang of "nl-NL" becomes "nl", and null or one letter falls back the same way.
    name = (n != null && !n.trim().isEmpty()) ? n.trim() : p.getString("name", "Pelvavio");
    lang = (l != null && l.length() >= 2) ? l.substring(0, 2) : p.getString("lang", "nl");

    try {
      Notification note = note(getString(R.string.voice_listening, name), true);
      // From API 30 the microphone type must be declared here for recording to continue in the
      // background.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        startForeground(NOTE, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
      } else {
        startForeground(NOTE, note);
      }
    } catch (Exception e) {
      // Not allowed to start in the foreground
      stopSelf();
      return START_NOT_STICKY;
    }

    // Only one worker runs; a repeated start command while it is alive only refreshes the fields
    // and state.
    if (worker == null || !worker.isAlive()) {
      // Reset in case an earlier loop on this instance ended with the flag set.
      stop = false;
      running = true;
      worker = new Thread(this::loop, "pelvavio-voice");
      worker.start();
    }
    broadcastState(ready ? "listening" : "loading");
    // Sticky, so the system may restart the service with a null intent, which the preference
    // fallbacks above handle.
    return START_STICKY;
  }

  @Override public void onDestroy() {
    // The worker sees the flag at its next chunk read; the interrupt breaks it out of a latch wait
    // during playback.
    stop = true;
    running = false;
    if (worker != null) {
      worker.interrupt();
    }
    releaseRec();
    if (tts != null) {
      tts.shutdown();
    }
    if (wake != null && wake.isHeld()) {
      wake.release();
    }
    broadcastState("off");
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent in) {
    return null;
  }

  // ---- the loop -----------------------------------------------------------

  private void loop() {
    // Declared outside the try so that the finally can close the model on every exit path.
    Model model = null;
    try {
      LibVosk.setLogLevel(LogLevel.WARNINGS);
      // The callback's percentage goes to both the notification and a download:<pct> state.
      File modelDir = VoskModels.ensure(this, lang, pct -> {
        update(getString(R.string.voice_download, pct), false);
        broadcastState("download:" + pct);
      });
      broadcastState("loading");
      model = new Model(modelDir.getAbsolutePath());
      // Listen for the name alone when the model knows every word of it
      String grammarName = name;
      grammar = grammarFor(modelDir, grammarName);
      Log.i("pelvavio-voice", "wake word '" + name + "': " + (grammar != null ? "grammar " + grammar : "all words, matched by sound"));

      ready = true;
      update(getString(R.string.voice_listening, name), true);
      broadcastState("listening");

      // A partial wake lock keeps the CPU running with the screen off, so the microphone keeps
      // being read. Not reference counted, so both the finally and onDestroy may release it.
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pelvavio:voice");
      wake.setReferenceCounted(false);
      wake.acquire();

      while (!stop) {
        // A repeated start command may have changed the name; the grammar follows it
        if (!grammarName.equals(name)) {
          grammarName = name;
          grammar = grammarFor(modelDir, grammarName);
        }
        // Audio from the wait for the name, so what is said right after it is not lost
        ArrayDeque<byte[]> pre = new ArrayDeque<>();
        if (!waitForName(model, pre)) {
          // False means stop was set or a microphone read failed; a failed read stops the service
          // like a missing microphone. The finally releases the recorder, the model and the wake lock.
          if (!stop) {
            throw new Exception("microphone read failed");
          }
          break;
        }
        try {
          conversation(pre);
        } catch (Api.LockedException e) {
          // Rethrown past the per-round catch, so the outer handler shows the locked message and
          // stops the service.
          throw e;
        } catch (Exception e) {
          // one bad round does not end the night
          broadcastState("error:" + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
          update(getString(R.string.voice_listening, name), true);
        }
        broadcastState("listening");
      }
    } catch (Api.LockedException e) {
      update(getString(R.string.voice_locked), false);
      stopForegroundKeepNote();
      stopSelf();
    } catch (Exception e) {
      // When stop is already set, the failure is swallowed and onDestroy does the cleanup.
      if (!stop) {
        update(getString(R.string.voice_error), false);
        stopForegroundKeepNote();
        stopSelf();
      }
    } finally {
      releaseRec();
      if (model != null) {
        model.close();
      }
      if (wake != null && wake.isHeld()) {
        wake.release();
      }
    }
  }

  /** The note stays, so a stopped start still reads why it is not running. */
  private void stopForegroundKeepNote() {
    // Stop the foreground part but keep the notification pinned until the user dismisses it
    stopForeground(STOP_FOREGROUND_DETACH);
  }

  // ---- audio --------------------------------------------------------------

  private boolean openRec() {
    // An open recorder is reused; conversation releases it before playback, so the next call
    // reopens it.
    if (rec != null) {
      return true;
    }
    int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    try {
      // The buffer is at least CHUNK*8 = 12800 bytes, which is 400 ms of audio.
      rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE,
          AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, CHUNK * 8));
      // An uninitialised recorder is released and reported as false; waitForName then throws "no
      // microphone", and recordUtterance returns null.
      if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
        releaseRec();
        return false;
      }
      rec.startRecording();
      return true;
    } catch (SecurityException e) {
      releaseRec();
      return false;
    }
  }

  /** Synchronized, as onDestroy and the worker may both release the recorder. */
  private synchronized void releaseRec() {
    if (rec != null) {
      try {
        // stop() can throw on a recorder that never started recording; the exception is ignored so
        // that release still runs.
        rec.stop();
      } catch (Exception ignore) {
      }
      rec.release();
      rec = null;
    }
  }

  /** One 100 ms chunk off the microphone, or null when the read fails or the service is being stopped. */
  private byte[] readChunk() {
    // Holds CHUNK 16-bit samples, which is 3200 bytes; the loop repeats because a read may return
    // fewer bytes than asked.
    byte[] buf = new byte[CHUNK * 2];
    int got = 0;
    while (got < buf.length && !stop) {
      int n = rec.read(buf, got, buf.length - got);
      // Zero or a negative error code ends the read with null.
      if (n <= 0) {
        return null;
      }
      got += n;
    }
    // A chunk completed just as stop was set is thrown away.
    return stop ? null : buf;
  }

  private static double rms(byte[] pcm) {
    // Reads little-endian signed 16-bit samples. For example, samples 300 and -400 give
    // sqrt((90000+160000)/2) ≈ 353.6, and empty input gives 0.
    ByteBuffer bb = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
    int n = pcm.length / 2;
    double sum = 0;
    for (int i = 0; i < n; i++) {
      double s = bb.getShort();
      sum += s * s;
    }
    return Math.sqrt(sum / Math.max(1, n));
  }

  // ---- wake word ----------------------------------------------------------

  /**
   * The grammar to listen with (the name, or "[unk]"), or null when the model does not know
   * every word of the name, or its vocabulary cannot be read.
   */
  private static String grammarFor(File dir, String name) {
    // Lowercased and split on whitespace. Words are removed from missing as they are found, and a
    // grammar is built only if every word is found.
    String[] words = name.toLowerCase(Locale.ROOT).trim().split("\\s+");
    Set<String> missing = new HashSet<>(Arrays.asList(words));

    File wlist = new File(dir, "graph/words.txt");
    File fst = new File(dir, "graph/Gr.fst");
    try {
      if (wlist.isFile()) {
        // each line is "word 123" — the number is a token id, not part of the word
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(wlist), StandardCharsets.UTF_8))) {
          String line;
          // Stops reading early once every word is found.
          while ((line = r.readLine()) != null && !missing.isEmpty()) {
            int sp = line.indexOf(' ');
            // A line without a space is taken whole.
            missing.remove(sp > 0 ? line.substring(0, sp) : line);
          }
        }
      } else if (fst.isFile()) {
        // No text vocabulary: look for each word as a length-prefixed string in the FST,
        // read in chunks that overlap by 64 bytes.
        Map<String, byte[]> patterns = new HashMap<>();
        for (String w : words) {
          byte[] b = w.getBytes(StandardCharsets.UTF_8);
          // The pattern is a 4-byte little-endian length followed by the UTF-8 bytes, so a 3-byte
          // word gives a 7-byte pattern.
          byte[] p = new byte[4 + b.length];
          ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).putInt(b.length);
          System.arraycopy(b, 0, p, 4, b.length);
          patterns.put(w, p);
        }
        // The extra 64 bytes leave room for the carried tail, so each read still gets a full
        // megabyte.
        byte[] buf = new byte[1024 * 1024 + 64];
        try (InputStream in = new BufferedInputStream(new FileInputStream(fst))) {
          int carried = 0;
          int n;
          while (!missing.isEmpty() && (n = in.read(buf, carried, buf.length - carried)) > 0) {
            int filled = carried + n;
            Iterator<String> it = missing.iterator();
            while (it.hasNext()) {
              if (indexOf(buf, filled, patterns.get(it.next())) >= 0) {
                it.remove();
              }
            }
            // The last 64 bytes (or fewer) move to the front, so a word that straddles two reads
            // is seen whole in the next pass.
            carried = Math.min(64, filled);
            System.arraycopy(buf, filled - carried, buf, 0, carried);
          }
        }
      } else {
        return null;
      }
    } catch (Exception e) {
      // Any read failure returns null, so the recognizer falls back to the full vocabulary.
      return null;
    }

    if (!missing.isEmpty()) {
      return null;
    }
    // The result is a JSON array of the name phrase plus "[unk]", such as ["pelvavio","[unk]"],
    // so other speech comes out as [unk] instead of the name.
    JSONArray g = new JSONArray();
    g.put(String.join(" ", words));
    g.put("[unk]");
    return g.toString();
  }

  /**
   * A plain byte search over the first len bytes only; it returns -1 when the needle is longer
   * than len.
   */
  private static int indexOf(byte[] hay, int len, byte[] needle) {
    outer:
    for (int i = 0; i <= len - needle.length; i++) {
      for (int j = 0; j < needle.length; j++) {
        if (hay[i + j] != needle[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }

  /** Listen until the name is heard; false when stopped or the microphone gives out. */
  private boolean waitForName(Model model, ArrayDeque<byte[]> pre) throws Exception {
    if (!openRec()) {
      // Thrown rather than returned as false, so the outer loop shows the error notification and
      // stops the service.
      throw new Exception("no microphone");
    }
    NameMatcher matcher = new NameMatcher(name);
    // Uses the name grammar when there is one, otherwise the full vocabulary; NameMatcher judges
    // the text in both cases.
    Recognizer spotter = grammar != null ? new Recognizer(model, RATE, grammar) : new Recognizer(model, RATE);
    try {
      while (!stop) {
        byte[] chunk = readChunk();
        if (chunk == null) {
          return false;
        }
        // Keeps the last 20 chunks, so a question spoken straight after the name reaches
        // recordUtterance.
        pre.addLast(chunk);
        while (pre.size() > 20) { // two seconds of pre-roll at most
          pre.removeFirst();
        }

        // The floor falls fast toward quiet and rises only slowly, so it follows the room
        // rather than the last stretch of talk.
        double amp = rms(chunk);
        // With noise at 300, a quiet chunk of 100 gives 300*0.85+100*0.15 = 270. A chunk of 3000
        // is capped at 1500 and gives 300*0.998+1500*0.002 = 302.4.
        noise = amp < noise ? noise * 0.85 + amp * 0.15 : noise * 0.998 + Math.min(amp, 1500) * 0.002;

        JSONObject heard;
        String key;
        // True marks the end of an utterance, which Vosk reports under "text"; otherwise the
        // running guess is under "partial".
        if (spotter.acceptWaveForm(chunk, chunk.length)) {
          heard = new JSONObject(spotter.getResult());
          key = "text";
        } else {
          heard = new JSONObject(spotter.getPartialResult());
          key = "partial";
        }
        // [unk] tokens are stripped, so the matcher and the UI see only real words.
        String text = heard.optString(key, "").replace("[unk]", "").trim();
        level(amp, text);
        if (matcher.heardIn(text)) {
          // Cleared so the next level broadcasts do not keep showing the name.
          lastHeard = "";
          return true;
        }
      }
    } finally {
      // A new recognizer is made every round, so it is closed on every exit.
      spotter.close();
    }
    return false;
  }

  /**
   * Record one utterance: wait for the voice, then record until it has been quiet for over a
   * second, at most 15 seconds.
   *
   * @param pre audio already heard; when given, recording starts as already speaking
   * @param maxWaitMs how long to wait for the first words
   */
  private byte[] recordUtterance(ArrayDeque<byte[]> pre, long maxWaitMs) {
    if (!openRec()) {
      return null;
    }
    // The threshold is 2.5 times the noise floor, kept within 250 to 1200. Noise 300 gives 750,
    // noise 60 gives 250, and noise 600 gives 1200.
    double threshold = Math.min(1200, Math.max(noise * 2.5, 250));
    long start = System.currentTimeMillis();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    boolean speaking = false;
    long lastLoud = 0;
    int loudRun = 0;
    ArrayDeque<byte[]> ring = new ArrayDeque<>();
    if (pre != null && !pre.isEmpty()) {
      speaking = true;
      // With pre-roll, the quiet timer starts now, so the speaker has 1.1 s to go on.
      lastLoud = start;
      for (byte[] c : pre) {
        out.write(c, 0, c.length);
      }
    }
    while (!stop) {
      byte[] chunk = readChunk();
      if (chunk == null) {
        return null;
      }
      double amp = rms(chunk);
      level(amp, null);
      long now = System.currentTimeMillis();
      if (!speaking) {
        // wait for the voice, but don't pass a single stray click as the start of talking
        ring.addLast(chunk);
        while (ring.size() > 4) {
          ring.removeFirst();
        }
        // Speech starts only after two loud chunks in a row (200 ms); one quiet chunk resets the
        // count.
        loudRun = amp > threshold ? loudRun + 1 : 0;
        if (loudRun >= 2) {
          speaking = true;
          lastLoud = now;
          for (byte[] c : ring) {
            out.write(c, 0, c.length);
          }
        } else if (now - start > maxWaitMs) {
          return null;
        }
        continue;
      }
      // Pre-roll counts towards the cap of 480000 bytes, which is 15 s.
      out.write(chunk, 0, chunk.length);
      if (amp > threshold) {
        lastLoud = now;
      }
      // over 1.1 s of quiet ends the question
      if (now - lastLoud > 1100 || out.size() > RATE * 2 * 15 /* cap: 15 s */) {
        break;
      }
    }
    // Null when stopped mid-recording, so no partial clip is transcribed.
    return stop ? null : out.toByteArray();
  }

  /**
   * One question and its answers. Listens again after each reply, so a follow-up continues
   * rather than needing the name too. Ends when nothing more is heard.
   */
  private void conversation(ArrayDeque<byte[]> pre) throws Exception {
    // The tone tells the speaker the name was caught, before recording starts.
    beep();
    broadcastState("hearing");
    byte[] audio = recordUtterance(pre, 6000);
    // Null audio, meaning no speech within 6 s or a stop, becomes empty text, which skips the
    // answer loop.
    String heard = audio == null ? "" : Api.transcribe(wav(audio), lang);

    // Only the name was said: report it and listen again for the question
    if (onlyTheName(heard)) {
      broadcastState("said:" + heard);
      // No pre-roll this time, since the audio with the name has already been used.
      audio = recordUtterance(null, 6000);
      heard = audio == null ? "" : Api.transcribe(wav(audio), lang);
    }

    broadcastState(heard.trim().isEmpty() ? "nothing" : "said:" + heard);

    // Each pass asks, speaks the answer and then waits up to 7 s for a follow-up; an empty
    // transcription ends the conversation.
    while (!stop && !heard.trim().isEmpty()) {
      broadcastState("thinking");
      update(getString(R.string.voice_thinking, name), true);
      String answer = Api.chat(heard);

      // Tell the UI that a chat exchange took place
      sendBroadcast(new Intent(ACTION_CHAT).setPackage(getPackageName()));

      // Let go of the microphone while the answer is spoken
      releaseRec();
      broadcastState("talking");
      say(answer);

      update(getString(R.string.voice_listening, name), true);
      broadcastState("hearing");
      audio = recordUtterance(null, 7000);
      heard = audio == null ? "" : Api.transcribe(wav(audio), lang);
      if (!heard.trim().isEmpty()) {
        broadcastState("said:" + heard);
      }
    }
    broadcastState("listening");
  }

  /** True when, apart from the name, fewer than three characters were heard. */
  private boolean onlyTheName(String heard) {
    // The simplified name is removed and whitespace ignored; a leftover of "ok" counts as only the
    // name, and "hello" does not.
    String left = NameMatcher.simplify(heard).replace(NameMatcher.simplify(name), "");
    return left.replaceAll("\\s+", "").length() < 3;
  }

  /** Raw 16 kHz mono signed PCM to WAV, for the server. */
  private static byte[] wav(byte[] pcm) {
    // The 44-byte header holds the RIFF size (data+36), fmt size 16, PCM format 1, one channel,
    // byte rate 32000, block align 2 and 16 bits. One second of PCM (32000 bytes) gives a RIFF
    // size of 32036.
    ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    h.put("RIFF".getBytes()).putInt(pcm.length + 36).put("WAVE".getBytes())
        .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes()).putInt(pcm.length);
    byte[] out = new byte[44 + pcm.length];
    System.arraycopy(h.array(), 0, out, 0, 44);
    System.arraycopy(pcm, 0, out, 44, pcm.length);
    return out;
  }

  private void beep() {
    try {
      // Volume 55 of 100 for 120 ms, released once played; any failure is ignored, so a missing beep
      // never ends a round.
      ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 55);
      tone.startTone(ToneGenerator.TONE_PROP_BEEP, 120);
      Thread.sleep(120);
      tone.release();
    } catch (Exception ignore) {
    }
  }

  // ---- speaking -----------------------------------------------------------

  private void say(String text) {
    if (text == null || text.trim().isEmpty()) {
      return;
    }
    // Markdown and bare links read out terribly; trim the worst of them
    String spoken = text.replaceAll("[*_#>`]", "").replaceAll("https?://\\S+", "").trim();
    try {
      // The server's audio is tried first; null or an exception other than a stop falls back to the
      // phone's engine.
      byte[] mp3 = Api.speak(spoken, lang);
      if (mp3 != null) {
        play(mp3);
        return;
      }
    } catch (InterruptedException e) {
      // Stopped during playback: nothing more is spoken
      return;
    } catch (Exception ignore) {
    }
    speakOnPhone(spoken);
  }

  private void play(byte[] mp3) throws Exception {
    // A single cache file is overwritten for each answer and played from its path.
    File f = new File(getCacheDir(), "answer.mp3");
    try (FileOutputStream o = new FileOutputStream(f)) {
      o.write(mp3);
    }
    CountDownLatch done = new CountDownLatch(1);
    MediaPlayer mp = new MediaPlayer();
    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
    mp.setDataSource(f.getAbsolutePath());
    mp.setOnCompletionListener(m -> done.countDown());
    // Returning true marks the error as handled; either listener releases the latch.
    mp.setOnErrorListener((m, w, e) -> {
      done.countDown();
      return true;
    });
    try {
      mp.prepare();
      mp.start();
      // A generous cap so an error that goes silent cannot hang the listening loop forever
      done.await(3, TimeUnit.MINUTES);
    } finally {
      // Released whether playback finished, failed, hit the cap or was stopped.
      mp.release();
    }
  }

  /** Spoken by the phone's own text-to-speech engine. */
  private void speakOnPhone(String text) {
    CountDownLatch init = new CountDownLatch(1);
    CountDownLatch done = new CountDownLatch(1);
    if (tts == null) {
      // The engine is created once and reused. The init latch counts down whatever the status, and
      // an existing engine does not wait.
      tts = new TextToSpeech(this, status -> init.countDown());
    } else {
      init.countDown();
    }
    try {
      // The await result is ignored, so speaking is attempted even if the engine is not ready
      // after 5 s.
      init.await(5, TimeUnit.SECONDS);
      tts.setLanguage(new Locale(lang));
      tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
        @Override public void onStart(String id) {
        }

        @Override public void onDone(String id) {
          done.countDown();
        }

        @Override public void onError(String id) {
          done.countDown();
        }
      });
      // QUEUE_FLUSH drops anything still queued. The utterance id makes the progress listener
      // fire, which releases the done latch; a request the engine rejects fires nothing.
      if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "answer") == TextToSpeech.SUCCESS) {
        done.await(3, TimeUnit.MINUTES);
      }
    } catch (InterruptedException ignore) {
    }
  }

  // ---- notification -------------------------------------------------------

  private Notification note(String text, boolean ongoing) {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The channel is created on first use with low importance, so updates make no sound.
    if (nm.getNotificationChannel(CHANNEL) == null) {
      NotificationChannel ch = new NotificationChannel(CHANNEL, getString(R.string.voice_channel), NotificationManager.IMPORTANCE_LOW);
      ch.setShowBadge(false);
      nm.createNotificationChannel(ch);
    }
    // Request codes 0 and 1 keep the open and stop PendingIntents apart.
    int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_btn_speak_now)
        .setContentTitle("Pelvavio")
        .setContentText(text)
        .setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
        .setOngoing(ongoing)
        .setOnlyAlertOnce(true);
    // Only ongoing notes get a stop button; error and locked notes can simply be dismissed.
    if (ongoing) {
      PendingIntent stopI = PendingIntent.getService(this, 1, new Intent(this, ListenService.class).setAction("stop"), flags);
      b.addAction(0, getString(R.string.voice_stop), stopI);
    }
    return b.build();
  }

  private void update(String text, boolean ongoing) {
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTE, note(text, ongoing));
  }

  // ---- what the UI sees ---------------------------------------------------

  /** At most every 150 ms: how loud it is, and what it last thought it heard. */
  private void level(double amp, String text) {
    // lastHeard is updated even when the broadcast is throttled, so the next broadcast carries it.
    if (text != null && !text.trim().isEmpty()) {
      lastHeard = text.trim();
    }
    long now = System.currentTimeMillis();
    if (now - lastLevelAt < 150) {
      return;
    }
    lastLevelAt = now;
    // 0 up to 1.2 times the room noise, 1 at 2500 above that
    float lv = (float) Math.min(1, Math.max(0, (amp - noise * 1.2) / 2500));
    sendBroadcast(new Intent(ACTION_LEVEL).setPackage(getPackageName())
        .putExtra("l", lv).putExtra("t", lastHeard));
  }

  private void broadcastState(String s) {
    // setPackage limits delivery to this app's own receivers.
    sendBroadcast(new Intent(ACTION_STATE).setPackage(getPackageName()).putExtra("state", s));
  }
}
