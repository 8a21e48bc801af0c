/*
 * Finds one dark, compact region in an image and turns it into scores, geometry and image maps for
 * a JSON reply. The constructor converts the image to luma, optionally equalizes it, box-blurs it
 * twice and takes an Otsu threshold. pick then floods the below-threshold regions, keeps the
 * best-scoring one and fills its holes. measure derives the outline, hull, moments, ring
 * statistics and disease and malignancy scores; none sets weak scores when no region qualifies or
 * its contrast is too low. rect0 packs those fields with a blurred-mask PNG and an attention PNG,
 * and static helpers decode lenient base64 and cut-off PNGs, crop, resize and compute Dice overlap
 * of polygon lists.
 */
package standin;

import static java.lang.Math.*;
import static standin.StandInServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.*;
import java.awt.color.ColorSpace;
import java.awt.image.*;
import java.io.*;
import java.math.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.List;
import java.util.function.IntPredicate;

import javax.imageio.ImageIO;

// Classical image analysis behind the AI routes: the darkest compact region of a posted
// ultrasound crop is the lesion; its outline, region statistics and maps make the answer.
final class Lesion {
	static final int[] DX = {1, 1, 0, -1, -1, -1, 0, 1}, DY = {0, 1, 1, 1, 0, -1, -1, -1};

	final int w, h, n;
	final float[] g, s;		// luma, smoothed luma
	final float thr;		// Otsu threshold of s
	boolean[] m;			// lesion mask, null when none
	boolean edge;			// lesion touches the crop border
	int area, l, t, r, b;	// pixel count, inclusive bounding box
	double cx, cy, major, disease, malignant, sens, spec, ppv, npv, angular;
	double sharp, sizeRatio, oval, irreg, halo, massFat, calc, acoustic;
	int[] axis = new int[4];
	List<double[]> contour = List.of();
	List<BigDecimal> defects = new ArrayList<>();
	List<Double> angles = new ArrayList<>();

	Lesion(BufferedImage img, boolean equalize) {
		w = img.getWidth(); h = img.getHeight(); n = w * h;
		g = luma(img);
		if (equalize) equalize(g);
		s = blur(blur(g, w, h, 3), w, h, 3);
		thr = otsu(s);
		if (pick()) measure(); else none();
	}

	// 4-connected flood from the stacked pixels over pixels accepted by ok, marking lab
	int flood(int[] st, int sp, int[] lab, int id, IntPredicate ok, double[] acc) {
		int cnt = 0;
		while (sp > 0) {
			int p = st[--sp], x = p % w, y = p / w;
			cnt++;
			if (acc != null) { acc[0] += s[p]; acc[1] += x; acc[2] += y; if (x == 0 || y == 0 || x == w - 1 || y == h - 1) acc[3] = 1; }
			for (int d = 0; d < 8; d += 2) {
				int nx = x + DX[d], ny = y + DY[d], q = ny * w + nx;
				if (nx >= 0 && ny >= 0 && nx < w && ny < h && lab[q] == 0 && ok.test(q)) { lab[q] = id; st[sp++] = q; }
			}
		}
		return cnt;
	}

	// dark (below Otsu) connected region, scored by size, darkness and closeness to the centre; holes filled
	boolean pick() {
		int[] lab = new int[n], st = new int[n];
		double gm = mean(s), bs = 0;
		int best = 0, nl = 0;
		for (int i = 0; i < n; i++) {
			if (s[i] >= thr || lab[i] != 0) continue;
			double[] a = new double[4];
			st[0] = i; lab[i] = ++nl;
			int cnt = flood(st, 1, lab, nl, q -> s[q] < thr, a);
			if (cnt < max(30, n / 300) || cnt > 0.4 * n) continue;	// specks and background halves are no lesion
			double dd = hypot(a[1] / cnt - w / 2.0, a[2] / cnt - h / 2.0) / (0.35 * hypot(w, h));
			double sc = sqrt(cnt) * max(1, gm - a[0] / cnt) * exp(-dd * dd / 2) * (a[3] > 0 ? 0.02 : 1);	// border regions are mostly background outside the scan area
			if (sc > bs) { bs = sc; best = nl; edge = a[3] > 0; }
		}
		if (best == 0) return false;
		int[] out = new int[n];
		int sp = 0;
		for (int i = 0; i < n; i++) if (lab[i] != best && (i % w == 0 || i / w == 0 || i % w == w - 1 || i / w == h - 1)) { out[i] = 1; st[sp++] = i; }
		final int bst = best;
		flood(st, sp, out, 1, q -> lab[q] != bst, null);
		m = new boolean[n];
		for (int i = 0; i < n; i++) m[i] = out[i] == 0;
		return true;
	}

	// shape and intensity features, then scores
	void measure() {
		double sxx = 0, syy = 0, sxy = 0;
		l = w; t = h; r = -1; b = -1;
		for (int i = 0; i < n; i++) if (m[i]) {
			int x = i % w, y = i / w;
			area++; cx += x; cy += y;
			l = min(l, x); r = max(r, x); t = min(t, y); b = max(b, y);
		}
		cx /= area; cy /= area;
		for (int i = 0; i < n; i++) if (m[i]) {
			double dx = i % w - cx, dy = i / w - cy;
			sxx += dx * dx / area; syy += dy * dy / area; sxy += dx * dy / area;
		}
		contour = trace();
		List<double[]> hull = hull(contour);
		double ha = abs(area(hull));
		irreg = ha > 0 ? clamp(1 - abs(area(contour)) / ha, 0, 1) : 0;
		for (double[] p : hull) for (double[] q : hull) if (hypot(p[0] - q[0], p[1] - q[1]) > major) {
			major = hypot(p[0] - q[0], p[1] - q[1]);
			axis = new int[] {(int) p[0], (int) p[1], (int) q[0], (int) q[1]};
		}
		// ovality: spread of the contour's radius in the moment-ellipse frame
		double lm = (sxx + syy) / 2, dv = sqrt((sxx - syy) * (sxx - syy) / 4 + sxy * sxy), th = 0.5 * atan2(2 * sxy, sxx - syy);
		double ea = 2 * sqrt(lm + dv) + 0.5, eb = 2 * sqrt(max(lm - dv, 0.25)) + 0.5, rs = 0, rs2 = 0;
		for (double[] p : contour) {
			double u = (p[0] - cx) * cos(th) + (p[1] - cy) * sin(th), v = (p[1] - cy) * cos(th) - (p[0] - cx) * sin(th);
			double rr = hypot(u / ea, v / eb);
			rs += rr; rs2 += rr * rr;
		}
		double mr = rs / contour.size();
		oval = clamp(1 - 3 * sqrt(max(0, rs2 / contour.size() - mr * mr)) / mr, 0, 1);
		// intensity rings inside/outside the boundary
		float[] din = dist(true), dout = dist(false);
		double[] in = stats(din, 1, 1e9), nearIn = stats(din, 1, 3), core = stats(din, 6, 1e9);
		double[] nearOut = stats(dout, 1, 3), farOut = stats(dout, 6, 10), ring = stats(dout, 1, 10);
		if (core[2] == 0) core = in;
		double c = clamp((ring[0] - in[0]) / max(ring[0], 1), 0, 1);
		if (c < 0.2) { m = null; none(); return; }	// too faint against its surround: speckle, not a mass
		sharp = clamp((nearOut[0] - nearIn[0]) / max(1, farOut[0] - core[0]), 0, 1);
		halo = clamp(stats(dout, 1, 6)[0] / 255, 0, 1);
		sizeRatio = (double) area / n;
		double fs = 0, fc = 0;	// fat = upper fifth outside the lesion
		for (int i = 0; i < max(1, h / 5) * w; i++) if (!m[i] && g[i] > 5) { fs += g[i]; fc++; }
		massFat = clamp(in[0] / max(1, fc > 0 ? fs / fc : ring[0]), 0, 2);
		int cc = 0;
		for (int i = 0; i < n; i++) if (m[i] && g[i] > in[0] + 3 * in[1] && g[i] > ring[0]) cc++;
		calc = (double) cc / area;
		acoustic = acoustic();
		defects(hull);
		angles();
		// darkness contrast and size -> disease; shape, margin, orientation, shadow -> malignancy
		disease = sig(10 * (c - 0.25)) * (1 - exp(-sizeRatio / 0.01)) * (edge ? 0.6 : 1);
		double z = 8 * irreg + 3 * (1 - oval) + 2 * max(0, (b - t + 1.0) / (r - l + 1.0) - 0.8)
			+ 2.5 * max(0, 1 - acoustic) + 2 * angular + 1.5 * (1 - sharp) - 4.5;
		malignant = min(0.999, sig(z) * disease);
		// pixel-level operating point of the threshold: lesion vs its 10 px surround
		int tp = 0, tn = 0, rc = 0;
		for (int i = 0; i < n; i++) {
			if (m[i]) tp += s[i] < thr ? 1 : 0;
			else if (dout[i] <= 10) { rc++; tn += s[i] >= thr ? 1 : 0; }
		}
		rates((double) tp / area, rc == 0 ? 1 : (double) tn / rc);
	}

	// no compact dark region: weak scores from the image's dark tail
	void none() {
		float[] so = s.clone();
		Arrays.sort(so);
		double gm = mean(s);
		disease = 0.2 * sig(10 * (clamp((gm - so[n / 20]) / max(gm, 1), 0, 1) - 0.6));
		malignant = disease * 0.05;
		int tn = 0;
		for (float v : s) tn += v >= thr ? 1 : 0;
		rates(0, (double) tn / n);
	}

	void rates(double se, double sp) {
		double p = disease, a = se * p + (1 - sp) * (1 - p), c = sp * (1 - p) + (1 - se) * p;
		sens = se; spec = sp;
		ppv = a > 0 ? se * p / a : 0;
		npv = c > 0 ? sp * (1 - p) / c : 0;
	}

	// posterior echo below the lesion vs the same depth beside it (<1 shadow, >1 enhancement)
	double acoustic() {
		int bw = r - l + 1, y1 = min(h - 1, b + max(8, (b - t + 1) / 2)), pc = 0, lc = 0;
		double ps = 0, ls = 0;
		for (int y = b + 1; y <= y1; y++) for (int x = max(0, l - bw / 2); x <= min(w - 1, r + bw / 2); x++) {
			int i = y * w + x;
			if (m[i]) continue;
			if (x >= l && x <= r) { ps += g[i]; pc++; } else { ls += g[i]; lc++; }
		}
		return pc == 0 || lc == 0 ? 1 : clamp((ps / pc) / max(1, ls / lc), 0, 3);
	}

	// depths of the contour's dents below its convex hull, relative to the longest diameter
	void defects(List<double[]> hull) {
		int k = contour.size(), s0 = 0;
		double[] dh = new double[k];
		for (int i = 0; i < k; i++) {
			dh[i] = Double.MAX_VALUE;
			for (int j = 0; j < hull.size(); j++) dh[i] = min(dh[i], segDist(contour.get(i), hull.get(j), hull.get((j + 1) % hull.size())));
		}
		while (s0 < k && dh[s0] > 1) s0++;
		double run = 0;
		for (int j = 1; j <= k + 1; j++) {
			double v = j <= k ? dh[(s0 + j) % k] : 0;
			if (v > 1) run = max(run, v);
			else if (run > 0) { if (run / major > 0.02) defects.add(r4(run / major)); run = 0; }
		}
		defects.sort(Comparator.reverseOrder());
		defects = new ArrayList<>(defects.subList(0, min(8, defects.size())));
	}

	// interior angles (deg) of the coarse outline; very acute or reflex corners count as angular
	void angles() {
		List<double[]> v = simplify(contour, max(2, 0.05 * major));
		double sa = signum(area(v));
		int k = v.size(), sharpC = 0;
		for (int i = 0; i < k && k >= 3; i++) {
			double[] p = v.get((i + k - 1) % k), c = v.get(i), q = v.get((i + 1) % k);
			double ax = p[0] - c[0], ay = p[1] - c[1], bx = q[0] - c[0], by = q[1] - c[1];
			double ang = toDegrees(acos(clamp((ax * bx + ay * by) / (hypot(ax, ay) * hypot(bx, by) + 1e-9), -1, 1)));
			double cr = (c[0] - p[0]) * (q[1] - c[1]) - (c[1] - p[1]) * (q[0] - c[0]);
			if (cr != 0 && signum(cr) != sa) ang = 360 - ang;
			angles.add(round(ang * 10) / 10.0);
			sharpC += ang < 100 || ang > 250 ? 1 : 0;
		}
		angular = angles.isEmpty() ? 0 : (double) sharpC / angles.size();
	}

	// Moore-neighbour boundary trace from the first mask pixel
	List<double[]> trace() {
		int st = 0;
		while (!m[st]) st++;
		int sx = st % w, sy = st / w, x = sx, y = sy, bd = 4;
		List<double[]> c = new ArrayList<>();
		for (int guard = 0; guard < 4 * n; guard++) {
			c.add(new double[] {x, y});
			int k = -1;
			for (int i = 1; i <= 8 && k < 0; i++) {
				int d = (bd + i) % 8, nx = x + DX[d], ny = y + DY[d];
				if (nx >= 0 && ny >= 0 && nx < w && ny < h && m[ny * w + nx]) k = d;
			}
			if (k < 0) break;
			int pd = (k + 7) % 8;
			for (int d = 0; d < 8; d++) if (DX[d] == DX[pd] - DX[k] && DY[d] == DY[pd] - DY[k]) bd = d;
			x += DX[k]; y += DY[k];
			if (x == sx && y == sy) break;
		}
		return c;
	}

	// chamfer distance of pixels with m==inside to the nearest pixel on the other side
	float[] dist(boolean inside) {
		float[] d = new float[n];
		for (int i = 0; i < n; i++) d[i] = m[i] == inside ? 1e9f : 0;
		int[][] nb = {{-1, 0}, {0, -1}, {-1, -1}, {1, -1}};	// forward pass; mirrored backward
		for (int sg = 1; sg >= -1; sg -= 2) for (int k = 0; k < n; k++) {
			int p = sg > 0 ? k : n - 1 - k, x = p % w, y = p / w;
			if (d[p] > 0) for (int[] o : nb) {
				int nx = x + sg * o[0], ny = y + sg * o[1];
				if (nx >= 0 && ny >= 0 && nx < w && ny < h) d[p] = min(d[p], d[ny * w + nx] + (o[0] != 0 && o[1] != 0 ? 1.4142f : 1));
			}
		}
		return d;
	}

	// mean, std, count of luma where lo <= d <= hi
	double[] stats(float[] d, double lo, double hi) {
		double sm = 0, s2 = 0, c = 0;
		for (int i = 0; i < n; i++) if (d[i] >= lo && d[i] <= hi) { sm += g[i]; s2 += g[i] * g[i]; c++; }
		return c == 0 ? new double[3] : new double[] {sm / c, sqrt(max(0, s2 / c - sm * sm / c / c)), c};
	}

	// rect[0] of /reqDiag, coordinates in the posted image's pixels
	JsonObject rect0() {
		var o = obj("disease", r4(disease), "malignant", r4(malignant), "sensitivity", r4(sens), "specificity", r4(spec),
			"PPV", r4(ppv), "NPV", r4(npv), "imgData", png(segMap()), "gradCam", png(camMap()), "isMultiClasses", "no",
			"category", category(malignant));
		JsonArray polys = new JsonArray(), rects = new JsonArray();
		if (m != null) {
			StringJoiner v = new StringJoiner(" ");
			for (double[] p : simplify(contour, 1.0)) v.add((int) p[0] + "," + (int) p[1]);
			polys.add(obj("vertex", v.toString(), "area", area, "majorAxis", axis[0] + "," + axis[1] + " " + axis[2] + "," + axis[3],
				"sharpnessBR", r4(sharp), "sizeRatioBR", r4(sizeRatio), "ovalityBR", r4(oval), "irregularityBR", r4(irreg),
				"haloIntensityBR", r4(halo), "convexDefectsBR", StandInServer.GSON.toJsonTree(defects),
				"marginAnglesBR", StandInServer.GSON.toJsonTree(angles), "massFatIntensityRatioBR", r4(massFat),
				"calcificityBR", r4(calc), "acousticRatioBR", r4(acoustic)));
			rects.add(l + "," + t + "," + (r + 1) + "," + (b + 1));
		}
		o.add("polygons", polys);
		o.add("diseaseRect", rects);
		return o;
	}

	// segmentation probability map (blurred mask)
	BufferedImage segMap() {
		float[] p = new float[n];
		for (int i = 0; m != null && i < n; i++) p[i] = m[i] ? 255 : 0;
		return gray(blur(p, w, h, 2), 1);
	}

	// attention map: darkness below the threshold, weighted around the lesion centre
	BufferedImage camMap() {
		double sg = m != null ? max(20, 0.6 * major) : 0.35 * hypot(w, h), x0 = m != null ? cx : w / 2.0, y0 = m != null ? cy : h / 2.0;
		float[] p = new float[n];
		float mx = 0;
		for (int i = 0; i < n; i++) {
			double dx = i % w - x0, dy = i / w - y0;
			mx = max(mx, p[i] = (float) (max(0, thr + 20 - s[i]) / (thr + 20) * exp(-(dx * dx + dy * dy) / (2 * sg * sg))));
		}
		return gray(p, mx > 0 ? 255 / mx : 0);
	}

	// r=g=b=v so the client's blue byte is exactly v (gray PNGs come back gamma-mapped from getRGB)
	BufferedImage gray(float[] p, float k) {
		BufferedImage o = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] px = new int[n];
		for (int i = 0; i < n; i++) { int v = max(0, min(255, round(p[i] * k))); px[i] = v << 16 | v << 8 | v; }
		o.setRGB(0, 0, w, h, px, 0, w);
		return o;
	}

	static String category(double m) {
		return m > 0.95 ? "C5" : m > 0.5 ? "C4C" : m > 0.1 ? "C4B" : m > 0.02 ? "C4A" : "C3";
	}

	// ---- image helpers
	static float[] luma(BufferedImage img) {
		int w = img.getWidth(), h = img.getHeight();
		float[] o = new float[w * h];
		if (img.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_GRAY) {	// raw samples, no gamma
			double k = 255.0 / ((1 << img.getColorModel().getComponentSize(0)) - 1);
			for (int i = 0; i < o.length; i++) o[i] = (float) (img.getRaster().getSample(i % w, i / w, 0) * k);
		} else {
			int[] px = img.getRGB(0, 0, w, h, null, 0, w);
			for (int i = 0; i < px.length; i++) o[i] = 0.299f * (px[i] >> 16 & 255) + 0.587f * (px[i] >> 8 & 255) + 0.114f * (px[i] & 255);
		}
		return o;
	}

	// global histogram equalisation (the "CLAHE" option of /diag/detect)
	static void equalize(float[] a) {
		int[] cdf = new int[256];
		for (float v : a) cdf[c255(v)]++;
		for (int i = 1; i < 256; i++) cdf[i] += cdf[i - 1];
		int c0 = Arrays.stream(cdf).filter(v -> v > 0).findFirst().orElse(0);
		for (int i = 0; i < a.length && a.length > c0; i++) a[i] = 255f * (cdf[c255(a[i])] - c0) / (a.length - c0);
	}

	static float[] blur(float[] a, int w, int h, int r) {
		float[] t = new float[a.length], o = new float[a.length];
		for (int i = 0; i < a.length; i++) for (int k = -r; k <= r; k++) t[i] += a[i / w * w + min(w - 1, max(0, i % w + k))] / (2 * r + 1);
		for (int i = 0; i < a.length; i++) for (int k = -r; k <= r; k++) o[i] += t[min(h - 1, max(0, i / w + k)) * w + i % w] / (2 * r + 1);
		return o;
	}

	static float otsu(float[] a) {
		double[] hist = new double[256];
		for (float v : a) hist[c255(v)]++;
		double all = 0, wB = 0, sB = 0, best = -1;
		for (int i = 0; i < 256; i++) all += i * hist[i];
		int th = 128;
		for (int i = 0; i < 256 && wB < a.length; i++) {
			wB += hist[i];
			sB += i * hist[i];
			double wF = a.length - wB, d = sB / wB - (all - sB) / wF, v = wB * wF * d * d;
			if (wB > 0 && wF > 0 && v > best) { best = v; th = i; }
		}
		return th + 0.5f;
	}

	static BufferedImage toHeight(BufferedImage bi, int nh) {
		int nw = max(1, (int) round(bi.getWidth() * (double) nh / bi.getHeight()));
		BufferedImage o = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
		Graphics2D gr = o.createGraphics();
		gr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		gr.drawImage(bi, 0, 0, nw, nh, null);
		gr.dispose();
		return o;
	}

	// roi "a,b,c,d" as corners (x1,y1,x2,y2) or x,y,w,h; the other reading is tried if the first does not fit
	static BufferedImage crop(BufferedImage bi, String roi, boolean corners) {
		String[] p = roi.split(",");
		int[] v = new int[4];
		try { for (int i = 0; i < 4; i++) v[i] = (int) Double.parseDouble(p[i].trim()); } catch (RuntimeException e) { return bi; }
		int W = bi.getWidth(), H = bi.getHeight();
		for (int pass = 0; pass < 2; pass++, corners = !corners) {
			int x1 = max(0, v[0]), y1 = max(0, v[1]), x2 = corners ? v[2] : v[0] + v[2], y2 = corners ? v[3] : v[1] + v[3];
			if (x2 <= W + 2 && y2 <= H + 2) { x2 = min(x2, W); y2 = min(y2, H); }
			if (x2 - x1 >= 8 && y2 - y1 >= 8 && x2 <= W && y2 <= H) return bi.getSubimage(x1, y1, x2 - x1, y2 - y1);
		}
		return bi;
	}

	// ---- base64 / PNG, lenient: no padding, url alphabet, data: prefix, cut-off PNG tail
	static byte[] b64(String s) {
		s = s.substring(s.indexOf("base64,") + 1 + (s.contains("base64,") ? 6 : 0)).replaceAll("\\s", "").replace('-', '+').replace('_', '/');
		s = s.replaceAll("=+$", "");
		return Base64.getDecoder().decode(s.length() % 4 == 1 ? s.substring(0, s.length() - 1) : s);
	}

	// walks the PNG chunks and re-terminates with a valid IEND (clients may drop the last bytes)
	static byte[] fixPng(byte[] d) {
		if (d.length < 8 || d[1] != 'P' || d[2] != 'N' || d[3] != 'G') return d;
		int p = 8;
		while (p + 8 <= d.length && !new String(d, p + 4, 4, StandardCharsets.ISO_8859_1).equals("IEND")) {
			long len = ((d[p] & 255L) << 24) | ((d[p + 1] & 255) << 16) | ((d[p + 2] & 255) << 8) | (d[p + 3] & 255);
			if (p + 12 + len > d.length) break;
			p += 12 + (int) len;
		}
		byte[] o = Arrays.copyOf(d, p + 12);
		System.arraycopy(new byte[] {0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xAE, 0x42, 0x60, (byte) 0x82}, 0, o, p, 12);
		return o;
	}

	static BufferedImage read(byte[] d) {
		try { return ImageIO.read(new ByteArrayInputStream(fixPng(d))); } catch (Exception e) { return null; }
	}

	// stored images are kept as well-formed, padded base64 PNG
	static String normalize(String b64) {
		try { return b64.isEmpty() ? b64 : Base64.getEncoder().encodeToString(fixPng(b64(b64))); } catch (Exception e) { return b64; }
	}

	static String png(BufferedImage bi) {
		try {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			ImageIO.write(bi, "png", o);
			return Base64.getEncoder().encodeToString(o.toByteArray());
		} catch (IOException e) { throw new UncheckedIOException(e); }
	}

	// ---- Dice of {"x":[..],"y":[..]} polygon lists (union per list)
	static List<Polygon> polygons(JsonElement e) {
		List<Polygon> out = new ArrayList<>();
		for (JsonElement it : e instanceof JsonArray a ? a : new JsonArray()) {
			if (!it.isJsonObject() || !(it.getAsJsonObject().get("x") instanceof JsonArray xs) || !(it.getAsJsonObject().get("y") instanceof JsonArray ys)) continue;
			Polygon p = new Polygon();
			for (int i = 0; i < min(xs.size(), ys.size()); i++) p.addPoint((int) xs.get(i).getAsDouble(), (int) ys.get(i).getAsDouble());
			if (p.npoints >= 3) out.add(p);	// drops e.g. the {"x":[0],"y":[0]} placeholder
		}
		return out;
	}

	static double dice(List<Polygon> a, List<Polygon> c) {
		if (a.isEmpty() || c.isEmpty()) return a.isEmpty() && c.isEmpty() ? 1 : 0;
		Rectangle u = a.get(0).getBounds();
		for (Polygon p : a) u = u.union(p.getBounds());
		for (Polygon p : c) u = u.union(p.getBounds());
		byte[] ma = raster(a, u), mc = raster(c, u);
		long ia = 0, ic = 0, both = 0;
		for (int i = 0; i < ma.length; i++) { ia += ma[i] != 0 ? 1 : 0; ic += mc[i] != 0 ? 1 : 0; both += ma[i] != 0 && mc[i] != 0 ? 1 : 0; }
		return 2.0 * both / (ia + ic);
	}

	static byte[] raster(List<Polygon> ps, Rectangle u) {
		BufferedImage im = new BufferedImage(u.width + 1, u.height + 1, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D gr = im.createGraphics();
		gr.translate(-u.x, -u.y);
		gr.setColor(Color.WHITE);
		for (Polygon p : ps) { gr.fillPolygon(p); gr.drawPolygon(p); }
		gr.dispose();
		return ((DataBufferByte) im.getRaster().getDataBuffer()).getData();
	}

	// ---- geometry
	static List<double[]> simplify(List<double[]> c, double eps) {	// Douglas-Peucker on a closed contour
		if (c.size() < 4) return c;
		int far = 0;
		for (int i = 1; i < c.size(); i++) if (segDist(c.get(i), c.get(0), c.get(0)) > segDist(c.get(far), c.get(0), c.get(0))) far = i;
		List<double[]> out = new ArrayList<>();
		dp(c, 0, far, eps, out);
		dp(c, far, c.size(), eps, out);
		return out;
	}

	static void dp(List<double[]> c, int a, int b, double eps, List<double[]> out) {
		int idx = -1;
		double dm = 0;
		for (int i = a + 1; i < b; i++) { double d = segDist(c.get(i), c.get(a), c.get(b % c.size())); if (d > dm) { dm = d; idx = i; } }
		if (dm > eps) { dp(c, a, idx, eps, out); dp(c, idx, b, eps, out); } else out.add(c.get(a));
	}

	static List<double[]> hull(List<double[]> pts) {	// monotone chain
		List<double[]> p = new ArrayList<>(pts);
		p.sort(Comparator.<double[]>comparingDouble(a -> a[0]).thenComparingDouble(a -> a[1]));
		if (p.size() < 3) return p;
		double[][] hh = new double[2 * p.size()][];
		int k = 0;
		for (double[] q : p) { while (k >= 2 && cross(hh[k - 2], hh[k - 1], q) <= 0) k--; hh[k++] = q; }
		for (int i = p.size() - 2, lo = k + 1; i >= 0; i--) { while (k >= lo && cross(hh[k - 2], hh[k - 1], p.get(i)) <= 0) k--; hh[k++] = p.get(i); }
		return new ArrayList<>(Arrays.asList(hh).subList(0, k - 1));
	}

	static double cross(double[] o, double[] a, double[] b) { return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]); }

	static double area(List<double[]> p) {
		double a = 0;
		for (int i = 0; i < p.size(); i++) { double[] u = p.get(i), v = p.get((i + 1) % p.size()); a += u[0] * v[1] - v[0] * u[1]; }
		return a / 2;
	}

	static double segDist(double[] p, double[] a, double[] b) {
		double vx = b[0] - a[0], vy = b[1] - a[1], l2 = vx * vx + vy * vy;
		double k = l2 == 0 ? 0 : clamp(((p[0] - a[0]) * vx + (p[1] - a[1]) * vy) / l2, 0, 1);
		return hypot(p[0] - a[0] - k * vx, p[1] - a[1] - k * vy);
	}

	static double clamp(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }
	static double sig(double z) { return 1 / (1 + exp(-z)); }
	static BigDecimal r4(double v) { return BigDecimal.valueOf(Double.isFinite(v) ? v : 0).setScale(4, RoundingMode.HALF_UP); }
	static int c255(float v) { return max(0, min(255, (int) v)); }
	static double mean(float[] a) { double sm = 0; for (float v : a) sm += v; return sm / a.length; }
}
