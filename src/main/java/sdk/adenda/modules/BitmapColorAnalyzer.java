package sdk.adenda.modules;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BitmapColorAnalyzer {

	/**
	 * Counts exact pixel values across every column of the top min(maxRows, height) rows. If
	 * every pixel was skipped as gray, the gray pixels are counted instead. If the area is empty,
	 * list.get(-1) throws.
	 */
	public static int dominantColor(Bitmap bitmap, int maxRows, boolean ignoreGray) {
		HashMap<Integer, Integer> count = new HashMap<Integer, Integer>();

		int bitmapHeight = bitmap.getHeight();
		int bitmapWidth = bitmap.getWidth();
		Integer tmp = 0;

		int currentPixel = 0;
		int rows = maxRows >= bitmapHeight ? bitmapHeight : maxRows;
		for (int i = 0; i < bitmapWidth; i++) {
			for (int j = 0; j < rows; j++) {

				currentPixel = bitmap.getPixel(i, j);

				int[] pixelColors = toRgbComponents(currentPixel);
				if (!ignoreGray || !isNearGray(pixelColors)) {
					// The key is the full ARGB value, so the same RGB at different alpha is
					// counted separately.
					tmp = count.get(currentPixel);
					if (tmp == null) {

						tmp = 0;
					}
					tmp++;
					count.put(currentPixel, tmp);
				}
			}
		}

		if (count.isEmpty() && ignoreGray) {
			return dominantColor(bitmap, maxRows, false);
		}
		return mostFrequentColor(count);
	}

	private static int mostFrequentColor(HashMap<Integer, Integer> count) {
		List<Map.Entry<Integer, Integer>> list = new LinkedList<Map.Entry<Integer, Integer>>(count.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<Integer, Integer>>() {

			@Override
			public int compare(Map.Entry<Integer, Integer> o1, Map.Entry<Integer, Integer> o2) {
				return (o1.getValue()).compareTo(o2.getValue());
			}
		});

		// Ties go to whichever equal count HashMap iteration put last, because the sort is stable.
		Map.Entry<Integer, Integer> max = list.get(list.size() - 1);

		int[] rgb = toRgbComponents(max.getKey());
		// Alpha is forced opaque. For example, 0x80123456 becomes 0xFF123456.
		return 0xFF<<24 | rgb[0] << 16 | rgb[1] << 8 | rgb[2];
	}

	public static int[] toRgbComponents(int rgb) {
		return new int[] { rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF };
	}

	public static boolean isNearGray(int[] rgb) {
		int diffRG = rgb[0] - rgb[1];
		int diffRB = rgb[0] - rgb[2];
		// A pixel counts as gray if red is within 10 of both green and blue. For example,
		// (100, 105, 200) does not.
		return diffRG <= 10 && diffRG >= -10 && diffRB <= 10 && diffRB >= -10;
	}

}
