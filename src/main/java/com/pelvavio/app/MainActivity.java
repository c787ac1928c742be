/*
 * The screen takes the name to listen for and starts or stops ListenService with one button. The
 * button's label follows the static ListenService.running flag. That flag is read again on each
 * onStart and on each state broadcast. The status line shows the "state" extra of the last
 * ACTION_STATE broadcast received, and the receiver is live only between onStart and onStop.
 * Starting needs the microphone permission; when it is missing, permissions are asked for first,
 * and a grant calls toggle again.
 */
package com.pelvavio.app;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Locale;

/** The app's screen: the name to listen for, a start/stop button and the service's last state. */
public class MainActivity extends Activity {
  private EditText name;
  private Button toggle;
  private TextView status;

  private final BroadcastReceiver states = new BroadcastReceiver() {
    @Override public void onReceive(Context c, Intent in) {
      status.setText(in.getStringExtra("state"));
      showToggle();
    }
  };

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    setContentView(R.layout.main);
    name = findViewById(R.id.name);
    toggle = findViewById(R.id.toggle);
    status = findViewById(R.id.status);
    // Prefills the name saved in the "voice" preferences, or "Pelvavio" when none is saved.
    name.setText(getSharedPreferences("voice", MODE_PRIVATE).getString("name", "Pelvavio"));
    toggle.setOnClickListener(v -> toggle());
  }

  @Override protected void onStart() {
    super.onStart();
    // Not exported, so only broadcasts from inside the app reach it; states sent while the screen
    // is stopped are never shown.
    ContextCompat.registerReceiver(this, states, new IntentFilter(ListenService.ACTION_STATE), ContextCompat.RECEIVER_NOT_EXPORTED);
    showToggle();
  }

  @Override protected void onStop() {
    // Pairs with the registration in onStart; without it a second onStart would register the same
    // receiver again.
    unregisterReceiver(states);
    super.onStop();
  }

  private void showToggle() {
    // The label comes from the service's flag, not from the state text, so it is right even before
    // any broadcast arrives.
    toggle.setText(ListenService.running ? R.string.voice_stop : R.string.start);
  }

  /**
   * Three cases: a running service is stopped; a missing microphone permission is requested;
   * otherwise the service starts with the typed name and the device language code, such as "en".
   */
  private void toggle() {
    if (ListenService.running) {
      ListenService.stop(this);
    } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      // Asks for notifications too, but onRequestPermissionsResult checks only the first result,
      // the microphone.
      requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS}, 1);
    } else {
      ListenService.start(this, name.getText().toString(), Locale.getDefault().getLanguage());
    }
  }

  /**
   * The request code is not checked. An empty result, as when the dialog is dismissed, does
   * nothing; a microphone grant re-enters toggle, which now passes the permission check.
   */
  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
      toggle();
    }
  }
}
