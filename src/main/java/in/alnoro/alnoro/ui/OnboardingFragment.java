/*
 * Builds one onboarding slide from its arguments. newInstance stores the page, title and subtitle
 * in a Bundle. onCreateView inflates the slide layout and reads the title and subtitle back from
 * that Bundle into its two text views.
 */
package in.alnoro.alnoro.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.alnoro.alnoro.R;

/**
 * One onboarding slide: a title and a subtitle.
 */
public class OnboardingFragment extends Fragment {
    /**
     * Bundle keys shared by newInstance, which writes them, and onCreateView, which reads them
     * back.
     */
    private static final String ARG_PAGE = "page";
    private static final String ARG_TITLE = "title";
    private static final String ARG_SUBTITLE = "subtitle";

    /**
     * The arguments keep the slide when the pager recreates it.
     */
    public static OnboardingFragment newInstance(int page, String title, String subtitle) {
        OnboardingFragment fragment = new OnboardingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_SUBTITLE, subtitle);
        // The arguments must be set before the fragment is attached. Without them, getArguments in
        // onCreateView would return null for a fragment made with the bare constructor.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the host adds the returned view to the container itself,
        // and attaching it here too would fail at that point.
        View view = inflater.inflate(R.layout.fragment_onboarding, container, false);
        ((TextView) view.findViewById(R.id.txtOnboardingTitle)).setText(getArguments().getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.txtOnboardingSubtitle)).setText(getArguments().getString(ARG_SUBTITLE));
        return view;
    }
}
