package sdk.adenda.lockscreen.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import sdk.adenda.lockscreen.RetrieveAdService;
import sdk.adenda.modules.AdendaGlobal;

/**
 * Custom content of type 0: an image above a text. The image is the drawable with the given id,
 * else the drawable with the given name, else the downloaded latest_ad.jpg.
 */
public class CustomImgTxtFragment extends Fragment {

	public static CustomImgTxtFragment create(String text, int imageId, String imageResName, int type) {
		Bundle args = new Bundle();
		args.putString("text", text);
		args.putInt("image_id", imageId);
		args.putString("image_res_name", imageResName);
		args.putInt("type", type);
		CustomImgTxtFragment fragment = new CustomImgTxtFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);

		ImageView image = new ImageView(getActivity());
		int imageId = args.getInt("image_id", -1);
		String imageResName = args.getString("image_res_name");
		if (imageId <= 0 && imageResName != null && !imageResName.isEmpty()) {
			imageId = getResources().getIdentifier(imageResName, "drawable", getActivity().getPackageName());
		}
		if (imageId > 0) {
			image.setImageResource(imageId);
		} else {
			try {
				Bitmap bitmap = new AdendaGlobal(getActivity()).getAdendaAdImage(RetrieveAdService.INTERNAL_AD_FILENAME);
				image.setImageBitmap(bitmap);
			} catch (IOException e) {
				Log.e(getClass().getSimpleName(), "Could not read the content image!");
			}
		}
		root.addView(image);

		TextView text = new TextView(getActivity());
		text.setText(args.getString("text"));
		text.setGravity(Gravity.CENTER);
		root.addView(text);
		return root;
	}
}
