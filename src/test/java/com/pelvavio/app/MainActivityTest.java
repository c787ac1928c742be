/*
 * Drives MainActivity under Robolectric with the microphone permission granted. A click with a
 * typed name must start ListenService with that name, a state broadcast must show in the status
 * line, and a click while running is set must stop the service. Robolectric only records the start
 * and the stop, so no service really runs.
 */
package com.pelvavio.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * running is static and this test sets it by hand, so it is cleared to keep it from leaking into
   * other tests.
   */
  @After public void reset() {
    ListenService.running = false;
  }

  @Test public void buttonStartsAndStopsTheService() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity a = c.get();
    EditText name = a.findViewById(R.id.name);
    // No name is saved yet, so the default is shown.
    assertEquals("Pelvavio", name.getText().toString());
    name.setText("Jarvis");
    a.findViewById(R.id.toggle).performClick();
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(ListenService.class.getName(), started.getComponent().getClassName());
    assertEquals("Jarvis", started.getStringExtra("name"));

    // The start was only recorded, so the flag is set by hand to make the next click take the stop
    // branch.
    ListenService.running = true;
    // Addressed to the app's own package, since the screen's receiver is not exported.
    app.sendBroadcast(new Intent(ListenService.ACTION_STATE).setPackage(app.getPackageName()).putExtra("state", "listening"));
    // Delivers the queued broadcast to the receiver on the main thread.
    shadowOf(a.getMainLooper()).idle();
    assertEquals("listening", a.<android.widget.TextView>findViewById(R.id.status).getText().toString());
    a.findViewById(R.id.toggle).performClick();
    assertEquals(ListenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }
}
