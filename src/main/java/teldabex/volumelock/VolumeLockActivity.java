/*
 * Shows a lock button and a banner ad, and passes each button tap to the running VolumeService.
 * Lock state lives in three places: this activity's field, the "__LOCKED__" preference and the
 * service's own field. On a tap, the activity writes the preference and updates its icon before
 * the service flips and saves its own flag.
 */
package teldabex.volumelock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import io.fabric.sdk.android.Fabric;

public class VolumeLockActivity extends AppCompatActivity {

  private static final String LOG_TAG = VolumeLockActivity.class.getSimpleName();
  private ImageView lockButton;
  private boolean isLocked;
  private Intent volumeServiceIntent;
  private AdView adView;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    Fabric.with(this, new Crashlytics());
    setContentView(R.layout.activity_lock_volume);
    // Only the exact string "yes" counts as locked; any other stored value reads as unlocked.
    isLocked = PrefUtils.getFromPrefs(getApplicationContext(), "__LOCKED__", "no").equals("yes");
    lockButton = (ImageView) findViewById(R.id.lock_button);
    adView = (AdView)findViewById(R.id.adView);

    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);

    // The unlocked case sets no image here, leaving whatever image the layout supplies.
    if (isLocked) {
      lockButton.setImageResource(R.drawable.ic_lock_white_48dp);
    }

    startVolumeService();


  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_volume_lock, menu);
    return true;
  }

  private boolean isLocked() {
    return isLocked;
  }

  public void onLockToggle(View v) {

    VolumeService service = getService();
    if (service == null) {
      startVolumeService();
      // The service is not up yet; the lock can be toggled once it runs.
      return;
    }
    if (isLocked()) {
      isLocked = false;
      PrefUtils.saveToPrefs(getApplicationContext(), "__LOCKED__", "no");
      lockButton.setImageResource(R.drawable.ic_lock_open_white_48dp);


    } else {
      isLocked = true;
      lockButton.setImageResource(R.drawable.ic_lock_white_48dp);
      PrefUtils.saveToPrefs(getApplicationContext(), "__LOCKED__", "yes");


    }
    // The service toggles its own flag rather than taking this one, so the two stay in step only
    // while both began from the same preference value.
    service.notifyLockedToggle();

  }

  private void startVolumeService() {
    Intent volumeServiceIntent = new Intent(getApplicationContext(), VolumeService.class);
    startService(volumeServiceIntent);
  }

  /**
   * Returns the running service instance or null. When none exists, it requests a start, then
   * waits up to 5 ms on this activity's monitor before reading the static instance again.
   */
  private VolumeService getService() {
    VolumeService service = VolumeService.getInstance();
    if (service == null) {
      startVolumeService();
    }
    // Briefly wait before fetching the running service instance
    try {
      // wait needs the monitor held, hence the synchronized block; an interrupt only cuts the wait
      // short, and the instance is read either way.
      synchronized (VolumeLockActivity.this) {
        VolumeLockActivity.this.wait(5);
      }
    } catch (InterruptedException e) {
    }

    return VolumeService.getInstance();
  }

}
