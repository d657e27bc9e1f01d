package sdk.adenda.lockscreen.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Custom content of type 3: a web page, given either as a URL or as HTML markup.
 */
public class CustomWebviewFragment extends Fragment {

	public static CustomWebviewFragment createWithUrl(String url) {
		Bundle args = new Bundle();
		args.putString("url", url);
		CustomWebviewFragment fragment = new CustomWebviewFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String url = getArguments().getString("url");
		WebView webView = new WebView(getActivity());
		if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
			webView.loadUrl(url);
		} else {
			webView.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
		}
		return webView;
	}
}
