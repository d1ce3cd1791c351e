/*
 * Callback interface that lets fragments pass a Uri to their host.
 */
package in.alnoro.alnoro.ui;

import android.net.Uri;

public interface OnFragmentInteractionListener {
    public void onFragmentInteraction(Uri uri);
}
