package mview.plugin.mod;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import elbelor.geom.Rc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the scan area of an ultrasound image, the same search as SegDrawerController's
 * autoCrop_v2: a coarse border search on uniform colour runs, then a fine edge search on row and
 * column sums of a min-filtered red channel, then a check for two images side by side. Data
 * arrays are indexed [x][y].
 */
public class CropTool {
	protected static Logger log = LoggerFactory.getLogger(CropTool.class);

	private static final double[] CHECK_POS = { 0.4, 0.425, 0.45, 0.475, 0.5, 0.525, 0.55, 0.575, 0.6 };

	/**
	 * The scan area as (x, y, w, h) in image pixels: one rectangle, or two halves for a dual
	 * image. With cropActivate false, the whole image.
	 */
	public List<Rc> autoCrop_v2(BufferedImage bi, boolean cropActivate) {
		List<Rc> listRc = new ArrayList<Rc>();
		int w = bi.getWidth();
		int h = bi.getHeight();
		Rc rc = new Rc(0, 0, w, h);
		if (!cropActivate) {
			listRc.add(rc);
			return listRc;
		}
		Raster raster = bi.getRaster();
		int[][] r = new int[w][h], g = new int[w][h], b = new int[w][h];
		int[] curc = new int[Math.max(3, raster.getNumBands())];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				curc = raster.getPixel(i, j, curc);
				r[i][j] = curc[0];
				g[i][j] = curc[1];
				b[i][j] = curc[2];
			}
		}
		int[][] m = minFilter(r, w, h);
		// each fine search stops at the border of the coarse one
		int y1 = newCrop(m, w, h, oldCrop(r, g, b, w, h, false, -1), false, h / 2, -1);
		int y2 = newCrop(m, w, h, oldCrop(r, g, b, w, h, false, 1), false, h / 2, 1);
		int x1 = newCrop(m, w, h, oldCrop(r, g, b, w, h, true, -1), true, (int) (w * 0.4), -1);
		int x2 = newCrop(m, w, h, oldCrop(r, g, b, w, h, true, 1), true, (int) (w * 0.5), 1);
		rc.resize(x1, y1, x2 - x1, y2 - y1);
		// a dual image gives two equal halves; no ROI is taller than wide
		if (isDualImage(r, g, b, w, h, rc) == 2) {
			rc.w = (x2 - x1) / 2;
			Rc rc2 = new Rc(x1 + (x2 - x1) / 2, y1, (x2 - x1) / 2, y2 - y1);
			rc.h = Math.min(rc.h, rc.w);
			rc2.h = Math.min(rc2.h, rc2.w);
			listRc.add(rc);
			listRc.add(rc2);
		} else {
			rc.h = Math.min(rc.h, rc.w);
			listRc.add(rc);
		}
		return listRc;
	}

	/** Minimum over x-1..x+1 and y-1..y (upper y exclusive). */
	private int[][] minFilter(int[][] data, int w, int h) {
		int[][] ret = new int[w][h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int min = 1000;
				for (int j = y - 1; j < y + 1; j++) {
					for (int i = x - 1; i <= x + 1; i++) {
						if (i < 0 || j < 0 || i >= w || j >= h) continue;
						if (data[i][j] <= min) min = data[i][j];
					}
				}
				ret[x][y] = min;
			}
		}
		return ret;
	}

	/** Sum of column idx (col) or row idx. */
	private int lineSum(int[][] data, int w, int h, int idx, boolean col) {
		int sum = 0;
		if (col) for (int i = 0; i < h; i++) sum += data[idx][i];
		else for (int i = 0; i < w; i++) sum += data[i][idx];
		return sum;
	}

	/** Average line sum over start..end inclusive. */
	private int avr(int[][] data, int w, int h, int start, int end, boolean col) {
		int sum = 0;
		for (int j = start; j <= end; j++) sum += lineSum(data, w, h, j, col);
		return sum / (end - start + 1);
	}

	/**
	 * Fine edge: from start in direction dir (columns when col), the most negative change of the
	 * line sum, with a secondary candidate more than 50 lines away; stops at end.
	 */
	private int newCrop(int[][] data, int w, int h, int end, boolean col, int start, int dir) {
		int n = col ? w : h;
		int sumSave = 0, minDiff = 1000000, idx = -1, idxSave = -1, minDiffSum = 1000000;
		for (int j = start; dir < 0 ? j >= 0 : j < n; j += dir) {
			int sum = lineSum(data, w, h, j, col);
			int diff = j == start ? 0 : sum - sumSave;
			sumSave = sum;
			// a line much darker than the candidate, far from it, restarts the search
			if (minDiffSum * 0.7 > sum && idx + 20 < j) {
				minDiff = 1000000;
				idx = -1;
				minDiffSum = 1000000;
			}
			if (minDiff > diff) {
				minDiff = diff;
				if (j - idx > 50) idxSave = idx;
				idx = j;
				minDiffSum = sum;
			}
			if (j == end) break;
		}
		// bands 2 to 5 lines beyond each candidate
		int ps, pe, ss, se;
		if (dir < 0) {
			ps = Math.max(idx - 5, 0);
			pe = Math.max(idx - 2, 0);
			ss = Math.max(idxSave - 5, 0);
			se = Math.max(idxSave - 2, 0);
		} else {
			ps = Math.min(idx + 2, n - 1);
			pe = Math.min(idx + 5, n - 1);
			ss = Math.min(idxSave + 2, n - 1);
			se = Math.min(idxSave + 5, n - 1);
		}
		int primary = avr(data, w, h, ps, pe, col);
		int secondary = avr(data, w, h, ss, se, col);
		if (secondary < primary * 1.2 && idxSave != -1) idx = idxSave;
		// still bright beyond the edge: no border on this side
		if (primary > 10000) idx = dir < 0 ? 0 : n - 1;
		return idx;
	}

	/**
	 * Coarse border: from the middle line in direction dir, the first line whose 9 samples
	 * between 40 % and 60 % are all one colour, with a 5-pixel margin.
	 */
	private int oldCrop(int[][] r, int[][] g, int[][] b, int w, int h, boolean col, int dir) {
		int n = col ? w : h, m = col ? h : w;
		int last = dir < 0 ? 0 : n - 1;
		int res = 0;
		for (int j = n / 2; dir < 0 ? j >= 0 : j < n; j += dir) {
			if (j == last) {
				res = j;
				break;
			}
			int match = 0;
			int r0 = 0, g0 = 0, b0 = 0;
			for (int i = 0; i < CHECK_POS.length; i++) {
				int p = (int) (m * CHECK_POS[i]);
				int x = col ? j : p, y = col ? p : j;
				if (i == 0) {
					r0 = r[x][y];
					g0 = g[x][y];
					b0 = b[x][y];
				} else if (r0 == r[x][y] && g0 == g[x][y] && b0 == b[x][y]) match++;
			}
			if (match >= CHECK_POS.length - 1) {
				res = j - dir;
				break;
			}
		}
		return dir < 0 ? (res < 5 ? 0 : res - 5) : (res > n - 5 ? n - 1 : res + 5);
	}

	/**
	 * 2 when the crop looks like two images side by side: on every 10th row, the x of the
	 * largest colour jump within 200 pixels of the crop centre is recorded; one position winning
	 * in more than 30 % of the rows, within 10 pixels of the centre, means two images.
	 */
	private int isDualImage(int[][] r, int[][] g, int[][] b, int w, int h, Rc rc) {
		int x1 = (int) rc.x, x2 = (int) (rc.x + rc.w), y1 = (int) rc.y, y2 = (int) (rc.y + rc.h);
		List<Integer> listPos = new ArrayList<Integer>();
		int midX = x1 + (x2 - x1) / 2;
		int midX1 = Math.max(midX - 200, 0);
		int midX2 = midX + 200 >= w ? w - 1 : midX + 200;
		int iy = 0;
		for (int y = y1; y < y2; y += 10) {
			int maxDiff = 0;
			listPos.add(-1);
			int r0 = 0, g0 = 0, b0 = 0;// a reference with a zero channel is not compared
			for (int x = midX1; x < midX2; x++) {
				if (r0 != 0 && g0 != 0 && b0 != 0) {
					int diff = Math.abs(r[x][y] - r0) + Math.abs(g[x][y] - g0) + Math.abs(b[x][y] - b0);
					if (diff > maxDiff) {
						maxDiff = diff;
						listPos.set(iy, x);
					}
				}
				r0 = r[x][y];
				g0 = g[x][y];
				b0 = b[x][y];
			}
			iy++;
		}
		HashMap<Integer, Integer> mapPos = new HashMap<Integer, Integer>();
		for (Integer posX : listPos) mapPos.put(posX, mapPos.get(posX) != null ? mapPos.get(posX) + 1 : 0);
		int maxCount = 0, maxPos = 0;
		for (int key : mapPos.keySet()) {
			if (mapPos.get(key) > maxCount) {
				maxCount = mapPos.get(key);
				maxPos = key;
			}
		}
		return maxCount > iy * 0.3 && Math.abs(maxPos - midX) < 10 ? 2 : 1;
	}
}
