/*
 * Wraps the inherited list ts of SeriesImageModel for one series. It offers lookups for the first
 * or middle data set, filtered DicomImages and pictures by index. clearImages releases loaded
 * images and del removes a model by series UID, while get by UID only logs a warning and returns
 * null.
 */
package elbelor.vm;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums.MGViewPosition;
import elbelor.dcm.DcmDataSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeriesImages
        extends MyModelList<SeriesImageModel> {
    protected Logger log = LoggerFactory.getLogger(getClass());

    public SeriesImages() {

    }

    /**
     * Keeps the given list itself as ts, so changes made through either are shared.
     */
    public SeriesImages(List<SeriesImageModel> imos) {
        ts = imos;
    }

    public void clearImages() {
        if (ts == null) {
            return;
        }

        Iterator<SeriesImageModel> itr = ts.iterator();
        while (itr.hasNext()) {
            SeriesImageModel m = itr.next();
            if (m != null) {
                // Only models with a valid image are touched. For each, a Graphics obtained from
                // the picture is disposed and the DicomImage is dropped.
                BufferedImage bi = m.getBi();
                if (bi != null) {
                    bi.getGraphics().dispose();
                    m.setDcmImg(null);
                }
            }
        }
    }

    @Override
    public synchronized SeriesImageModel get(String uid) {
        log.warn("not implemented.");
        return null;
    }

    @Override
    public synchronized void del(String uid) {
        Iterator<SeriesImageModel> itr = ts.iterator();
        while (itr.hasNext()) {
            SeriesImageModel tmp = itr.next();
            // Removes only the first model with this series UID. The loop stops right after
            // ts.remove, so the iterator is not advanced over a list changed outside it.
            if (tmp.getSrsinstuid().equals(uid)) {
                ts.remove(tmp);
                break;
            }
        }
    }

    public DcmDataSet get1stDs() {
        return !ts.isEmpty() ? ts.get(0).getDs() : null;
    }

    public DcmDataSet getCenterDs() {
        if (ts.isEmpty()) {
            return null;
        }
        // Picks index size / 2, e.g. 2 for five images or for four.
        int centerIdx = Math.max(0, Math.min(ts.size() - 1, ts.size() / 2));
        return ts.get(centerIdx).getDs();
    }

    public List<SeriesImageModel> getSims() {
        return ts;
    }

    /**
     * Matches the series number, and the view position by identity; matching models without an
     * image add null entries.
     */
    public List<DicomImage> getDcmImgs(int srn, MGViewPosition type) {
        List<DicomImage> dcmImgs = new ArrayList<>();
        Iterator<SeriesImageModel> itr = ts.iterator();
        while (itr.hasNext()) {
            SeriesImageModel m = itr.next();
            if (m.getSrsno() == srn) {
                if (m.getmgViewPosition() == type) {
                    dcmImgs.add(m.getDcmImg());
                }
            }
        }
        return dcmImgs;
    }

    public BufferedImage getBi(int idx) {
        return ts.get(idx).getBi();
    }
}
