/*
 * Holds the ring, media and alarm volumes at snapshot levels while locked. notifyLockedToggle
 * flips the flag and records the current volumes in fields and preferences. It then either
 * registers a settings observer and goes foreground, or undoes both. Each observed settings change
 * runs adjustVolume, which resets any stream that differs from its snapshot, and runs it again 5
 * seconds later. onCreate reloads the flag and snapshots from preferences, so a restarted service
 * resumes the lock.
 */
package teldabex.volumelock;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

public class VolumeService extends Service
{
  /**
   * Set in onCreate and cleared in onDestroy; VolumeLockActivity reads it to reach the service
   * without binding.
   */
  private static VolumeService instance;
  private static final String LOG_TAG = VolumeService.class.getSimpleName();

  /**
   * Locked target levels per stream, in the AudioManager index units returned by getStreamVolume.
   */
  private int media;
  private int ring;
  private int alarm;
  private boolean isLocked;
  private boolean isForeground = false;
  private IBinder binder = new VolumeServiceBinder();
  static private final int NOTIFICATION_ID = 285478236;
  private AudioManager audioManager;
  private ContentObserver mediaObserver;
  /**
   * Created in onCreate, so delayed re-checks run on that thread's looper; its queue is cleared on
   * unlock.
   */
  private Handler verifyWorked;


  public static VolumeService getInstance()
  {
    return instance;
  }

  @Override
  public void onCreate()
  {
    Log.d(LOG_TAG, "VolumeService started");
    isLocked = PrefUtils.getFromPrefs(getApplicationContext(), "__LOCKED__", "no").equals("yes");
    // parseInt throws NumberFormatException if a stored volume is not a decimal integer.
    media = Integer.parseInt(PrefUtils.getFromPrefs(getApplicationContext(), "__MEDIA_VOLUME__", "15"));
    ring = Integer.parseInt(PrefUtils.getFromPrefs(getApplicationContext(), "__RINGER_VOLUME__", "7"));
    alarm = Integer.parseInt(PrefUtils.getFromPrefs(getApplicationContext(), "__ALARM_VOLUME__", "7"));
    audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    instance = this;
    verifyWorked = new Handler();
    // Resumes a saved lock: re-registers the observer, which also restores the snapshot volumes at
    // once, and posts the ongoing notification.
    if (isLocked)
    {
      subscribeToContent();
      if (!isForeground)
      {
        startForeground();
      }
    }

  }
  @Override
  @Nullable
  public IBinder onBind(Intent intent)
  {
    return binder;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    try
    {
      // A NullPointerException from unregistering is swallowed, so instance is still cleared
      // below.
      getApplicationContext().getContentResolver().unregisterContentObserver(mediaObserver);

    } catch (NullPointerException n)
    {
    }

    Log.d(LOG_TAG, "VolumeService destroyed");
    instance = null;
  }


  private void startForeground()
  {
    if (! isForeground)
    {
      Intent notificationIntent = new Intent(this, VolumeLockActivity.class);


      PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);



      Notification notification = new NotificationCompat.Builder(this)
              .setSmallIcon(R.drawable.ic_stat_ic_lock_black_48dp)
              .setContentTitle(getResources().getString(R.string.app_name))
              .setContentText(getResources().getString(R.string.notification_message))
              .setContentIntent(pendingIntent).build();


      startForeground(NOTIFICATION_ID, notification);
      isForeground = true;
    }
  }
  private void stopForeground()
  {
    stopForeground(true);
    isForeground = false;
  }


  /**
   * Restores the locked ring, media and alarm volumes if any of them changed.
   */
  private void adjustVolume()
  {
    // A SecurityException from any setStreamVolume call skips the remaining streams and the notify
    // toast, and a fixed error toast is shown instead.
    try {
      int curmedia = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      int curring = audioManager.getStreamVolume(AudioManager.STREAM_RING);
      int curalarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);

      // Example: the snapshot ring is 5 and the user raises it to 6. Ring is set back to 5 with
      // FLAG_SHOW_UI, which shows the volume panel, and changed becomes true.
      boolean changed = false;
      if (curring != ring) {
        audioManager.setStreamVolume(AudioManager.STREAM_RING,
                ring,
                AudioManager.FLAG_SHOW_UI);
        changed = true;

      }
      if (curmedia != media) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                media,
                AudioManager.FLAG_SHOW_UI);
        changed = true;

      }


      if (curalarm != alarm) {
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                alarm,
                AudioManager.FLAG_SHOW_UI);
        changed = true;

      }

      // The toast appears only when at least one stream was corrected and the "__NOTIFY__"
      // preference is true.
      boolean notify = PrefUtils.getFromPrefs(getApplicationContext(),"__NOTIFY__", true);
      if (notify && changed) {
        String volumeLockedMessage = getResources().getString(R.string.volume_locked_message);
        Toast newToast = Toast.makeText(getApplicationContext(), volumeLockedMessage, Toast.LENGTH_LONG);
        newToast.show();
      }
    } catch (SecurityException s)
    {
      Toast newToast = Toast.makeText(getApplicationContext(), "Cannot alter Do Not Disturb!", Toast.LENGTH_LONG);
      newToast.show();

    }
  }

  private void subscribeToContent() {
    mediaObserver = new SettingsContentObserver(getApplicationContext(),new Handler());
    // Registered with notifyForDescendants true, so any change under Settings.System, not only to
    // volume keys, triggers onChange.
    getApplicationContext().getContentResolver().registerContentObserver(
            Settings.System.CONTENT_URI, true, mediaObserver);

    adjustVolume();
  }


  private void unsubscribeFromContent() {
    getApplicationContext().getContentResolver().unregisterContentObserver(mediaObserver);
    // Drops a pending re-check so it cannot restore volumes after unlocking.
    verifyWorked.removeCallbacksAndMessages(null);
  }


  public void notifyLockedToggle() {
    isLocked = !isLocked;
    PrefUtils.saveToPrefs(getApplicationContext(),"__LOCKED__", isLocked ? "yes" : "no");
    // Volumes are recorded on both lock and unlock; on lock they become the targets adjustVolume
    // enforces, so media at 10 when locking is held at 10.
    media = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    ring = audioManager.getStreamVolume(AudioManager.STREAM_RING);
    alarm = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
    PrefUtils.saveToPrefs(getApplicationContext(), "__MEDIA_VOLUME__", "" + media);
    PrefUtils.saveToPrefs(getApplicationContext(), "__RINGER_VOLUME__", "" + ring);
    PrefUtils.saveToPrefs(getApplicationContext(), "__ALARM_VOLUME__", "" + alarm);
    // Locking calls subscribeToContent and startForeground each time. Unlocking unregisters the
    // observer, drops pending re-checks and removes the notification.
    if (isLocked) {
      subscribeToContent();
      startForeground();
    }
    else {
      unsubscribeFromContent();
      stopForeground();
    }

  }

  public class VolumeServiceBinder extends Binder
  {
    public VolumeService getService()
    {
      return VolumeService.this;
    }
  }

  public class SettingsContentObserver extends ContentObserver
  {
    @Override
    public boolean deliverSelfNotifications() {
      return false;
    }

    public SettingsContentObserver(Context c, Handler handler)
    {
      super(handler);
      // Replaces the outer service's audioManager field with one obtained from the given context.
      audioManager = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onChange(boolean selfChange)
    {
      // Each change posts another 5-second re-check, so a burst of N changes queues N delayed
      // runs; unsubscribeFromContent clears them all.
      adjustVolume();
      // Re-apply the locked volumes again after a short delay
      verifyWorked.postDelayed(new Runnable() {
        @Override
        public void run() {
          adjustVolume();
        }
      }, 5000);
    }
  }
}
