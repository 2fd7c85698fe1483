/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package teldabex.volumelock;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "teldabex.volumelock.permission.C2D_MESSAGE";
  }
}
