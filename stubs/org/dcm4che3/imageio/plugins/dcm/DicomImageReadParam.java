// Stand-in replacement of dcm4che's DicomImageReadParam: only the members this project calls.
package org.dcm4che3.imageio.plugins.dcm;

import javax.imageio.ImageReadParam;

/** Defaults only: the data set's VOI window, else min/max. */
public class DicomImageReadParam extends ImageReadParam {
}
