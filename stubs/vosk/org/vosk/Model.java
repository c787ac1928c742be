/*
 * Stand-in for Vosk's Model: a folder holding Debian's pocketsphinx US English model (en-us/,
 * cmudict-en-us.dict, en-us.lm.bin), which Recognizer hands to pocketsphinx.
 */
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model implements AutoCloseable {
  final File hmm;
  final File dict;
  final File lm;

  public Model(String path) throws IOException {
    hmm = new File(path, "en-us");
    dict = new File(path, "cmudict-en-us.dict");
    lm = new File(path, "en-us.lm.bin");
    if (!hmm.isDirectory() || !dict.isFile() || !lm.isFile()) {
      throw new IOException("Failed to create a model");
    }
  }

  /** Nothing to free: each Recognizer owns its decoder. */
  @Override public void close() {
  }
}
