/*
 * On any broadcast it receives, whatever the intent's action, starts VolumeService, which restores
 * the saved lock state on creation.
 */
package teldabex.volumelock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoStart extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent startServiceIntent = new Intent(context, VolumeService.class);
        context.startService(startServiceIntent);
    }
}
