/*
 * Stand-in for Vosk's LogLevel; recognition is handed to Debian's pocketsphinx (see LibVosk).
 */
package org.vosk;

/** How much the recognizer logs; only WARNINGS is used, and it keeps pocketsphinx's log quiet. */
public enum LogLevel {
  WARNINGS
}
