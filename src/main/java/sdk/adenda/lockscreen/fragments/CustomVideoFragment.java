package sdk.adenda.lockscreen.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

/**
 * Custom content of type 4: a video played from its URI.
 */
public class CustomVideoFragment extends Fragment {

	public static CustomVideoFragment createWithVideoUri(String uri, boolean landscape) {
		Bundle args = new Bundle();
		args.putString("uri", uri);
		CustomVideoFragment fragment = new CustomVideoFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		VideoView videoView = new VideoView(getActivity());
		videoView.setVideoURI(Uri.parse(getArguments().getString("uri")));
		videoView.start();
		return videoView;
	}
}
