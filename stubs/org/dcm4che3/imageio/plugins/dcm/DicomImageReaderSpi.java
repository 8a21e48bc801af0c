// Stand-in replacement of dcm4che's DicomImageReaderSpi: only the members this project calls.
package org.dcm4che3.imageio.plugins.dcm;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/** Provider of DicomImageReader (not registered with ImageIO). */
public class DicomImageReaderSpi extends ImageReaderSpi {
	/**
	 * Only inputTypes is set, whereas dcm4che's provider also fills in its vendor, format names,
	 * file suffixes and MIME types.
	 */
	public DicomImageReaderSpi() {
		inputTypes = new Class<?>[] { ImageInputStream.class };
	}

	@Override
	public boolean canDecodeInput(Object source) throws IOException {
		if (!(source instanceof ImageInputStream))
			return false;
		ImageInputStream iis = (ImageInputStream) source;
		byte[] b = new byte[132];
		iis.mark();
		try {
			iis.readFully(b);
		} catch (IOException e) {
			return false;
		} finally {
			iis.reset();
		}
		return b[128] == 'D' && b[129] == 'I' && b[130] == 'C' && b[131] == 'M';
	}

	@Override
	public ImageReader createReaderInstance(Object extension) {
		return new DicomImageReader(this);
	}

	@Override
	public String getDescription(Locale locale) {
		return "DICOM image reader (stand-in)";
	}
}
