/*
 * Robolectric tests of VolumeService's hold on volumes. While locked, a settings change report
 * makes it restore all three streams, show a toast unless __NOTIFY__ is false, and restore again
 * five seconds later. The service also reloads a saved lock on create, hands itself out through
 * its binder, clears its instance on destroy, and is started once by each of two boot receivers.
 * lockedAt sets the levels before creating the service and toggles the lock, and changeMedia then
 * plays the system's change report against that lock.
 */
package teldabex.volumelock;

import static android.media.AudioManager.STREAM_ALARM;
import static android.media.AudioManager.STREAM_MUSIC;
import static android.media.AudioManager.STREAM_RING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VolumeServiceTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final AudioManager audio = app.getSystemService(AudioManager.class);

  /** Plays the system reporting a change: media moves to the given level. */
  private void changeMedia(int level) {
    // Toasts are reset so that later checks count only what this change caused. notifyChange on
    // Settings.System.CONTENT_URI imitates the system's report, and idling the main looper runs
    // the observer callbacks that report posts.
    ShadowToast.reset();
    audio.setStreamVolume(STREAM_MUSIC, level, 0);
    app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private ServiceController<VolumeService> lockedAt(int media, int ring, int alarm) {
    audio.setStreamVolume(STREAM_MUSIC, media, 0);
    audio.setStreamVolume(STREAM_RING, ring, 0);
    audio.setStreamVolume(STREAM_ALARM, alarm, 0);
    ServiceController<VolumeService> controller = Robolectric.buildService(VolumeService.class).create();
    // The lock is toggled after the volumes are set, so the levels passed in are the ones held.
    // The controller is returned so a test can destroy the service.
    controller.get().notifyLockedToggle();
    return controller;
  }

  @Test
  public void holdRestoresChangedVolumesNowAndFiveSecondsLater() {
    lockedAt(3, 2, 4);
    // Ring is changed without any report, and only the media change is reported. Ring still ends
    // at 2, so one report restores every stream, not just the one that moved.
    audio.setStreamVolume(STREAM_RING, 6, 0);
    changeMedia(10);
    assertEquals(3, audio.getStreamVolume(STREAM_MUSIC));
    assertEquals(2, audio.getStreamVolume(STREAM_RING));
    assertEquals(4, audio.getStreamVolume(STREAM_ALARM));
    assertEquals(app.getString(R.string.volume_locked_message), ShadowToast.getTextOfLatestToast());

    // Music moves to 9 with no report, yet after five seconds of looper time it is back at 3. The
    // delayed pass restores on its own, without the observer.
    audio.setStreamVolume(STREAM_MUSIC, 9, 0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals(3, audio.getStreamVolume(STREAM_MUSIC));
  }

  @Test
  public void holdShowsNoToastWhenNotifyIsOff() {
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("__NOTIFY__", false).commit();
    lockedAt(3, 2, 4);
    changeMedia(10);
    assertEquals(3, audio.getStreamVolume(STREAM_MUSIC));
    assertEquals(0, ShadowToast.shownToastCount());
  }

  @Test
  public void restoresSavedLockOnCreate() {
    // Volumes are stored as strings, the way the activity saves them. Creating the service alone,
    // with no tap, applies them and puts it in the foreground.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("__LOCKED__", "yes")
        .putString("__MEDIA_VOLUME__", "3").putString("__RINGER_VOLUME__", "2")
        .putString("__ALARM_VOLUME__", "4").commit();
    ServiceController<VolumeService> controller = Robolectric.buildService(VolumeService.class).create();
    assertEquals(3, audio.getStreamVolume(STREAM_MUSIC));
    assertEquals(2, audio.getStreamVolume(STREAM_RING));
    assertEquals(4, audio.getStreamVolume(STREAM_ALARM));
    assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
  }

  @Test
  public void bindHandsOutTheRunningService() {
    VolumeService service = Robolectric.buildService(VolumeService.class).create().get();
    assertSame(service, ((VolumeService.VolumeServiceBinder) service.onBind(new Intent())).getService());
  }

  @Test
  public void destroyStopsRestoring() {
    // First case: a service destroyed without ever locking clears the instance. Second case: after
    // a locked service is destroyed, a change to 10 stays and no toast is shown.
    Robolectric.buildService(VolumeService.class).create().destroy();
    assertNull(VolumeService.getInstance());

    lockedAt(3, 2, 4).destroy();
    assertNull(VolumeService.getInstance());
    changeMedia(10);
    assertEquals(10, audio.getStreamVolume(STREAM_MUSIC));
    assertEquals(0, ShadowToast.shownToastCount());
  }

  @Test
  public void bootStartsVolumeServiceThroughBothReceivers() {
    // Two started services are expected, one for each boot receiver, and both must name
    // VolumeService.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(VolumeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertEquals(VolumeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }
}
