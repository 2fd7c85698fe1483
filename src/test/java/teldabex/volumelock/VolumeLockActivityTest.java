/*
 * Robolectric tests that tap VolumeLockActivity's lock button and check three things: which icon
 * it shows, which preference keys it writes, and the foreground notification that VolumeService
 * posts. Locking needs a running service, so tapLock builds the service before the activity. It
 * then sets known stream volumes (3, 2, 4) just before the click, and those become the saved
 * values. The prefs and audio fields use the same application as the activity, which lets a test
 * seed or inspect what the activity reads and writes.
 */
package teldabex.volumelock;

import static android.media.AudioManager.STREAM_ALARM;
import static android.media.AudioManager.STREAM_MUSIC;
import static android.media.AudioManager.STREAM_RING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VolumeLockActivityTest {

  private final SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  private final AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
  private VolumeService service;

  /**
   * Reads the drawable resource the lock button's image was created from, so the open and closed
   * lock icons can be told apart by resource id instead of by comparing bitmaps.
   */
  private static int imageOf(VolumeLockActivity activity) {
    ImageView lockButton = (ImageView) activity.findViewById(R.id.lock_button);
    return shadowOf(lockButton.getDrawable()).getCreatedFromResId();
  }

  @Test
  public void startShowsLockButtonAndAdAndStartsService() {
    VolumeLockActivity activity = Robolectric.buildActivity(VolumeLockActivity.class).setup().get();
    assertEquals(R.drawable.ic_lock_open_white_48dp, imageOf(activity));
    assertNotNull(activity.findViewById(R.id.adView));
    assertEquals(VolumeService.class.getName(),
        shadowOf(activity).getNextStartedService().getComponent().getClassName());

    // commit() writes at once, so the second activity reads the locked flag when it starts and
    // shows the closed lock.
    prefs.edit().putString("__LOCKED__", "yes").commit();
    activity = Robolectric.buildActivity(VolumeLockActivity.class).setup().get();
    assertEquals(R.drawable.ic_lock_white_48dp, imageOf(activity));
  }

  /** Starts the service and the screen at known volumes, then taps the lock button. */
  private VolumeLockActivity tapLock() {
    service = Robolectric.buildService(VolumeService.class).create().get();
    VolumeLockActivity activity = Robolectric.buildActivity(VolumeLockActivity.class).setup().get();
    // Volumes are set after the activity is set up, so the tap must read them at click time: music
    // 3 is saved as "3", ring 2 as "2", alarm 4 as "4".
    audio.setStreamVolume(STREAM_MUSIC, 3, 0);
    audio.setStreamVolume(STREAM_RING, 2, 0);
    audio.setStreamVolume(STREAM_ALARM, 4, 0);
    activity.findViewById(R.id.lock_button).performClick();
    return activity;
  }

  @Test
  public void tapLocksVolumesAndGoesForeground() {
    VolumeLockActivity activity = tapLock();
    assertEquals(R.drawable.ic_lock_white_48dp, imageOf(activity));
    assertEquals("yes", prefs.getString("__LOCKED__", null));
    assertEquals("3", prefs.getString("__MEDIA_VOLUME__", null));
    assertEquals("2", prefs.getString("__RINGER_VOLUME__", null));
    assertEquals("4", prefs.getString("__ALARM_VOLUME__", null));
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals(activity.getString(R.string.app_name), shadowOf(notification).getContentTitle());
    assertEquals(activity.getString(R.string.notification_message), shadowOf(notification).getContentText());
    assertEquals(VolumeLockActivity.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void tapWithNoServiceRunningLeavesLockOff() {
    // A service that was created and then destroyed leaves none running, so the tap cannot lock.
    // The icon stays open, and __LOCKED__ is either absent or "no".
    Robolectric.buildService(VolumeService.class).create().destroy();
    VolumeLockActivity activity = Robolectric.buildActivity(VolumeLockActivity.class).setup().get();
    activity.findViewById(R.id.lock_button).performClick();
    assertEquals(R.drawable.ic_lock_open_white_48dp, imageOf(activity));
    assertEquals("no", prefs.getString("__LOCKED__", "no"));
  }

  @Test
  public void secondTapUnlocks() {
    VolumeLockActivity activity = tapLock();
    activity.findViewById(R.id.lock_button).performClick();
    assertEquals(R.drawable.ic_lock_open_white_48dp, imageOf(activity));
    assertEquals("no", prefs.getString("__LOCKED__", null));
    // The second tap takes the service out of the foreground and removes its notification.
    assertTrue(shadowOf(service).isForegroundStopped());
    assertTrue(shadowOf(service).getNotificationShouldRemoved());
    // Once unlocked, a reported settings change must not restore the old music level. Idling runs
    // any observer callback that was posted, so music still being 9 afterwards shows that nothing
    // put it back to 3.
    audio.setStreamVolume(STREAM_MUSIC, 9, 0);
    activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
    shadowOf(activity.getMainLooper()).idle();
    assertEquals(9, audio.getStreamVolume(STREAM_MUSIC));
  }
}
