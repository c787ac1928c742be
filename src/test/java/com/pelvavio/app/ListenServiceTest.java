/*
 * Runs ListenService under Robolectric against a separate process that runs stubs/Server.java on a
 * free port. The microphone is fed synthesised speech through ShadowAudioRecord at real-time pace.
 * A receiver records each state string in order in states and every other broadcast in others, and
 * await pumps the main looper until a condition on states holds or two minutes pass. Api.server is
 * static and shared, so each test starts from the class server's address. Tests that need requests
 * to fail point it at a port where nothing listens. After each test every started service is
 * destroyed and its worker threads are joined.
 */
package com.pelvavio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioRecord;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/** ListenService as MainActivity starts it, with the server stand-in (stubs/Server.java) on a free port. */
@RunWith(RobolectricTestRunner.class)
public class ListenServiceTest {
  /**
   * One server process serves the whole class and is killed in stopServer.
   */
  private static Process server;
  /**
   * Kept because startServer overwrites Api.server and tests move it elsewhere; listen restores it
   * before each test.
   */
  private static String address;

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> states = new ArrayList<>();
  private final List<Intent> others = new ArrayList<>();
  private final List<ServiceController<ListenService>> services = new ArrayList<>();

  @BeforeClass public static void startServer() throws Exception {
    // An empty flag starts the server unlocked.
    server = startServer("");
    address = Api.server;
  }

  @AfterClass public static void stopServer() {
    server.destroy();
  }

  /** Runs java stubs/Server.java on a free port, as its users start it, and points Api there. */
  private static Process startServer(String flag) throws Exception {
    int port = freePort();
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Server.java", "" + port, flag)
        .redirectErrorStream(true).start();
    // Waits for the first line the server prints, which comes after it has started listening, so
    // no request is sent before the port is bound.
    new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
    Api.server = "http://localhost:" + port;
    return p;
  }

  /**
   * Binds port 0 to get an unused port and closes it at once, so a port is returned where nothing
   * is listening until a server takes it.
   */
  private static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /**
   * The previous test may have left Api.server on a dead port, so it is reset here.
   */
  @Before public void listen() {
    Api.server = address;
    BroadcastReceiver r = new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent in) {
        // State broadcasts carry a "state" extra; level and chat broadcasts do not, and go to
        // others.
        if (in.hasExtra("state")) {
          states.add(in.getStringExtra("state"));
        } else {
          others.add(in);
        }
      }
    };
    IntentFilter f = new IntentFilter(ListenService.ACTION_STATE);
    f.addAction(ListenService.ACTION_LEVEL);
    f.addAction(ListenService.ACTION_CHAT);
    app.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED);
    // An empty clip means the microphone hears only zeros unless a test sets speech.
    microphone(new byte[0]);
    // Every played file reports a length of 500 ms and no preparation delay, so answer playback
    // can finish under Robolectric.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
  }

  /**
   * Destroys each service the test started, including ones already stopped by themselves.
   */
  @After public void stopServices() throws Exception {
    for (ServiceController<ListenService> s : services) {
      s.destroy();
    }
    // the workers end here, so none of their states reach the next test
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      // Waits up to a minute for each worker thread with this name.
      if (t.getName().equals("pelvavio-voice")) {
        t.join(60_000);
      }
    }
  }

  /** From now on, the microphone hears this 16 kHz PCM in real time, then silence. */
  private static void microphone(byte[] pcm) {
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      // The read position carries across calls, so the clip plays once; past its end every byte is
      // zero.
      int at = 0;

      @Override public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
        for (int i = 0; i < len; i++, at++) {
          buf[off + i] = at < pcm.length ? pcm[at] : 0;
        }
        try {
          // At 16 kHz, 16-bit mono is 32 bytes per millisecond, so a 3200-byte read sleeps 100 ms,
          // as long as the sound lasts.
          Thread.sleep(len / 32);
        } catch (InterruptedException e) {
          // Keeps the interrupt flag set so the reading thread can still see it.
          Thread.currentThread().interrupt();
        }
        return len;
      }
    });
  }

  /** Festival's voice saying the text, as 16 kHz mono PCM, then a second of silence. */
  private static byte[] speech(String text) throws Exception {
    // The text is passed as $0 so it stays out of the script. sox turns the wave into raw 16 kHz
    // signed 16-bit little-endian mono, and pad 0 1 adds one second of silence at the end.
    Process p = new ProcessBuilder("sh", "-c", "f=$(mktemp); echo \"$0\" | text2wave -eval '(voice_cmu_us_slt_arctic_hts)' -o $f;"
        + " sox $f -t raw -r 16000 -c 1 -b 16 -e signed -L - pad 0 1; rm $f", text).start();
    return p.getInputStream().readAllBytes();
  }

  private ServiceController<ListenService> start(Intent in) {
    // Calls onCreate and then onStartCommand with flags 0 and start id 1, and keeps the controller
    // so stopServices can destroy it.
    ServiceController<ListenService> s = Robolectric.buildService(ListenService.class, in).create().startCommand(0, 1);
    services.add(s);
    return s;
  }

  private Intent intent(String name, String lang) {
    return new Intent(app, ListenService.class).putExtra("name", name).putExtra("lang", lang);
  }

  /** Runs the main looper until the states seen satisfy the condition. */
  private void await(Predicate<List<String>> done) throws Exception {
    // Each pass first checks the condition, then fails once two minutes have passed. It then idles
    // the main looper for 20 ms so queued broadcasts reach the receiver, and sleeps 20 ms so
    // worker threads can progress.
    for (long end = System.currentTimeMillis() + 120_000; !done.test(states); Thread.sleep(20)) {
      assertTrue("timed out; states " + states, System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
  }

  private String noteText() {
    // Reads the notification posted with id 8 through the shadow NotificationManager.
    Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8);
    return n.extras.getString(Notification.EXTRA_TEXT);
  }

  @Test public void startStoresNameAndLanguageAndGoesForeground() throws Exception {
    // Nothing listens here, so no model can be downloaded.
    Api.server = "http://localhost:" + freePort();
    ListenService.start(app, "Max", "en");
    Intent sent = shadowOf(app).getNextStartedService();
    assertEquals("Max", app.getSharedPreferences("voice", 0).getString("name", null));
    assertEquals("en", app.getSharedPreferences("voice", 0).getString("lang", null));
    // The delivered intent gets a blank name and an unknown language. The notification still names
    // Max, which fixes that those extras do not replace the stored name.
    ListenService s = start(sent.putExtra("name", " ").putExtra("lang", "x")).get();
    Notification note = shadowOf(s).getLastForegroundNotification();
    assertEquals("Listening for Max", note.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Stop", note.actions[0].title);
    assertTrue(ListenService.running);
    await(st -> st.contains("loading"));

    // a sticky restart has no intent
    note = shadowOf(start(null).get()).getLastForegroundNotification();
    assertEquals("Listening for Max", note.extras.getString(Notification.EXTRA_TEXT));
  }

  /**
   * The Stop action's saved intent is delivered as a second start command with id 2. The service
   * must stop itself and report "stopped". A later stopService from ListenService.stop, followed
   * by destroy, must report "off" and clear running.
   */
  @Test public void stopActionAndStopEndTheService() throws Exception {
    Api.server = "http://localhost:" + freePort();
    ServiceController<ListenService> c = start(intent("Max", "en"));
    Notification note = shadowOf(c.get()).getLastForegroundNotification();
    c.withIntent(shadowOf(note.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
    assertTrue(shadowOf(c.get()).isStoppedBySelf());
    await(st -> st.contains("stopped"));

    ListenService.stop(app);
    assertEquals(ListenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    c.destroy();
    await(st -> st.contains("off"));
    assertFalse(ListenService.running);
  }

  @Test public void modelIsDownloadedOnce() throws Exception {
    start(intent("Jarvis", "en"));
    await(st -> st.contains("listening"));
    // The download must reach 100 percent before the last "loading" state.
    assertTrue(states.toString(), states.indexOf("download:100") < states.lastIndexOf("loading"));
    services.remove(0).destroy();
    states.clear();
    // The second start finds the unpacked model folder, so no download states may appear.
    start(intent("Jarvis", "en"));
    await(st -> st.contains("listening"));
    assertFalse(states.toString(), states.stream().anyMatch(st -> st.startsWith("download:")));
  }

  @Test public void nameQuestionAnswerAndBackToListening() throws Exception {
    // A sentence without the name is followed by a question that starts with it; the PCM of the
    // two is joined.
    byte[] other = speech("What time is it?");
    byte[] question = speech("Jarvis, what is the capital of France?");
    byte[] both = new byte[other.length + question.length];
    System.arraycopy(other, 0, both, 0, other.length);
    System.arraycopy(question, 0, both, other.length, question.length);
    microphone(both);
    ListenService s = start(intent("Jarvis", "en")).get();
    // Waits until an answer has been spoken and the service is listening again.
    await(st -> st.contains("talking") && st.get(st.size() - 1).equals("listening"));

    // The first "said:" state, which must hold the question and come straight after the first
    // "hearing".
    int said = states.indexOf(states.stream().filter(st -> st.startsWith("said:")).findFirst().orElse(""));
    assertTrue(states.toString(), states.get(said).contains("capital of france"));
    assertEquals(states.toString(), states.indexOf("hearing"), said - 1);
    assertEquals(List.of("thinking", "talking", "hearing"), states.subList(said + 1, said + 4));
    assertTrue(others.stream().anyMatch(in -> ListenService.ACTION_CHAT.equals(in.getAction())));
    // The sentence without the name must still arrive in a broadcast's "t" extra.
    assertTrue(others.stream().anyMatch(in -> String.valueOf(in.getStringExtra("t")).contains("time")));
    // The spoken answer is kept in the cache folder and must hold real MP3 data.
    assertTrue(new File(s.getCacheDir(), "answer.mp3").length() > 1000);
    assertEquals("Listening for Jarvis", noteText());
  }

  @Test public void aNameChangedWhileListeningIsHeardFromTheNextRound() throws Exception {
    // a model whose vocabulary holds both names, so the wait listens with the name's grammar
    File model = VoskModels.ensure(app, "en", pct -> { });
    new File(model, "graph").mkdir();
    Files.writeString(new File(model, "graph/words.txt").toPath(), "computer 1\njarvis 2\n");
    ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    pcm.write(speech("Jarvis, what is the capital of France?"));
    // 320000 bytes at 32000 bytes a second is ten seconds of silence between the two questions.
    pcm.write(new byte[32000 * 10]);
    pcm.write(speech("Computer, what time is it?"));
    microphone(pcm.toByteArray());
    ServiceController<ListenService> c = start(intent("Jarvis", "en"));
    // The first level broadcast shows the microphone is being read before the name is changed.
    await(st -> others.stream().anyMatch(in -> ListenService.ACTION_LEVEL.equals(in.getAction())));
    // A start command with a new name reaches the running service; the second question, said with
    // that name, must be transcribed.
    c.withIntent(intent("Computer", "en")).startCommand(0, 2);
    await(st -> st.stream().anyMatch(x -> x.startsWith("said:") && x.contains("time")));
  }

  /**
   * Three failures must each stop the service and leave a message: a locked account, a language
   * with no model, and a microphone whose reads fail.
   */
  @Test public void lockedAccountMissingModelOrFailingMicrophoneStopsTheService() throws Exception {
    Process locked = startServer("--locked");
    try {
      ListenService s = start(intent("Jarvis", "en")).get();
      await(st -> shadowOf(s).isStoppedBySelf());
      assertEquals("Your account is locked", noteText());
    } finally {
      // Killed even when an assertion fails, so the locked server does not outlive the test.
      locked.destroy();
    }
    // startServer pointed Api.server at the locked server; the normal one answers 404 for the
    // model of "xx".
    Api.server = address;
    ListenService s = start(intent("Jarvis", "xx")).get();
    await(st -> shadowOf(s).isStoppedBySelf());
    assertEquals("Hands-free mode stopped: no microphone or no speech model", noteText());

    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
        // Every read fails at once, as if the microphone had gone away.
        return AudioRecord.ERROR_DEAD_OBJECT;
      }
    });
    ListenService failing = start(intent("Jarvis", "en")).get();
    // The wake lock must also be released once the service has stopped.
    await(st -> shadowOf(failing).isStoppedBySelf() && !ShadowPowerManager.getLatestWakeLock().isHeld());
    assertEquals("Hands-free mode stopped: no microphone or no speech model", noteText());
  }

  @Test public void failedRoundReportsErrorAndListensOn() throws Exception {
    microphone(speech("Jarvis, what is the capital of France?"));
    start(intent("Jarvis", "en"));
    await(st -> st.contains("listening"));
    // Moving the server after listening has begun makes the question's requests fail; the service
    // must report an error and listen again.
    Api.server = "http://localhost:" + freePort();
    await(st -> st.stream().anyMatch(x -> x.startsWith("error:")) && st.get(st.size() - 1).equals("listening"));
  }
}
