/*
 * Stand-in for Vosk's LibVosk: the served Vosk jar has no Arm library, so recognition is handed to
 * Debian's pocketsphinx (libpocketsphinx.so.3), reached through JNA.
 */
package org.vosk;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public class LibVosk {

  /** The part of pocketsphinx's C API that Recognizer uses. */
  interface Sphinx extends Library {
    Pointer ps_args();

    Pointer cmd_ln_parse_r(Pointer inout, Pointer defn, int argc, String[] argv, int strict);

    int cmd_ln_free_r(Pointer config);

    Pointer ps_init(Pointer config);

    int ps_start_utt(Pointer ps);

    int ps_process_raw(Pointer ps, short[] data, long samples, int noSearch, int fullUtt);

    int ps_get_in_speech(Pointer ps);

    String ps_get_hyp(Pointer ps, IntByReference score);

    int ps_end_utt(Pointer ps);

    int ps_free(Pointer ps);
  }

  static final Sphinx PS = Native.load("libpocketsphinx.so.3", Sphinx.class);

  static volatile LogLevel level;

  /** WARNINGS sends pocketsphinx's own log to /dev/null for every recognizer made after it. */
  public static void setLogLevel(LogLevel l) {
    level = l;
  }
}
