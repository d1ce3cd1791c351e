/*
 * Holds permission name strings: one scoped to this app's package, one platform permission.
 */
package in.alnoro.alnoro;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "in.alnoro.alnoro.permission.C2D_MESSAGE";
    public static final String MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL";
  }
}
