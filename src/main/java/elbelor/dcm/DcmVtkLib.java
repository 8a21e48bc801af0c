/*
 * Handles one DICOM file at a time: it checks whether the file parses, reads its header into a
 * DcmDataSet, and turns encapsulated PDF, multi-frame or video pixel data into DicomImage lists.
 * For PDF and video, it writes the extracted bytes under a "dump" folder in the cache directory
 * and renders pages or frames from that copy. Instance methods read the file set by the File
 * constructor or by setFile, so one of those must run first. Each loader updates errmsg, fvalid or
 * pathExternal as it goes. Static helpers load the gdcm and vtk native libraries, write new DICOM
 * files that pair an existing header with a BufferedImage, and post delete or modify requests as
 * JSON to the server named in Config.
 */
package elbelor.dcm;

import com.google.gson.JsonObject;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import elbelor.cmn.Config;
import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.cmn.ExtCmdLoader;
import elbelor.etc.Pair;
import elbelor.etc.ProgressListener;
import elbelor.etc.TimeSpan;
import elbelor.img.ImgProc;
import elbelor.mod.HttpPostMessenger;
import elbelor.rpt.PreviewPDFModel;
import elbelor.util.EtcUtil;
import elbelor.util.JsonUtil;
import elbelor.util.VideoUtil;
import elbelor.vm.SeriesImageModel;
import elbelor.vtk.vtk3DUtil;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.image.PaletteColorModel;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkNativeLibrary;

/**
 * library for vtk / gdcm dicom loading
 */
public class DcmVtkLib {
	/**
	 * Every failure path in this class logs at trace level and prints the stack trace instead of
	 * rethrowing.
	 */
	protected static Logger	log				= LoggerFactory.getLogger( DcmVtkLib.class );

	/**
	 * Loads the gdcm native libraries, then all vtk native libraries, then the vtk-gdcm bridge.
	 */
	public static void vtkgdcmLibInit() {
		// Each name is resolved through the JVM's native library search path; a missing library
		// throws UnsatisfiedLinkError, which stops the rest of this sequence and reaches the
		// caller.
		System.loadLibrary( "gdcmcharls" );
		System.loadLibrary( "gdcmCommon" );
		System.loadLibrary( "gdcmDICT" );
		System.loadLibrary( "gdcmDSED" );
		System.loadLibrary( "gdcmexpat" );
		System.loadLibrary( "gdcmgetopt" );
		System.loadLibrary( "gdcmIOD" );
		System.loadLibrary( "gdcmjpeg8" );
		System.loadLibrary( "gdcmjpeg12" );
		System.loadLibrary( "gdcmjpeg16" );
		System.loadLibrary( "gdcmMEXD" );
		System.loadLibrary( "gdcmMSFF" );
		System.loadLibrary( "gdcmopenjpeg" );
		System.loadLibrary( "gdcmzlib" );
		System.loadLibrary( "socketxx" );

		// The gdcm JNI wrapper is loaded after all the gdcm libraries above.
		System.loadLibrary( "gdcmjni" );

		// A false result only means some vtk library failed to load; the ones not loaded are
		// logged one by one, and loading carries on.
		if ( !vtkNativeLibrary.LoadAllNativeLibraries() ) {
			for ( vtkNativeLibrary lib : vtkNativeLibrary.values() ) {
				if ( !lib.IsLoaded() )
					log.trace( lib.GetLibraryName() + " not loaded" );
			}
		}
		// The vtk-gdcm bridge libraries come last, after both the gdcm and the vtk libraries have
		// been loaded.
		vtkNativeLibrary.DisableOutputWindow( null );
		System.loadLibrary( "vtkgdcm" );
		System.loadLibrary( "vtkgdcmJava" );
	}

	/**
	 * Appends a directory to the ClassLoader's private usr_paths array through reflection, so that
	 * later System.loadLibrary calls also search it. That array is cached from java.library.path,
	 * so changing the system property after startup would not reach it. If the directory is
	 * already present the method returns unchanged, so repeated calls add no duplicate. For
	 * example, paths [a, b] plus c become [a, b, c].
	 */
	public static void addLibraryPath( String pathToAdd ) throws Exception {
		final Field usrPathsField = ClassLoader.class.getDeclaredField( "usr_paths" );
		usrPathsField.setAccessible( true );
		final String[] paths = ( String[] ) usrPathsField.get( null );
		for ( String path : paths ) {
			log.trace( path );
			if ( path.equals( pathToAdd ) ) {
				return;
			}
		}
		final String[] newPaths = Arrays.copyOf( paths, paths.length + 1 );
		newPaths[newPaths.length - 1] = pathToAdd;
		usrPathsField.set( null, newPaths );
	}

	/**
	 * The file the instance methods work on; it stays null after the no-arg constructor until
	 * setFile is called.
	 */
	private File		dcmf		= null;
	/**
	 * Set by the File constructor and setFile from a full parse, and also set to true by any
	 * successful isDcmFile(File) call.
	 */
	private boolean		fvalid		= false;
	/**
	 * Becomes "none" after a successful parse; otherwise it holds the reason the last check
	 * failed.
	 */
	private String		errmsg		= "none";
	private String		pathExternal	= "";				//video, pdf etc external file path

	public String getLastErrMsg() {
		return errmsg;
	}

	public DcmVtkLib() {
	}

	public DcmVtkLib( File f ) {
		dcmf = f;
		fvalid = isDcmFile();
	}

	public void setFile( File f ) {
		dcmf = f;
		fvalid = isDcmFile();
	}

	public boolean isDcmFile() {
		return isDcmFile( dcmf );
	}

	/**
	 * Runs its checks in order: the file exists, it is not a directory, its extension is not on
	 * the list, and then a full dataset parse. Each failure returns false and records its reason
	 * in errmsg. The extension test ignores case, so "scan.PDF" is rejected without being opened.
	 * A name that ends in a dot gives an empty extension and goes on to the parse.
	 */
	public boolean isDcmFile( File file ) {
		if ( !file.exists() ) {
			errmsg = "not exist file";
			return false;
		}
		if ( file.isDirectory() ) {
			errmsg = "directory";
			return false;
		}
		// known extensions
		String filename = file.getName();
		// lastIndexOf gives -1 when there is no dot, so extPos becomes 0 and the extension check
		// is skipped.
		int extPos = filename.lastIndexOf( "." ) + 1;
		if ( extPos > 0 ) { // pass filename w/o ext
			String ext = filename.substring( extPos ).toLowerCase();
			//return a new [fixed-size] list backed by the specified array. 
			List<String> knownExts = Arrays.asList( "ann", "xml", "json", "bmp", "jpg", "png", "gif", "txt", "doc", "docx",
					"xls", "xlsx", "ppt", "pptx", "log", "pdf", "htm", "html", "mp4", "mp3", "avi", "csv", "zip" );
			if ( knownExts.contains( ext ) ) {
				errmsg = "known extension";
				return false;
			}
		}

		// readDataset parses the whole dataset, pixel data included. Any exception, not only
		// IOException, makes the file count as not DICOM.
		try ( DicomInputStream dis = new DicomInputStream( file ) ) {
			dis.readDataset();
			errmsg = "none";
			fvalid = true;
			return true;
		} catch ( Exception e ) {
			log.trace( "unreadable dicom file = " + file + " : " + e.getMessage() );
			e.printStackTrace();
			errmsg = "unreadable dicom file";
			return false;
		}
	}

	/**
	 * Re-reads the given file every time, whereas the no-arg isValid returns the flag cached at
	 * construction or by setFile.
	 */
	public boolean isValid( File file ) {
		return isDcmFile( file );
	}

	public boolean isValid() {
		return fvalid;
	}

	/**
	 * The frames are decoded by ExtCmdLoader; pathExternal is cleared because no external file is
	 * produced here.
	 */
	public List<DicomImage> loadImgs( DcmDataSet ds ) {
		pathExternal = "";
		return ExtCmdLoader.getInstance().loadImgs( dcmf, ds );
	}

	/**
	 * Returns a new array with a followed by b. For example, lengths 3 and 2 give a 5-byte array
	 * in which b starts at index 3.
	 */
	private byte[] concatenateByteArrays( byte[] a, byte[] b ) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy( a, 0, result, 0, a.length );
		System.arraycopy( b, 0, result, a.length, b.length );
		return result;
	}

	/**
	 * Both paths are made absolute and normalized, so ".." segments collapse before the
	 * comparison. For example, dir /tmp/pdf and file /tmp/pdf/../x.pdf normalize to /tmp/x.pdf,
	 * which is outside the directory and throws. Path.startsWith compares whole name elements, so
	 * /tmp/pdf2/x is not treated as inside /tmp/pdf. The directory itself is rejected as a file
	 * name.
	 */
	private static void requireInsideDir( String dir, String file ) throws IOException {
		Path base = Paths.get( dir ).toAbsolutePath().normalize();
		Path target = Paths.get( file ).toAbsolutePath().normalize();
		if ( !target.startsWith( base ) || target.equals( base ) ) {
			throw new IOException( "invalid file name : " + file );
		}
	}

	/**
	 * Builds the value digit by digit, multiplying by 16 each time. For example, "1a" becomes 1*16
	 * + 10 = 26. An empty string gives 0. A character outside 0-9/A-F adds -1 as its digit, and
	 * more than eight digits overflow int without an error.
	 */
	public static int hex2Int( String hex ) {
		String digits = "0123456789ABCDEF";
		hex = hex.toUpperCase();
		int val = 0;
		for ( int i = 0; i < hex.length(); i++ ) {
			char c = hex.charAt( i );
			int d = digits.indexOf( c );
			val = 16 * val + d;
		}
		return val;
	}

	/**
	 * Reads the whole dataset and writes its EncapsulatedDocument bytes to
	 * <tempDir>/dump/pdf/<SOPInstanceUID>.pdf. It then renders each page of that file into a
	 * DicomImage. The list is empty when the dataset has no document or when any step throws;
	 * errors are logged, not rethrown.
	 */
	public List<DicomImage> loadPdf( DcmDataSet ds, String tempDir, ProgressListener listener ) {
		TimeSpan ts = new TimeSpan();
		ts.beg( "DcmVtkImpl.loadPdf" );
		if ( tempDir == null || tempDir.isBlank() ) {
			// A null or blank tempDir falls back to the configured cache directory, and then to
			// the built-in default path.
			tempDir = Config.getInstance().getString( "mView/file/cache/dir", "c:\\pacsdata" );
		}
		if ( listener != null )
			listener.information( "Extracting pdf from DICOM" );
		List<DicomImage> dcmImgs = new ArrayList<DicomImage>();
		try {
			Attributes dataset;
			try ( DicomInputStream dis = new DicomInputStream( dcmf ) ) {
				dataset = dis.readDataset();
			}

			// When the caller passes no DcmDataSet, one is built from the dataset just read.
			if ( ds == null ) {
				ds = DcmDataSet.retrieveDataSet( dataset, null );
			}

			// Every file without a SOPInstanceUID maps to "unknown", so such files share one
			// output name and each write replaces the last.
			String strInstUID = ds.findValue( "SOPInstanceUID", "unknown" );
			boolean bLoadAllPDF = true;
			byte[] pdfdata = ( byte[] ) dataset.getValue( Tag.EncapsulatedDocument );
			if ( pdfdata != null ) {
				String pdfPath = tempDir + File.separator + "dump" + File.separator + "pdf";
				File theDir = new File( pdfPath );
				if ( !theDir.exists() ) {
					theDir.mkdirs();
				}
				String pdfFile = pdfPath + File.separator + strInstUID + ".pdf";
				// The name is checked before pathExternal is assigned, so a rejected UID leaves
				// pathExternal unchanged and lands in the catch.
				requireInsideDir( pdfPath, pdfFile );
				pathExternal = pdfFile;
				Path path = Paths.get( pathExternal );
				Files.write( path, pdfdata );
				PreviewPDFModel pdfModel = new PreviewPDFModel( pathExternal );
				try {
					if ( bLoadAllPDF ) {
						for ( int n = 0; n < pdfModel.numPages(); n++ ) {
							dcmImgs.add( new DicomImage( pdfModel.getBufferedImage( n ), ds, dcmf.getAbsolutePath() ) );
						}
					} else {
						dcmImgs.add( new DicomImage( pdfModel.getFirstpageBufferedImage(), ds, dcmf.getAbsolutePath() ) );
					}
				} finally {
					pdfModel.close();
				}
			}
		} catch ( Exception e ) {
			log.trace( "Error: couldn't read dicom pdf! : " + e.getMessage() );
			e.printStackTrace();
		}
		ts.elapsed( "done" );
		return dcmImgs;
	}

	/**
	 * Decodes all frames through ExtCmdLoader, encodes them into an .mpg at the recommended frame
	 * rate, and returns the center frame or frames read back from that video. The frame decode
	 * runs before the try, so an exception there reaches the caller, while later failures only
	 * give an empty list. The list is also empty when encoding reports false.
	 */
	public List<DicomImage> loadMultiFrame( DcmDataSet ds, String tempDir, ProgressListener listener ) {
		TimeSpan ts = new TimeSpan();
		ts.beg( "DcmVtkImpl.loadMultiFrame" );
		if ( listener != null )
			listener.information( "Extracting video from DICOM" );
		if ( tempDir == null || tempDir.isBlank() ) {
			tempDir = Config.getInstance().getString( "mView/file/cache/dir", "c:\\pacsdata" );
		}
		List<DicomImage> dcmImgs = new ArrayList<DicomImage>();
		List<DicomImage> listFrames = ExtCmdLoader.getInstance().loadImgs( dcmf, ds );
		try {

			// The file is opened again only when no DcmDataSet was supplied.
			if ( ds == null ) {
				Attributes dataset;
				try ( DicomInputStream dis = new DicomInputStream( dcmf ) ) {
					dataset = dis.readDataset();
				}
				ds = DcmDataSet.retrieveDataSet( dataset, null );
			}
			String strInstUID = ds.findValue( "SOPInstanceUID", "unknown" );
			// A missing RecommendedDisplayFrameRate defaults to "30", and a non-numeric value
			// falls back to 30.0.
			double fps = EtcUtil.safeCastDbl( ds.findValue( "RecommendedDisplayFrameRate", "30" ), 30.0 );

			VideoUtil videoUtil = new VideoUtil();
			String videoPath = tempDir + File.separator + "dump" + File.separator + "video";
			File theDir = new File( videoPath );
			if ( !theDir.exists() ) {
				theDir.mkdirs();
			}
			String videoFile = videoPath + File.separator + strInstUID + ".mpg";
			requireInsideDir( videoPath, videoFile );
			pathExternal = videoFile;
			if ( videoUtil.getCVVideoFromFrames( listFrames, fps, pathExternal ) ) {
				log.trace( videoUtil.getMediaInfo( pathExternal ) );
				List<BufferedImage> listImgs = videoUtil.getCVCenterFrame( pathExternal, listener );
				for ( BufferedImage img : listImgs ) {
					dcmImgs.add( new DicomImage( img, ds, dcmf.getAbsolutePath() ) );
				}
			}
		} catch ( Exception e ) {
			log.trace( "Error: couldn't read dicom video! : " + e.getMessage() );
			e.printStackTrace();
		}
		ts.elapsed( "done" );
		return dcmImgs;
	}

	/**
	 * Expects encapsulated pixel data: it joins the fragments into one .mpg file under
	 * <tempDir>/dump/video and reads images back from it. With bReadStacked, every frame is
	 * returned, using the view position; otherwise only the center frame. If the pixel data is not
	 * a Fragments, the cast throws, the error is logged, and an empty list is returned.
	 */
	public List<DicomImage> loadVideo( DcmDataSet ds, String tempDir, boolean bReadStacked, ProgressListener listener ) {
		TimeSpan ts = new TimeSpan();
		ts.beg( "DcmVtkImpl.loadVideo" );
		if ( listener != null )
			listener.information( "Extracting video from DICOM" );
		if ( tempDir == null || tempDir.isBlank() ) {
			tempDir = Config.getInstance().getString( "mView/file/cache/dir", "c:\\pacsdata" );
		}
		List<DicomImage> dcmImgs = new ArrayList<DicomImage>();
		try {
			Attributes dataset;
			try ( DicomInputStream dis = new DicomInputStream( dcmf ) ) {
				dataset = dis.readDataset();
			}

			if ( ds == null ) {
				ds = DcmDataSet.retrieveDataSet( dataset, null );
			}
			String strInstUID = ds.findValue( "SOPInstanceUID", "unknown" );
			String laterality = ds.findValue( "ImageLaterality", "" );
			String position = ds.findValue( "ViewPosition", "" );
			// Laterality and view position default to empty strings; the result is used only by
			// the stacked read.
			Enums.MGViewPosition mgViewPosition = vtk3DUtil.getmgViewPosition( laterality, position );
			Fragments pixeldatas = ( Fragments ) dataset.getValue( Tag.PixelData );
			if ( pixeldatas != null ) {
				// get the binary video data portion
				String videoPath = tempDir + File.separator + "dump" + File.separator + "video";
				File theDir = new File( videoPath );
				if ( !theDir.exists() ) {
					theDir.mkdirs();
				}
				String videoFile = videoPath + File.separator + strInstUID + ".mpg";
				requireInsideDir( videoPath, videoFile );
				pathExternal = videoFile;
				byte[] imageData = new byte[0];
				// Joins every byte[] item in fragment order; items of any other type are left out
				// of the file.
				for ( int n = 0; n < pixeldatas.size(); n++ ) {
					if ( pixeldatas.get( n ) instanceof byte[] ) {
						imageData = concatenateByteArrays( imageData, ( byte[] ) pixeldatas.get( n ) );
					}
				}
				Path path = Paths.get( pathExternal );
				Files.write( path, imageData );
				VideoUtil videoUtil = new VideoUtil();
				log.trace( videoUtil.getMediaInfo( pathExternal ) );
				List<BufferedImage> listImgs = null;
				if ( bReadStacked ) {
					listImgs = videoUtil.getCVVideoFrames( pathExternal, mgViewPosition, listener );
				} else {
					listImgs = videoUtil.getCVCenterFrame( pathExternal, listener );
				}

				for ( BufferedImage img : listImgs ) {
					dcmImgs.add( new DicomImage( img, ds, dcmf.getAbsolutePath() ) );
				}
			}
		} catch ( Exception e ) {
			log.trace( "Error: couldn't read dicom video! : " + e.getMessage() );
			e.printStackTrace();
		}
		ts.elapsed( "done" );
		return dcmImgs;
	}

	/** path of the last extracted external file (pdf or video), empty if none. */
	public String getExternalPath() {
		return pathExternal;
	}

	/**
	 * Returns the source image itself when it has no palette color model. Otherwise it builds an
	 * opaque 8-bit-per-channel sRGB image of the same size and maps each pixel through the palette
	 * via ImgProc, one pixel at a time.
	 */
	private static BufferedImage convertPaletteToRGB( BufferedImage src ) {
		ColorModel pcm = src.getColorModel();
		if ( !( pcm instanceof PaletteColorModel ) )
			return src;
		int width = src.getWidth();
		int height = src.getHeight();
		BufferedImage dst = null;
		if ( dst == null ) {
			ColorModel cmodel = new ComponentColorModel( ColorSpace.getInstance( ColorSpace.CS_sRGB ), new int[] { 8, 8, 8 }, false,
					false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE );
			SampleModel sampleModel = cmodel.createCompatibleSampleModel( width, height );
			DataBuffer dataBuffer = sampleModel.createDataBuffer();
			WritableRaster rasterDst = Raster.createWritableRaster( sampleModel, dataBuffer, null );
			dst = new BufferedImage( cmodel, rasterDst, false, null );
		}
		WritableRaster rasterDst = dst.getRaster();
		WritableRaster raster = src.getRaster();
		for ( int i = 0; i < height; i++ ) {
			for ( int j = 0; j < width; j++ ) {
				byte[] b = ImgProc.convertPixel_ColorModelTo3BytesColor( pcm, raster.getDataElements( j, i, null ) );
				rasterDst.setDataElements( j, i, b );
			}
		}
		return dst;
	}

	public DcmDataSet loadDataSet() {
		return loadDataSet( dcmf );
	}

	/**
	 * Reads the file meta information and the dataset only up to the pixel data, so the pixels are
	 * never loaded. Both are merged into one DcmDataSet, meta first. On IOException the set is
	 * returned empty or partly filled, never null.
	 */
	public DcmDataSet loadDataSet( File file ) {
		DcmDataSet dds = new DcmDataSet();

		try ( DicomInputStream dcmInputStream = new DicomInputStream( file ) ) {
			Attributes attrMeta = dcmInputStream.readFileMetaInformation();
			Attributes attrHead = dcmInputStream.readDatasetUntilPixelData();
			DcmDataSet.retrieveDataSet( attrMeta, dds );
			DcmDataSet.retrieveDataSet( attrHead, dds );
		} catch ( IOException e ) {
			log.trace( "loadDataSet : " + e.getMessage() );
			e.printStackTrace();
		}
		return dds;
	}

	/**
	 * The image is reduced to 8-bit gray, so the pixel data holds one byte per pixel. Every other
	 * header attribute is copied unchanged from dcmHeaderSource. Returns false when the header
	 * cannot be read or the output cannot be written.
	 */
	public static boolean saveDcmWithBi( BufferedImage biImgSource, File dcmHeaderSource, File dcmOutput ) {
		try {

			// Converting to TYPE_BYTE_GRAY gives a DataBufferByte, so the cast below holds.
			// getData copies the raster, so the bytes are independent of the source image.
			BufferedImage bi = ImgProc.convert( biImgSource, BufferedImage.TYPE_BYTE_GRAY );

			DataBufferByte buff = ( DataBufferByte ) bi.getData().getDataBuffer();
			byte[] data = buff.getData();

			Attributes meta, attribs;
			try ( DicomInputStream dis = new DicomInputStream( dcmHeaderSource ) ) {
				meta = dis.readFileMetaInformation();
				attribs = dis.readDataset();
			}

			// Only Rows, Columns and PixelData change; the file meta is written back as read. For
			// example, a 512x400 image gives 204800 pixel bytes.
			attribs.setInt( Tag.Rows, VR.US, bi.getHeight() );
			attribs.setInt( Tag.Columns, VR.US, bi.getWidth() );
			attribs.setBytes( Tag.PixelData, VR.OW, data );

			try ( DicomOutputStream dcmo = new DicomOutputStream( dcmOutput ) ) {
				dcmo.writeFileMetaInformation( meta );
				attribs.writeTo( dcmo );
			}
			return true;
		} catch ( Exception e ) {
			log.trace( "Save Dicom : " + e.getMessage() );
			e.printStackTrace();
			return false;
		}
	}

	// Color type SC_RGB; false when the header cannot be read or the output cannot be written

	public static boolean saveDcmWithDataSet( SeriesImageModel seriesImgModel, File headerSource, File dcmOutput ) {
		try {
			BufferedImage biImg = seriesImgModel.getBi();

			biImg = ImgProc.convertBGR2RGB( biImg );

			DataBufferByte buff = ( DataBufferByte ) biImg.getData().getDataBuffer();
			int sizeBuf = DataBuffer.getDataTypeSize( buff.getDataType() );
			byte[] data = buff.getData();
			// For a byte buffer the type size is 8 bits, so the capacity equals data.length. For
			// example, a 100x50 RGB image gives 15000 bytes.
			ByteBuffer byteBuf = ByteBuffer.allocate( sizeBuf / Byte.SIZE * data.length );
			for ( int i = 0; data.length > i; i++ ) {
				byteBuf.put( data[i] );
			}

			DcmDataSet dcmDataSet = seriesImgModel.getDs();

			Attributes meta, attribs;
			try ( DicomInputStream dis = new DicomInputStream( headerSource ) ) {
				meta = dis.readFileMetaInformation();
				attribs = dis.readDataset();
			}

			attribs.setInt( Tag.Rows, VR.US, biImg.getHeight() );
			attribs.setInt( Tag.Columns, VR.US, biImg.getWidth() );

			String strSopInst = dcmDataSet.findValue( "SOPInstanceUID", "" );
			attribs.setString( Tag.SOPInstanceUID, VR.UI, strSopInst );
			// The same UID goes into the dataset and the file meta, so both identify the same
			// instance.
			meta.setString( Tag.MediaStorageSOPInstanceUID, VR.UI, strSopInst );

			String strInstNum = dcmDataSet.findValue( "InstanceNumber", "" );
			attribs.setString( Tag.InstanceNumber, VR.IS, strInstNum );

			log.trace( Integer.toString( byteBuf.array().length ) );
			attribs.setBytes( Tag.PixelData, VR.OW, byteBuf.array() );
			attribs.setInt( Tag.SamplesPerPixel, VR.US, 3 );
			attribs.setInt( Tag.SmallestImagePixelValue, VR.US, 0 );
			attribs.setInt( Tag.LargestImagePixelValue, VR.US, 255 );
			attribs.setInt( Tag.SamplesPerPixel, VR.US, 3 );
			// PlanarConfiguration 0 declares color-by-pixel order (R,G,B per pixel), which matches
			// the interleaved bytes copied above.
			attribs.setInt( Tag.PlanarConfiguration, VR.US, 0 );
			attribs.setString( Tag.PhotometricInterpretation, VR.CS, "RGB" );
			try ( DicomOutputStream dcmo = new DicomOutputStream( dcmOutput ) ) {
				dcmo.writeFileMetaInformation( meta );
				attribs.writeTo( dcmo );
			}
			return true;
		} catch ( IOException e ) {
			log.trace( "Save Dicom : " + e.getMessage() );
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * delete scanned image through request to login server
	 * @param sessionid current logged in session id
	 * @param sopinstanceuid for dicom tag sopinstanceuid
	 * @return success flag and error detail
	 */
	public static Pair<Boolean, String> deleteImage( String sessionid, String sopinstanceuid ) {
		// Posts {sessionId, SOPId} to the delete-image path under the configured server URL.
		// Success requires a "result" field whose string form equals "true", ignoring case, so a
		// JSON boolean true also counts. On failure the pair carries the "detail" text if present,
		// or else the whole response.
		Config cfg = Config.getInstance();
		String strUrl = cfg.convertUrl( cfg.getString( "common/server/Login_Report/connect" ) );
		HttpPostMessenger _iPostDeleteImage = new HttpPostMessenger( strUrl, "/v1/pacs/delete-image" );
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty( "sessionId", sessionid );
		jsonReq.addProperty( "SOPId", sopinstanceuid );
		JsonObject jsonResp = JsonUtil.jse2json_array_or_object( _iPostDeleteImage.requestPost( jsonReq ) );

		// A null parsed response is reported as a failure with a fixed message.
		if ( jsonResp == null ) {
			log.trace( "deleteImage failed. response is null" );
			return new Pair<>( false, "response is null" );
		}

		if ( jsonResp.has( "result" ) && jsonResp.get( "result" ).getAsString().equalsIgnoreCase( "true" ) ) {
			return new Pair<>( true, "" );
		} else {
			log.trace( "deleteImage failed. response result value is false" );
			if ( jsonResp.has( "detail" ) ) {
				return new Pair<>( false, jsonResp.get( "detail" ).getAsString() );
			}
			return new Pair<>( false, jsonResp.toString() );
		}
	}

	/**
	 * modify study attributes through request to login server
	 * @param sessionid current logged in session id
	 * @param stdinstanceuid study instance uid
	 * @param attr attributes to be modified
	 * @return success flag and error detail
	 */
	public static Pair<Boolean, String> modifyStudy( String sessionid, String stdinstanceuid, Attributes attr ) {
		// Sends every attribute as a keyword-to-string pair under "modifyData", together with the
		// session and study UID. A tag with no dictionary keyword gets the key "", so several such
		// tags overwrite one another. A tag that throws is logged and skipped. Unlike deleteImage,
		// a failure returns the whole response text, not a "detail" field.
		Config cfg = Config.getInstance();
		String strUrl = cfg.convertUrl( cfg.getString( "common/server/Login_Report/connect" ) );
		HttpPostMessenger _iPostModifyStudy = new HttpPostMessenger( strUrl, "/v1/pacs/modify-study" );
		JsonObject jsonReq = new JsonObject();
		jsonReq.addProperty( "sessionId", sessionid );
		jsonReq.addProperty( "StudyInstanceUID", stdinstanceuid );
		JsonObject jsonAttr = new JsonObject();
		for ( int tag : attr.tags() ) {
			try {
				String tagName = ElementDictionary.keywordOf( tag, "" );
				String value = attr.getString( tag );
				jsonAttr.addProperty( tagName, value );
			} catch ( Exception e ) {
				log.trace( "modifyStudy tag name parsing failed. TAG = {}", tag, e );
			}
		}
		jsonReq.add( "modifyData", jsonAttr );
		JsonObject jsonResp = JsonUtil.jse2json_array_or_object( _iPostModifyStudy.requestPost( jsonReq ) );
		if ( jsonResp == null ) {
			log.trace( "modifyStudy failed. response is null" );
			return new Pair<>( false, "response is null" );
		}
		if ( jsonResp.has( "result" ) && jsonResp.get( "result" ).getAsString().equalsIgnoreCase( "true" ) ) {
			return new Pair<>( true, "" );
		} else {
			log.trace( "modifyStudy failed. response result value is false" );
			return new Pair<>( false, jsonResp.toString() );
		}
	}

}
