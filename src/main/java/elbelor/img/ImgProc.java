/*
 * Static BufferedImage helpers: retyping and rescaling by redrawing through Graphics2D, PNG
 * encoding to bytes or Base64, saving to a file, and JSON metadata for an image list. Each
 * converting method allocates a new destination and draws the source into it, leaving the source
 * untouched.
 */
package elbelor.img;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ImgProc {

	/** A copy of src as an image of the given BufferedImage type. */
	public static BufferedImage convert(BufferedImage src, int imageType) {
		BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), imageType);
		Graphics2D g = dst.createGraphics();
		g.drawImage(src, 0, 0, null);
		g.dispose();
		return dst;
	}

	private static BufferedImage scale(BufferedImage src, int w, int h, Object interpolation) {
		// TYPE_CUSTOM cannot be passed to the BufferedImage constructor, so custom images fall
		// back to ARGB when the colour model has alpha, else RGB.
		int type = src.getType() == BufferedImage.TYPE_CUSTOM ? (src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB) : src.getType();
		BufferedImage dst = new BufferedImage(w, h, type);
		Graphics2D g = dst.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
		// Drawing into w x h bounds stretches the source to fit, ignoring aspect ratio; the hint
		// picks the interpolation.
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		return dst;
	}

	/** Exactly w x h, keeping the source type. */
	public static BufferedImage resize(BufferedImage src, int w, int h) {
		return scale(src, w, h, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	}

	public static BufferedImage resize_Bicubic(BufferedImage src, int w, int h) {
		return scale(src, w, h, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	}

	/** Base64 of the image as PNG. */
	public static String bi2str(BufferedImage bi) {
		try {
			return Base64.getEncoder().encodeToString(toPng(bi));
		} catch (IOException e) {
			// A write failure yields an empty result instead of an exception.
			return "";
		}
	}

	public static void saveImgFile(BufferedImage bi, String format, String path) throws IOException {
		// The JPEG writer does not take an alpha channel, so these formats are first redrawn as
		// opaque RGB.
		if (format.equalsIgnoreCase("jpg") || format.equalsIgnoreCase("jpeg"))
			bi = convert(bi, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(bi, format, new File(path));
	}

	private static byte[] toPng(BufferedImage bi) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(bi, "png", bos);
		return bos.toByteArray();
	}

	public static List<byte[]> BufferedImagesToBytes(List<BufferedImage> imgs) throws IOException {
		List<byte[]> res = new ArrayList<>();
		for (BufferedImage bi : imgs)
			res.add(toPng(bi));
		return res;
	}

	/** One entry per image, in list order, named as the posted parts are. */
	@SuppressWarnings("unchecked")
	public static JSONArray getImagesMetaData(List<BufferedImage> imgs) {
		JSONArray jsa = new JSONArray();
		for (int i = 0; i < imgs.size(); i++) {
			JSONObject jso = new JSONObject();
			// index is zero-based while the filename counts from one: index 0 pairs with
			// image1.png.
			jso.put("index", i);
			jso.put("filename", "image" + (i + 1) + ".png");
			jso.put("width", imgs.get(i).getWidth());
			jso.put("height", imgs.get(i).getHeight());
			jsa.add(jso);
		}
		return jsa;
	}

	public static byte[] convertPixel_ColorModelTo3BytesColor(ColorModel cm, Object dataElements) {
		// Each channel is narrowed to a byte, so values above 127 read back negative as signed
		// Java bytes; red 200 becomes -56.
		return new byte[] { (byte) cm.getRed(dataElements), (byte) cm.getGreen(dataElements), (byte) cm.getBlue(dataElements) };
	}

	/** A copy whose byte buffer holds interleaved R, G, B. */
	public static BufferedImage convertBGR2RGB(BufferedImage bi) {
		ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] { 8, 8, 8 }, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
		// Pixel stride 3 with band offsets 0, 1, 2 stores R, G, B in that order, rows of width*3
		// bytes with no padding.
		WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, bi.getWidth(), bi.getHeight(), bi.getWidth() * 3, 3, new int[] { 0, 1, 2 }, null);
		BufferedImage dst = new BufferedImage(cm, raster, false, null);
		Graphics2D g = dst.createGraphics();
		// drawImage converts whatever layout the source has into this RGB-ordered raster.
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return dst;
	}
}
