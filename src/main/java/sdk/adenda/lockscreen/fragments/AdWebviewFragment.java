package sdk.adenda.lockscreen.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * A server ad given as HTML; its relative links resolve against the ad's target URL.
 */
public class AdWebviewFragment extends Fragment {

	public static AdWebviewFragment createAdWithHtml(String html, String targetUrl) {
		Bundle args = new Bundle();
		args.putString("html", html);
		args.putString("target_url", targetUrl);
		AdWebviewFragment fragment = new AdWebviewFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		webView.loadDataWithBaseURL(getArguments().getString("target_url"),
				getArguments().getString("html"), "text/html", "UTF-8", null);
		return webView;
	}
}
