/*
 * Starts VolumeService for every broadcast it receives; the intent's action is never inspected, so
 * each registered broadcast has the same effect.
 */
package teldabex.volumelock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver
{

  /**
   * Starts the VolumeService when a broadcast is received.
   */
  @Override
  public void onReceive(Context context, Intent intent)
  {
    Intent startServiceIntent = new Intent(context, VolumeService.class);
    context.startService(startServiceIntent);
  }
}
