// Stand-in for the crash-report service's start-up: it starts no kit and sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric
{
  /**
   * Does nothing and returns void, unlike Fabric, which starts the kits and returns itself.
   */
  public static void with(Context context, Object... kits)
  {
  }
}
