package elbelor.util;

import java.awt.FontMetrics;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.VideoWriter;
import org.opencv.videoio.Videoio;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums.MGViewPosition;
import elbelor.etc.ProgressListener;
import elbelor.img.ImgProc;

/**
 * Video and camera access through OpenCV.
 */
public class VideoUtil {
	protected static Logger log = LoggerFactory.getLogger(VideoUtil.class);

	static {
		// Loads the OpenCV native library once, on first use of the class; without it the class
		// cannot be used.
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	/** The video devices the OS lists. */
	public List<String> getCameraDevices() {
		List<String> res = new ArrayList<>();
		// Names only, such as "video0"; when /dev cannot be listed the result is empty.
		String[] devs = new File("/dev").list((d, n) -> n.startsWith("video"));
		if (devs != null)
			for (String n : devs) res.add(n);
		return res;
	}

	/** One frame of the camera, or null. */
	public BufferedImage captureCamera(String deviceName, ProgressListener listener) {
		// A bare name gets "/dev/" put in front.
		VideoCapture cap = new VideoCapture(deviceName.startsWith("/") ? deviceName : "/dev/" + deviceName);
		try {
			Mat m = new Mat();
			return cap.isOpened() && cap.read(m) ? mat2bi(m) : null;
		} finally {
			// Released even when reading throws, so the device is not left open.
			cap.release();
		}
	}

	/** Encodes the frames as MPEG-1 into outPath. */
	public boolean getCVVideoFromFrames(List<DicomImage> frames, double fps, String outPath) {
		if (frames == null || frames.isEmpty()) return false;
		BufferedImage first = frames.get(0).getBi();
		// MPEG-1 takes only these rates, so the nearest is used
		double rate = 24;
		// e.g. fps 27 picks 25 and fps 28 picks 30; a rate replaces the current one only when
		// strictly nearer, so 24.5 stays 24.
		for (double r : new double[] { 25, 30, 50, 60 })
			if (Math.abs(r - fps) < Math.abs(rate - fps)) rate = r;
		// The frame size is taken from the first frame only.
		VideoWriter vw = new VideoWriter(outPath, VideoWriter.fourcc('P', 'I', 'M', '1'), rate, new org.opencv.core.Size(first.getWidth(), first.getHeight()), true);
		if (!vw.isOpened()) return false;
		for (DicomImage di : frames) {
			// Converted to 3-byte BGR so that the raster bytes match the CV_8UC3 layout directly.
			BufferedImage bi = ImgProc.convert(di.getBi(), BufferedImage.TYPE_3BYTE_BGR);
			Mat m = new Mat(bi.getHeight(), bi.getWidth(), CvType.CV_8UC3);
			m.put(0, 0, ((DataBufferByte) bi.getRaster().getDataBuffer()).getData());
			vw.write(m);
		}
		// release finishes the file; until then the output may be incomplete.
		vw.release();
		return true;
	}

	public String getMediaInfo(String path) {
		VideoCapture cap = new VideoCapture(path);
		try {
			return String.format("%s : %dx%d, %.0f frames, %.2f fps", path, (int) cap.get(Videoio.CAP_PROP_FRAME_WIDTH), (int) cap.get(Videoio.CAP_PROP_FRAME_HEIGHT), cap.get(Videoio.CAP_PROP_FRAME_COUNT), cap.get(Videoio.CAP_PROP_FPS));
		} finally {
			cap.release();
		}
	}

	/** The middle frame of the video, or an empty list. */
	public List<BufferedImage> getCVCenterFrame(String videoPath, ProgressListener listener) {
		List<BufferedImage> res = new ArrayList<>();
		// the frames are counted by reading them, as CAP_PROP_FRAME_COUNT is not exact for MPEG streams
		VideoCapture cap = new VideoCapture(videoPath);
		int count = 0;
		while (cap.grab())
			count++;
		cap.release();
		cap = new VideoCapture(videoPath);
		Mat m = new Mat();
		// frames are skipped rather than seeked, which MPEG streams do not always allow
		int center = count / 2;
		// e.g. 9 frames skips 4 and reads index 4; 10 frames skips 5 and reads index 5. With a
		// count of 0 nothing is skipped.
		for (int i = 0; i < center && cap.grab(); i++)
			;
		if (cap.read(m)) res.add(mat2bi(m));
		cap.release();
		return res;
	}

	/** Every frame of the video. */
	public List<BufferedImage> getCVVideoFrames(String videoPath, MGViewPosition pos, ProgressListener listener) {
		List<BufferedImage> res = new ArrayList<>();
		VideoCapture cap = new VideoCapture(videoPath);
		Mat m = new Mat();
		// read reuses m, but mat2bi copies each frame into a new image; every frame stays in
		// memory.
		while (cap.read(m)) {
			res.add(mat2bi(m));
			if (listener != null) listener.information("frame " + res.size());
		}
		cap.release();
		return res;
	}

	private static BufferedImage mat2bi(Mat m) {
		// One channel gives a grey image; anything else is taken as 3-byte BGR. The pixels are
		// copied into the image's own buffer.
		BufferedImage bi = new BufferedImage(m.cols(), m.rows(), m.channels() == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);
		m.get(0, 0, ((DataBufferByte) bi.getRaster().getDataBuffer()).getData());
		return bi;
	}

	/** Draws each line of text centred in rect. */
	public static void drawCenteredString(Graphics2D g, String text, Rectangle rect, Font font) {
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics(font);
		String[] lines = text.split("\n");
		// Centres the whole block; the ascent moves from the block top to the first baseline, e.g.
		// height 100, line height 20, 2 lines: top at rect.y + 30.
		int y = rect.y + (rect.height - fm.getHeight() * lines.length) / 2 + fm.getAscent();
		for (String line : lines) {
			g.drawString(line, rect.x + (rect.width - fm.stringWidth(line)) / 2, y);
			y += fm.getHeight();
		}
	}
}
