/*
 * Lets a user pick a box on any screen and reads its text through an HTTP OCR server.
 * setCaptureArea puts a half-transparent overlay on every screen and highlights the
 * uniform-colored box under the mouse, found in a screenshot taken beforehand. On release it
 * stores the box and the screen index in rcCapture and targetFrameNum. capture and
 * getOCRStringFromCapturedArea need that selection first: they grab the screen again, crop the
 * box, and pass it to getNumStrFromBi, which posts a PNG to the server and cleans the reply.
 */
package mview.plugin.mod;

import com.google.gson.JsonObject;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;

import elbelor.img.ImgProc;
import elbelor.mod.HttpPostMessenger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCRBot {
	protected static Logger log = LoggerFactory.getLogger(OCRBot.class);
	/**
	 * The box is relative to the chosen screen's origin, because each overlay frame covers exactly
	 * one screen. It is null until a mouse release, and capture returns null while it is.
	 */
	private Rectangle rcCapture = null;
	/**
	 * Index into getScreenDevices() of the screen the box was picked on; -1 until then.
	 */
	private int targetFrameNum = -1;
	/**
	 * These lists are indexed per screen in enumeration order, the same number each overlay frame
	 * carries as its name. They live only from setCaptureArea until the release handler nulls
	 * them.
	 */
	private List<JPanel> listPnRect = null;
	private List<BufferedImage> listBiCaptured = null;
	private List<JFrame> listFrame = null;
	private boolean bActive = true;
	public void setActive(boolean b)
	{
		bActive = b;
	}
	public boolean isActive()
	{
		return bActive;
	}
	public OCRBot()
	{
		initConfig();
	}
	public OCRBot(boolean bUseCfg)
	{
		if (bUseCfg)
			initConfig();
	}
	/**
	 * Sends bi as base64 PNG in the "image" property to the "/IMAGE/OCR" endpoint at address.
	 * Returns "" on a null, missing or blank "result", or when the brackets cannot be parsed.
	 */
	public static String getStrByEasyOcr(BufferedImage bi, String address)
	{
		HttpPostMessenger postOcr = new HttpPostMessenger(address, "/IMAGE/OCR");
		String imageBase64 = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	        ImageIO.write( bi, "png", baos );  
	        baos.flush();  
			byte[] buf = baos.toByteArray();
			imageBase64 = Base64.getEncoder().encodeToString(buf); 
			baos.close();
		} catch (IOException e1) {
			log.warn("runDiag : create 'ocr area png image' and convert to base64 failed", e1);			
		}
		
		JsonObject jsoRequest = new JsonObject();
		
		jsoRequest.addProperty("image", imageBase64);

		Map<String,String> mapResponse = postOcr.getStrRequestPost(jsoRequest);
		if (mapResponse == null || !mapResponse.containsKey("result") || mapResponse.get("result").isBlank()) {
			log.trace("getStrByEasyOcr failed. {}", mapResponse);
			return "";
		}
		
		String strResponse = mapResponse.get("result");
		try {
			// Keeps the text from the first '[' up to, but not including, the last ']'. For
			// "[[12,5]]" this gives "[[12,5]", and the steps below turn it into "12.5 ", which
			// callers trim. If a bracket is missing, or the last ']' comes before the first '[',
			// substring throws and the catch returns "".
			strResponse = strResponse.substring(strResponse.indexOf("["), strResponse.lastIndexOf("]"));
			strResponse = strResponse.replace("[", "");
			strResponse = strResponse.replace("]", " ");
			// Every comma becomes a dot, including commas that separate several entries.
			strResponse = strResponse.replace(",", ".");
			
		} catch (Exception e) {
			log.trace("getStrByEasyOcr parsing failed. {}, str ={}", mapResponse, strResponse);
			strResponse = "";
		}
		
		return strResponse;
	}	
	public String getStrFromTextLabelOverDirt(BufferedImage bi)
	{
		BufferedImage biGray = ImgProc.convert(bi, BufferedImage.TYPE_BYTE_GRAY);
		BufferedImage biTextArea = getTextArea(biGray);
		return getNumStrFromBi(biTextArea);
		
	}	
	/**
	 * Takes a bottom strip centered horizontally, then trims and reads it like
	 * getStrFromTextLabelOverDirt. For a 200x100 image with ratios 0.5 and 0.3: width 100, height
	 * 30, x = 100 - 50 = 50, y = 70.
	 */
	public String getStrMidBottomAreaFromBi(BufferedImage bi, double dSearchWRatio, double dSearchHRatio)
	{
		double dCropW = bi.getWidth() * dSearchWRatio;
		double dCropH = bi.getHeight() * dSearchHRatio;
		double dCropX = bi.getWidth()/2 - dCropW / 2.0;
		double dCropY = bi.getHeight() - dCropH;
		
		BufferedImage biCrop = bi.getSubimage((int) Math.round(dCropX), (int) Math.round(dCropY), (int) Math.round(dCropW), (int) Math.round(dCropH));
		biCrop = ImgProc.convert(biCrop, BufferedImage.TYPE_BYTE_GRAY);
		
		BufferedImage biTextArea = getTextArea(biCrop);
		return getNumStrFromBi(biTextArea);
	}
	/**
	 * Narrows a gray image to a label in four passes, each cropping the previous result, so the
	 * indices in later passes are relative to the cropped image. Flatness is the sum of absolute
	 * band-0 differences between neighbors along a row (top, bottom) or a column (left, right).
	 */
	private BufferedImage getTextArea(BufferedImage bi)
	{
		BufferedImage biResult = null;

		Raster raster = bi.getRaster();
		int width = bi.getWidth();
		int height = bi.getHeight();
		
		int[] arrColorPrev = new int[1];
		int[] arrColor = new int[1];
		
		int iFlatY = 0;
				
		// find top: first row without horizontal gradient
		for (int y = 0; y < height; y++) {
			int gradSum = 0;
			for (int x = 1; x < width; x++) {				
				arrColorPrev = raster.getPixel(x-1, y, arrColorPrev);
				arrColor = raster.getPixel(x, y, arrColor);
				int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]);
				gradSum += iGrad;
			}
			// The top pass needs an exact zero. With noisy rows 0 to 2 and a flat row 3, the crop
			// starts at row 3. If no row is flat, iFlatY stays 0.
			if (gradSum == 0)
			{
				iFlatY = y;
				break;
			}
		}
		
		biResult = bi.getSubimage(0, iFlatY, width, height - iFlatY);

		
		// find bottom		
		raster = biResult.getRaster();
		width = biResult.getWidth();
		height = biResult.getHeight();		
		// If no row below row 0 is flat, only the last row is dropped.
		int iFlatBottom = height-1;
		for (int y = height-1; y > 0; y--) {// not row 0, the top found above: no rows would be left
			int gradSum = 0;
			for (int x = 1; x < width; x++) {
				arrColorPrev = raster.getPixel(x-1, y, arrColorPrev);
				arrColor = raster.getPixel(x, y, arrColor);
				int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]);
				gradSum += iGrad;
			}
			
			// With integer division this means gradSum < width: for width 100 a sum of 99 is flat
			// and 100 is not. The left and right passes use the same test against height.
			if (gradSum / width < 1)
			{
				iFlatBottom = y;
				break;
			}
		}
		// Cuts biResult above its lowest flat row, in the frame iFlatBottom was found in.
		biResult = biResult.getSubimage(0, 0, width, iFlatBottom);
		
		// find left		
		raster = biResult.getRaster();
		width = biResult.getWidth();
		height = biResult.getHeight();		
		int iTextX = 0;
		for (int x = 0; x < width; x++) {
			int gradSum = 0;
			for (int y = 1; y < height; y++) {
				arrColorPrev = raster.getPixel(x, y-1, arrColorPrev);
				arrColor = raster.getPixel(x, y, arrColor);
				int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]);
				gradSum += iGrad;
			}
			// x > 0 keeps column 0 from being chosen. If no column is flat, iTextX stays 0.
			if (gradSum / height < 1 && x > 0)
			{
				iTextX = x;
				break;
			}
		}	
		
		biResult = biResult.getSubimage(iTextX, 0, width-iTextX, height);
		
		// find right		
		raster = biResult.getRaster();
		width = biResult.getWidth();
		height = biResult.getHeight();		
		int iTextRight = width-1;
		for (int x = width-1; x >= 0; x--) {
			int gradSum = 0;
			for (int y = 1; y < height; y++) {
				arrColorPrev = raster.getPixel(x, y-1, arrColorPrev);
				arrColor = raster.getPixel(x, y, arrColor);
				int iGrad = Math.abs(arrColorPrev[0] - arrColor[0]);
				gradSum += iGrad;
			}
			// The crop width iTextRight leaves out the flat column found. Without one, only the
			// last column is dropped.
			if (gradSum / height < 1 && x < width-1)
			{
				iTextRight = x;
				break;
			}
		}	
		
		biResult = biResult.getSubimage(0, 0, iTextRight, height);
		
		
		return biResult;
	}
	private void initConfig() {

	}
	/**
	 * A single pass with no binarizing and no retry; a null bi yields "".
	 */
	public String getNumStrFromBi(BufferedImage bi)
	{
		return getNumStrFromBi(bi, false, false);
	}
	private String getNumStrFromBi(BufferedImage bi, boolean bUseRetry, boolean bForceBinarize)
	{
		String strResult = "";
		// read by the OCR server (/IMAGE/OCR); binarized when forced, retried binarized with a border when empty
		if (bi != null) strResult = getStrByEasyOcr(bForceBinarize ? binarizeImage(bi) : bi, Config.getInstance().getOcrServerAddress()).trim();
		// The retry runs only when the first pass came back empty. It reads a black-and-white copy
		// padded 5 pixels on each side.
		if (bi != null && bUseRetry && strResult.isEmpty()) strResult = getStrByEasyOcr(expandBorder(binarizeImage(bi), 5), Config.getInstance().getOcrServerAddress()).trim();

		// Newlines are removed after trim, so multi-line text is joined with no separator.
		strResult = strResult.replace("\n", "");
		log.trace("OCRBot.getNumStrFromBi(): Recognized text is '" + strResult + "'");
		
		return strResult;
	}
	/**
	 * Crops rcCapture from a fresh grab of the whole target screen. Because the box is
	 * screen-relative, the crop matches what was highlighted. Exceptions are printed, not thrown.
	 */
	public BufferedImage capture() {
		BufferedImage biCaptured = null;
		if (rcCapture == null)
			return null;
		try {
			GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[targetFrameNum];		
			biCaptured = new Robot().createScreenCapture(gd.getDefaultConfiguration().getBounds());
			biCaptured = biCaptured.getSubimage(rcCapture.x, rcCapture.y, rcCapture.width, rcCapture.height);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return biCaptured;
	}

	/**
	 * Draws into 8-bit gray, then into TYPE_BYTE_BINARY, whose two-entry palette maps each pixel
	 * to black or white.
	 */
	public static BufferedImage binarizeImage(BufferedImage img_param) {
		 BufferedImage img_grey = new BufferedImage(img_param.getWidth(),
		            img_param.getHeight(),
		            BufferedImage.TYPE_BYTE_GRAY);
		    Graphics2D g1 = img_grey.createGraphics();
		    g1.drawImage(img_param, 0, 0, null);
		    // release resources
		    g1.dispose();
		    
		    BufferedImage image = new BufferedImage(img_grey.getWidth(),
		    		img_grey.getHeight(),
		    		BufferedImage.TYPE_BYTE_BINARY);
		    Graphics2D g2 = image.createGraphics();
		    g2.drawImage(img_grey, 0, 0, null);
		    // release resources
		    g2.dispose();
		    
		    return image;
	}
	/**
	 * Pads the image by thickness on every side, keeping its type, and fills the margin with the
	 * top-left pixel's color. A 40x20 image with thickness 5 becomes 50x30, with the image drawn
	 * at (5,5).
	 */
	public static BufferedImage expandBorder(BufferedImage img, int thickness)
	{
		BufferedImage  biResult = new BufferedImage (img.getWidth() + thickness *2, img.getHeight() + thickness * 2, img.getType());
		Graphics g = biResult.getGraphics();
		g.setColor(new Color( img.getRGB(0, 0)));
		g.fillRect(0, 0, biResult.getWidth(), biResult.getHeight());
		g.drawImage(img, thickness, thickness, null);
		g.dispose();
		return biResult;
	}	
	/**
	 * Returns null when inactive, but "" when no area is selected yet: capture then gives null,
	 * and getNumStrFromBi skips both passes.
	 */
	public String getOCRStringFromCapturedArea()
	{
		String strResult = null;
		if (bActive )
		{
			BufferedImage bi = capture();
			strResult = getNumStrFromBi(bi, true, false);	
		}
		else
		{
			log.trace("OCRBot is not active");
		}
				
		return strResult;
	}
	/**
	 * Returns at once. The selection completes later on the event thread, when a release on any
	 * overlay calls runAfterAreaSetted with null.
	 */
	public void setCaptureArea(Function<Void, Void> runAfterAreaSetted)
	{
		
		listFrame = new ArrayList<>();
		listBiCaptured = new ArrayList<>();
		listPnRect =  new ArrayList<>();

		int numFrame = 0;
		for (GraphicsDevice gd : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
		 
			Rectangle newRc = gd.getDefaultConfiguration().getBounds();
			
			try {
				// The screenshot is taken before this screen's overlay appears, so findRect sees
				// the screen content rather than the overlay.
				listBiCaptured.add(
						new Robot().createScreenCapture(newRc)
				);
			} catch (AWTException e1) {
				e1.printStackTrace();
			}
			JFrame frame = new JFrame();
	        // Closing any overlay through the window system exits the JVM.
	        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	        frame.setUndecorated(true);
	        frame.setLayout(null);
	        // Both listeners use the index stored as the frame name to find this screen's panel
	        // and screenshot.
	        frame.setName(String.format("%d",numFrame));

	        frame.setBackground(new Color(1.0f, 1.0f, 1.0f, .5f));
	        
	        frame.setBounds(newRc);
	        
	        JPanel pnRect = new JPanel();
	        
	        pnRect.setBackground(new Color(1.0f, 1.0f, 1.0f, 0f));
	        pnRect.setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, Color.RED));
	        pnRect.setVisible(false);
	        
	        frame.addMouseListener( new  MouseAdapter() {
	       
	        	@Override
	        	public void mouseReleased(MouseEvent e) {

	        		JFrame frame = (JFrame) e.getSource();
	        		int frameNum = Integer.parseInt(frame.getName());
					targetFrameNum = frameNum;
					rcCapture = listPnRect.get(frameNum).getBounds();
					
					// The callback runs before the overlays are disposed and the lists are nulled.
					if (runAfterAreaSetted != null)						
						runAfterAreaSetted.apply(null);
					
					for (int i = 0; i < listFrame.size(); i++)	
					{
						listFrame.get(i).remove(listPnRect.get(i));
						listFrame.get(i).dispose();
					}


					listFrame.clear();
					listFrame = null;
					
					listBiCaptured.clear();
					listBiCaptured= null;
					
					listPnRect.clear();
					listPnRect = null;
					
	            }
			
	        }); 
	        
	        frame.addMouseMotionListener(
	        		new MouseMotionAdapter() {
	        			@Override
	        			public void mouseMoved(MouseEvent e) {						

	        				JFrame frame = (JFrame) e.getSource();
	     	        		int frameNum = Integer.parseInt(frame.getName());

	     	        		JPanel pnRc = listPnRect.get(frameNum);
	     	        		// Frame-relative mouse coordinates index the screenshot directly,
	     	        		// since the frame has the same bounds as the captured screen.
	     	        		pnRc.setBounds(findRect(e.getX(), e.getY(), listBiCaptured.get(frameNum) ));

	     	        		// Other panels are hidden only when this one is hidden, so at most one
	     	        		// red box shows across all screens.
	     	        		if (!pnRc.isVisible()) {
		     	        		for (JPanel eachPn : listPnRect) {
		     	        			eachPn.setVisible(false);
								}
		     	        		
		     	        		pnRc.setVisible(true);
							}

	        			}	
	        		}
        		
	        );

	        frame.add(pnRect);
	       
	        frame.setVisible(true);

	        listPnRect.add(pnRect);
	        listFrame.add(frame);
				
			
			numFrame++;
		}

	}	
	
	/**
	 * Grows a box from the pick point while band 0 equals the pick's sample, scanning only the
	 * vertical and horizontal lines through it: up to 49 pixels up or down and 149 left or right.
	 * If rows 90 to 110 match at pick (100,100), the upward scan stops at 89, giving y = 90, and
	 * the downward scan stops at 111, giving height 110 - 90 = 20.
	 */
	private static Rectangle findRect(int pickX, int pickY, BufferedImage bi) {

		Rectangle resultRc = new Rectangle(pickX, pickY, 0, 0);

		try {
			Raster raster = bi.getRaster();

			int mainSample = raster.getSample(pickX, pickY, 0);
			for (int i = 1; i < 50; i++) {
				int newY = pickY - i;
				// At the edge newY stays 0, so row 0 is read again until the count runs out or it
				// differs.
				newY = newY < 0 ? 0 : newY;
				int sample = raster.getSample(pickX, newY, 0);			
				if (sample == mainSample) {
					resultRc.y = newY;
					continue;
				} else
					break;//(sample != mainSample)
			}

			for (int i = 1; i < 50; i++) {
				int newY = pickY + i;
				newY = newY >= bi.getHeight() ? bi.getHeight() - 1 : newY;
				int sample = raster.getSample(pickX, newY, 0);			
				if (sample == mainSample) {
					// Height and width are measured from the already updated y and x, so the up
					// and left scans must run first.
					resultRc.height = newY - resultRc.y;
					continue;
				} else
					break;//(sample != mainSample)
			}

			for (int i = 1; i < 150; i++) {
				int newX = pickX - i;
				newX = newX < 0 ? 0 : newX;
				int sample = raster.getSample(newX, pickY, 0);				
				if (sample == mainSample) {
					resultRc.x = newX;
					continue;
				} else
					break;//(sample != mainSample)
			}

			for (int i = 1; i < 150; i++) {
				int newX = pickX + i;
				newX = newX >= bi.getWidth() ? bi.getWidth() - 1 : newX;
				int sample = raster.getSample(newX, pickY, 0);				
				if (sample == mainSample) {
					resultRc.width = newX - resultRc.x;
					continue;
				} else
					break;//(sample != mainSample)
			}			
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If the neighbors differ on both sides, width or height stays 0. After an exception, the
		// box built so far is returned.
		return resultRc;
	}
	

}
