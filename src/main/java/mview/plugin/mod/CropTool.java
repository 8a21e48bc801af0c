/*
 * Finds the rectangle, or two side-by-side rectangles, of an image that hold the picture itself
 * rather than its border. autoCrop_v2 copies the RGB samples into [x][y] arrays and handles each
 * of the four edges in two steps. An old* method does a coarse search outward from the centre for
 * a row or column of uniform colour. Its result is the limit for the new* method, which does a
 * fine search over row or column sums of a min-filtered red channel. isDualImage then looks for a
 * vertical seam at the middle of the rectangle, and if one is found the rectangle is split into
 * halves.
 */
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
 * Finds the scan area of an ultrasound image, for the Segment Drawer and the Custom Segment List: a
 * coarse border search on uniform colour runs, then a fine edge search on row and column sums of a
 * min-filtered red channel, then a check for two images side by side. Data arrays are indexed [x][y].
 */
public class CropTool {
	protected static Logger log = LoggerFactory.getLogger(CropTool.class);

	/**
	 * The scan area as (x, y, w, h) in image pixels: one rectangle, or two halves for a dual
	 * image. With cropActivate false, the whole image as one ROI.
	 */
	public List<Rc> autoCrop_v2(BufferedImage bi, boolean cropActivate) {
		List<Rc> listRc=new ArrayList<Rc>();
		Rc rc=new Rc(0,0,400,300);
		// The 400x300 size is overwritten right away by the image size, so with cropping off the
		// single ROI is the whole image at (0,0).
		int w=bi.getWidth();
		int h=bi.getHeight();
		rc.w=w;
		rc.h=h;
		
		if(!cropActivate) {
			listRc.add(rc);
			return listRc;
		}
		
		Raster raster=bi.getRaster();
		int val_r[][]=new int[w][h];//original red values, green values, blue values
		int val_g[][]=new int[w][h];
		int val_b[][]=new int[w][h];
		// Sized to the raster's band count, at least three, so getPixel can fill it for RGBA
		// rasters; only the first three bands are kept.
		int curc[]=new int[Math.max(3, raster.getNumBands())];// RGBA images have a fourth band
		long start=System.currentTimeMillis();
		for(int j=0; j<h; j++) {
			for(int i=0; i<w; i++) {
				curc=raster.getPixel(i, j, curc);
				val_r[i][j]=curc[0];
				val_g[i][j]=curc[1];
				val_b[i][j]=curc[2];
			}
		}
		// Only the red channel is min-filtered; all four fine searches read this array alone.
		int[][] min_r=this.min_filter(val_r, w, h);
		long end=System.currentTimeMillis();

		// Each coarse result is passed as the index at which the matching fine scan stops.
		int y1_tmp=oldCrop_y1(val_r, val_g, val_b, w, h);
		int y1=newCrop_y1(min_r, w, h, y1_tmp);
		int y2_tmp=oldCrop_y2(val_r, val_g, val_b, w, h);
		int y2=newCrop_y2(min_r, w, h, y2_tmp);

		int x1_tmp=oldCrop_x1(val_r, val_g, val_b, w, h);
		int x1=newCrop_x1(min_r, w, h, x1_tmp);
		int x2_tmp=oldCrop_x2(val_r, val_g, val_b, w, h);
		int x2=newCrop_x2(min_r, w, h, x2_tmp);
		
		rc.x=x1;
		rc.y=y1;
		// Width and height are end minus start, so the column x2 and row y2 themselves fall
		// outside the rectangle.
		rc.w=x2-x1;
		rc.h=y2-y1;

		int sectionCount=isDualImage(val_r, val_g, val_b, w, h, rc);
		// Example: x1=100, x2=900, y1=50, y2=650 gives halves at x=100 and x=500, each 400 wide,
		// with heights 600 capped to 400.
		if(sectionCount==2) {
			rc.w=(x2-x1)/2;
			Rc rc2=new Rc(x1+(x2-x1)/2,y1,(x2-x1)/2,y2-y1);
			// Each height is capped to the rectangle's width, so no ROI is taller than it is wide.
			rc.h=(rc.h>rc.w?rc.w:rc.h);
			rc2.h=(rc2.h>rc2.w?rc2.w:rc2.h);
			listRc.add(rc);
			listRc.add(rc2);
		}
		else{
			rc.h=(rc.h>rc.w?rc.w:rc.h);
			listRc.add(rc);
		}
		return listRc;
	}

	private int[][] min_filter(int[][] data, int w, int h){
		int[][] ret=new int[w][h];

		for(int j=0; j<h; j++) {
			for(int i=0; i<w; i++) {
				ret[i][j]=this.get_min(data, w, h, i, j);
			}
		}
		return ret;
	}

	private int get_min(int[][] data, int w, int h, int x, int y) {
		// 1000 is above any 8-bit sample, so the first in-bounds neighbour always replaces it. The
		// window covers columns x-1..x+1 and rows y-1..y.
		int min=1000;
		int window_size=1;
		for(int j=y-window_size; j<y+window_size; j++) {
			for(int i=x-window_size; i<=x+window_size; i++) {
				if(i<0||j<0||i>=w||j>=h) continue;
				if(data[i][j]<=min) {
					min=data[i][j];
				}
			}
		}
		return min;
	}
	
	/**
	 * Scans rows from h/2 up to end, summing each row. diff is the change from the previously
	 * scanned row, so the most negative diff marks the sharpest fall in brightness going outward.
	 * That row becomes the candidate edge.
	 */
	private int newCrop_y1(int[][] data, int w, int h, int end) {
		//image center -> top
		int sum_save=0;
		int min_diff=1000000;
		int min_diff_index=-1;
		int min_diff_index_save=-1;
		int min_diff_sum=1000000;
		for(int j=h/2; j>=0; j--) {
			int sum=0;
			for(int i=0; i<w; i++) {
				sum+=data[i][j];
			}
			int diff=sum-sum_save;
			if(j==h/2) diff=0;
			sum_save=sum;
			// The search restarts when this row's sum is under 70 % of the sum at the candidate
			// and the candidate index plus 20 is below j.
			if(min_diff_sum*0.7>sum&&min_diff_index+20<j) {
				min_diff=1000000;
				min_diff_index=-1;
				min_diff_sum=1000000;
			}
			
			if(min_diff>diff) {
				min_diff=diff;
				// The candidate being replaced is kept as the saved edge when j exceeds it by more
				// than 50.
				if(j-min_diff_index>50) min_diff_index_save=min_diff_index;
				min_diff_index=j;
				min_diff_sum=sum;
				
			}
			if(j==end) break;//to ignore nikon markers of image
		}
		// Primary and secondary are average row sums over rows 5 to 2 outside each candidate,
		// clamped to row 0; e.g. candidate 100 averages rows 95..98.
		int ps=min_diff_index-5;ps=ps>0?ps:0;
		int pe=min_diff_index-2;pe=pe>0?pe:0;

		int ss=min_diff_index_save-5;ss=ss>0?ss:0;
		int se=min_diff_index_save-2;se=se>0?se:0;
		int primary=avr_y(data, w, h, ps, pe);
		int secondary=avr_y(data, w, h, ss, se);
		// The saved candidate wins when the area outside it is not at least 20 % brighter than
		// outside the primary one.
		if(secondary<primary*1.2) {
			if(min_diff_index_save!=-1) {
			min_diff_index=min_diff_index_save;
			}
		}
		// A bright area just outside the edge means no dark border was found, so the image is not
		// cropped on this side.
		if(primary>10000) {
			min_diff_index=0;//big data has no boundary, treat this area to do not clip this width
		}
		return min_diff_index;
	}

	/**
	 * Mirror of newCrop_y1 going down from h/2; the sample rows lie after the candidate and are
	 * clamped to h-1.
	 */
	private int newCrop_y2(int[][] data, int w, int h, int end) {
		//image center -> bottom
		int sum_save=0;
		int min_diff=1000000;
		int min_diff_index=-1;
		int min_diff_index_save=-1;
		int min_diff_sum=1000000;
		for(int j=h/2; j<h; j++) {
			int sum=0;
			for(int i=0; i<w; i++) {
				sum+=data[i][j];
			}
			int diff=sum-sum_save;
			if(j==h/2) diff=0;
			sum_save=sum;
			if(min_diff_sum*0.7>sum&&min_diff_index+20<j) {
				min_diff=1000000;
				min_diff_index=-1;
				min_diff_sum=1000000;
			}
			
			if(min_diff>diff) {
				min_diff=diff;
				if(j-min_diff_index>50) min_diff_index_save=min_diff_index;
				min_diff_index=j;
				min_diff_sum=sum;
			}
			if(j==end) break;//to ignore nikon markers of image
		}
		int ps=min_diff_index+2;ps=ps<h-1?ps:h-1;
		int pe=min_diff_index+5;pe=pe<h-1?pe:h-1;

		int ss=min_diff_index_save+2;ss=ss<h-1?ss:h-1;
		int se=min_diff_index_save+5;se=se<h-1?se:h-1;
		int primary=avr_y(data, w, h, ps, pe);
		int secondary=avr_y(data, w, h, ss, se);
		if(secondary<primary*1.2) {
			if(min_diff_index_save!=-1) {
			min_diff_index=min_diff_index_save;
			}
		}
		if(primary>10000) {
			min_diff_index=h-1;//big data has no boundary, treat this area to do not clip this width
		}
		
		return min_diff_index;
	}

	/**
	 * Same search over column sums, going left from 40 % of the width.
	 */
	private int newCrop_x1(int[][] data, int w, int h, int end) {
		//image center -> left
		int sum_save=0;
		int min_diff=1000000;
		int min_diff_index=-1;
		int min_diff_index_save=-1;
		int min_diff_sum=1000000;
		int start_index = (int)(w*0.4);
		for(int j=start_index; j>=0; j--) {
			int sum=0;
			for(int i=0; i<h; i++) {
				sum+=data[j][i];
			}
			int diff=sum-sum_save;
			if(j==start_index) diff=0;
			sum_save=sum;
			if(min_diff_sum*0.7>sum&&min_diff_index+20<j) {
				min_diff=1000000;
				min_diff_index=-1;
				min_diff_sum=1000000;
			}
			
			if(min_diff>diff) {
				min_diff=diff;
				if(j-min_diff_index>50) min_diff_index_save=min_diff_index;
				min_diff_index=j;
				min_diff_sum=sum;

			}
			if(j==end) break;
		}
		int ps=min_diff_index-5;ps=ps>0?ps:0;
		int pe=min_diff_index-2;pe=pe>0?pe:0;

		int ss=min_diff_index_save-5;ss=ss>0?ss:0;
		int se=min_diff_index_save-2;se=se>0?se:0;
		int primary=avr_x(data, w, h, ps, pe);
		int secondary=avr_x(data, w, h, ss, se);
		if(secondary<primary*1.2) {
			if(min_diff_index_save!=-1) {
			min_diff_index=min_diff_index_save;
			}
		}
		if(primary>10000) {
			min_diff_index=0;//big data has no boundary, treat this area to do not clip this width
		}
		
		return min_diff_index;
	}

	/**
	 * Same search over column sums, going right from half the width; the sample columns are
	 * clamped to w-1.
	 */
	private int newCrop_x2(int[][] data, int w, int h, int end) {
		//image center -> right
		int sum_save=0;
		int min_diff=1000000;
		int min_diff_index=-1;
		int min_diff_index_save=-1;
		int min_diff_sum=1000000;
		int start_index = (int)(w*0.5);
		for(int j=start_index; j<w; j++) {
			int sum=0;
			for(int i=0; i<h; i++) {
				sum+=data[j][i];
			}
			int diff=sum-sum_save;
			if(j==start_index) diff=0;
			sum_save=sum;
			if(min_diff_sum*0.7>sum&&min_diff_index+20<j) {
				min_diff=1000000;
				min_diff_index=-1;
				min_diff_sum=1000000;
			}
			
			if(min_diff>diff) {
				min_diff=diff;
				if(j-min_diff_index>50) min_diff_index_save=min_diff_index;
				min_diff_index=j;
				min_diff_sum=sum;

			}
			if(j==end) break;
		}
		int ps=min_diff_index+2;ps=ps<w-1?ps:w-1;
		int pe=min_diff_index+5;pe=pe<w-1?pe:w-1;

		int ss=min_diff_index_save+2;ss=ss<w-1?ss:w-1;
		int se=min_diff_index_save+5;se=se<w-1?se:w-1;
		int primary=avr_x(data, w, h, ps, pe);
		int secondary=avr_x(data, w, h, ss, se);
		if(secondary<primary*1.2) {
			if(min_diff_index_save!=-1) {
			min_diff_index=min_diff_index_save;
			}
		}
		if(primary>10000) {
			min_diff_index=w-1;//big data has no boundary, treat this area to do not clip this width
		}
		
		return min_diff_index;
	}
	
	/**
	 * Mean column sum over columns start..end inclusive; start and end are clamped so at least one
	 * column counts.
	 */
	private int avr_x(int[][] data, int w, int h, int start, int end) {
		int sum=0;
		for(int j=start; j<=end; j++) {
			for(int i=0; i<h; i++) {
				sum+=data[j][i];
			}
		}
		return sum/(end-start+1);
	}

	private int avr_y(int[][] data, int w, int h, int start, int end) {
		int sum=0;
		for(int j=start; j<=end; j++) {
			for(int i=0; i<w; i++) {
				sum+=data[i][j];
			}
		}
		return sum/(end-start+1);
	}

	/**
	 * Coarse top edge: going up from h/2, each row is sampled at 40 %, 42.5 % ... 60 % of the
	 * width. The first row where all eight later samples equal the first in RGB is taken as
	 * border. Example: w=800 samples x=320..480; a uniform row at y=40 gives y1=41 and returns 36.
	 */
	private int oldCrop_y1(int[][] val_r, int[][] val_g, int[][] val_b, int w, int h) {
		int y1=0;
		int[] curc=new int[3];
		int[] oldc=new int[3];
		double[] checkPos=new double[]{0.4, 0.425, 0.45, 0.475, 0.5, 0.525, 0.55, 0.575, 0.6};
		for(int y=h/2; y>=0; y--) {
			if(y==0) {
				y1=y;
				break;
			}
			else {
				int matchCount=0;
				for(int i=0; i<checkPos.length; i++) {
					curc[0]=val_r[(int)(w*checkPos[i])][y];//low values(nonzero)
					curc[1]=val_g[(int)(w*checkPos[i])][y];
					curc[2]=val_b[(int)(w*checkPos[i])][y];
					if(i==0) {
						oldc[0]=curc[0];
						oldc[1]=curc[1];
						oldc[2]=curc[2];
					}
					else {
						if(oldc[0]==curc[0]&&oldc[1]==curc[1]&&oldc[2]==curc[2]) {
							matchCount++;
						}
					}
				}
				// All eight comparisons match: checkPos.length is 9, so checkPos.length-1 is 8.
				if(matchCount>=checkPos.length-1) {
					y1=y+1;
					break;
				}
			}
		}
		// Moves the limit 5 pixels further out, floored at 0.
		return (y1<5)?0:y1-5;
	}

	/**
	 * Coarse bottom edge, mirror of oldCrop_y1: the border row minus one, then 5 pixels further
	 * down, capped at h-1.
	 */
	private int oldCrop_y2(int[][] val_r, int[][] val_g, int[][] val_b, int w, int h) {
		int y2=0;
		int[] curc=new int[3];
		int[] oldc=new int[3];
		double[] checkPos=new double[]{0.4, 0.425, 0.45, 0.475, 0.5, 0.525, 0.55, 0.575, 0.6};
		for(int y=h/2; y<h; y++) {
			if(y==h-1) {
				y2=y;
				break;
			}
			else {
				int matchCount=0;
				for(int i=0; i<checkPos.length; i++) {
					curc[0]=val_r[(int)(w*checkPos[i])][y];//low values(nonzero), upper values(255)
					curc[1]=val_g[(int)(w*checkPos[i])][y];
					curc[2]=val_b[(int)(w*checkPos[i])][y];
					if(i==0) {
						oldc[0]=curc[0];
						oldc[1]=curc[1];
						oldc[2]=curc[2];
					}
					else {
						if(oldc[0]==curc[0]&&oldc[1]==curc[1]&&oldc[2]==curc[2]) {
							matchCount++;
						}
					}
				}
				if(matchCount>=checkPos.length-1) {
					y2=y-1;
					break;
				}
			}
		}
		return (y2>h-5)?h-1:y2+5;//h-1을 넘어서지 않도록 말이지
	}

	/**
	 * Coarse left edge: columns from w/2 leftward, sampled at 40 %..60 % of the height.
	 */
	private int oldCrop_x1(int[][] val_r, int[][] val_g, int[][] val_b, int w, int h) {
		int x1=0;
		int[] curc=new int[3];
		int[] oldc=new int[3];
		double[] checkPos=new double[]{0.4, 0.425, 0.45, 0.475, 0.5, 0.525, 0.55, 0.575, 0.6};
		for(int x=w/2; x>=0; x--) {
			if(x==0) {
				x1=x;
				break;
			}
			else {
				int matchCount=0;
				for(int i=0; i<checkPos.length; i++) {
					curc[0]=val_r[x][(int)(h*checkPos[i])];//low values(nonzero), 
					curc[1]=val_g[x][(int)(h*checkPos[i])];
					curc[2]=val_b[x][(int)(h*checkPos[i])];
					if(i==0) {
						oldc[0]=curc[0];
						oldc[1]=curc[1];
						oldc[2]=curc[2];
					}
					else {
						if(oldc[0]==curc[0]&&oldc[1]==curc[1]&&oldc[2]==curc[2]) {
							matchCount++;
						}
					}
				}
				if(matchCount>=checkPos.length-1) {
					x1=x+1;
					break;
				}
			}
		}
		return (x1<5)?0:x1-5;
	}

	/**
	 * Coarse right edge: columns from w/2 rightward, with the same 5-pixel margin capped at w-1.
	 */
	private int oldCrop_x2(int[][] val_r, int[][] val_g, int[][] val_b, int w, int h) {
		int x2=0;
		int[] curc=new int[3];
		int[] oldc=new int[3];
		double[] checkPos=new double[]{0.4, 0.425, 0.45, 0.475, 0.5, 0.525, 0.55, 0.575, 0.6};
		for(int x=w/2; x<w; x++) {
			if(x==w-1) {
				x2=x;
				break;
			}
			else {
				int matchCount=0;
				for(int i=0; i<checkPos.length; i++) {
					curc[0]=val_r[x][(int)(h*checkPos[i])];//low values(nonzero), upper values(255)
					curc[1]=val_g[x][(int)(h*checkPos[i])];
					curc[2]=val_b[x][(int)(h*checkPos[i])];
					if(i==0) {
						oldc[0]=curc[0];
						oldc[1]=curc[1];
						oldc[2]=curc[2];
					}
					else {
						if(oldc[0]==curc[0]&&oldc[1]==curc[1]&&oldc[2]==curc[2]) {
							matchCount++;
						}
					}
				}
				if(matchCount>=checkPos.length-1) {
					x2=x-1;
					break;
				}
			}
		}
		return (x2>w-5)?w-1:x2+5;//w-1을 넘어서지 않도록 말이지
	}

	/**
	 * Every 10th row of the rectangle is scanned across midX±200, clamped to the image, and the x
	 * of the largest RGB jump between neighbours is recorded, or -1 if none. The image counts as
	 * dual when one x wins in enough rows and lies within 10 pixels of midX.
	 */
	private int isDualImage(int[][] val_r, int[][] val_g, int[][] val_b, int w, int h, Rc rc) {
		int sectionCount=1;
		int[] curc=new int[3];
		int[] oldc=new int[3];
		
		int x1=(int)(rc.x);
		int x2=(int)(rc.x+rc.w);
		int y1=(int)(rc.y);
		int y2=(int)(rc.y+rc.h);
		
		List<Integer> listMaxDiffPosX=new ArrayList<Integer>();
		int midX=x1+(x2-x1)/2;
		int midX1=midX-200;
		int midX2=midX+200;
		if(midX1<0)midX1=0;
		if(midX2>=w)midX2=w-1;
		int iy=0;
		for(int y=y1; y<y2; y+=10) {
			int maxDiff=0;
			listMaxDiffPosX.add(-1);
			// Zeros mean no comparison is made until the previous pixel has all three channels
			// non-zero, so the first pixel is never compared.
			oldc[0]=0;//condition for ignoring first pixel value
			oldc[1]=0;//condition for ignoring first pixel value
			oldc[2]=0;//condition for ignoring first pixel value
			for(int x=midX1; x<midX2; x++) {
				curc[0]=val_r[x][y];//low values(nonzero), upper values(255)
				curc[1]=val_g[x][y];
				curc[2]=val_b[x][y];
				if(oldc[0]!=0&&oldc[1]!=0&&oldc[2]!=0) {
					int diff=Math.abs(curc[0]-oldc[0])+Math.abs(curc[1]-oldc[1])+Math.abs(curc[2]-oldc[2]);
					if(diff>maxDiff) {
						maxDiff=diff;
						listMaxDiffPosX.set(iy, x);
					}
				}
				oldc[0]=curc[0];
				oldc[1]=curc[1];
				oldc[2]=curc[2];
			}
			iy++;
		}
		HashMap<Integer, Integer> mapMaxPos=new HashMap<Integer, Integer>();
		for(Integer posX : listMaxDiffPosX) {
			// The first occurrence of a position stores 0, so each count is its number of rows
			// minus one.
			int iVal=(mapMaxPos.get(posX)!=null)?mapMaxPos.get(posX)+1:0;
			mapMaxPos.put(posX, iVal);
		}
		int maxPosCount=0;
		int maxPos=0;
		for(int iKey : mapMaxPos.keySet()) {
			if(mapMaxPos.get(iKey)>maxPosCount) {
				maxPosCount=mapMaxPos.get(iKey);
				maxPos=iKey;
			}
		}
		sectionCount=1;
		// Example: 60 rows scanned, 25 with their peak at x=503 and midX=500: the count 24 exceeds
		// 18 and the distance 3 is under 10, so 2 is returned.
		if(maxPosCount>iy*0.3) {
			if(Math.abs(maxPos-midX)<10) {
				sectionCount=2;
			}
		}
		return sectionCount;
	}
}
