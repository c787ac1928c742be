/*
 * Checks that NameMatcher matches by sound: across a split word, through punctuation and folded
 * spellings, and not for a different first letter or blank text. It also calls ListenService's
 * private onlyTheName through reflection.
 */
package com.pelvavio.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class NameMatcherTest {

  @Test public void hearsTheNameBySound() {
    assertTrue(new NameMatcher("Jarvis").heardIn("jarvis what time is it"));
    // "pel" and "vavio" are joined into "pelvavio", which equals the simplified name.
    assertTrue(new NameMatcher("Pelvavio").heardIn("hey pel vavio"));
    // "Jarvys!" loses the "!" and y becomes i, giving "jarvis".
    assertTrue(new NameMatcher("Jarvis").heardIn("Jarvys!"));
    // ph folds to f, so both become "filip".
    assertTrue(new NameMatcher("Philip").heardIn("filip"));
    // "travis" differs from "jarvis" after simplifying, and so does no joined run.
    assertFalse(new NameMatcher("Jarvis").heardIn("travis what time is it"));
    // Blank text returns false before any splitting.
    assertFalse(new NameMatcher("Jarvis").heardIn(" "));
  }

  @Test public void onlyTheNameCountsWhatIsLeft() {
    // Built but not created; the private name field is set by reflection instead.
    ListenService s = Robolectric.buildService(ListenService.class).get();
    ReflectionHelpers.setField(s, "name", "Jarvis");
    assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(s, "onlyTheName", ClassParameter.from(String.class, "Jarvis ok")));
    assertFalse(ReflectionHelpers.<Boolean>callInstanceMethod(s, "onlyTheName", ClassParameter.from(String.class, "Jarvis hello")));
  }
}
