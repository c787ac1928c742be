package com.pelvavio.app;

import java.text.Normalizer;
import java.util.Locale;

/** Whether a name was heard in recognised text, judged by how it sounds rather than how it is spelt. */
public class NameMatcher {

  /** The simplified name without its spaces. */
  private final String name;

  public NameMatcher(String name) {
    this.name = simplify(name).replace(" ", "");
  }

  /** True when one heard word, or a run of neighbouring words joined, sounds like the name. */
  public boolean heardIn(String text) {
    if (text == null || text.trim().isEmpty()) {
      return false;
    }
    String[] words = simplify(text).split(" ");
    for (int i = 0; i < words.length; i++) {
      String run = "";
      for (int j = i; j < words.length && run.length() < name.length(); j++) {
        run += words[j];
        if (run.equals(name)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * One written form for what sounds alike: lower case without accents, words of letters and digits
   * split by single spaces, and spellings that sound the same folded into one.
   */
  public static String simplify(String s) {
    String t = Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    t = t.replaceAll("[^\\p{L}\\p{Nd}]+", " ").trim();
    return t.replace("ph", "f").replace("ck", "k").replaceAll("c(?=[aou])", "k").replace('y', 'i').replace('z', 's')
        .replace("ij", "ei").replaceAll("dt?\\b", "t").replaceAll("(\\p{L})\\1+", "$1");
  }
}
