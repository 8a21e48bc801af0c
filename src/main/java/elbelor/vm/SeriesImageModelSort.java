/*
 * Orders SeriesImageModel lists for display. The comparator picks one rule by ImageSortType:
 * instance numbers, study date-time text, slice location or SOP instance UID, and on ties the
 * date-time and slice rules fall back to instance order in the same direction. Two static helpers
 * regroup mammography images by view position. sortSeriesImageModel_MGPosition sorts each run of
 * distinct view positions in a list, and sortViewport_MGPosition swaps adjacent viewports. Both
 * act only when the first item's data set reports modality MG, and both share the two
 * view-position comparators.
 */
package elbelor.vm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import elbelor.cmn.Enums.ImageSortType;
import elbelor.cmn.Enums.MGSortType;
import elbelor.cmn.Enums.MGViewPosition;
import elbelor.util.EtcUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeriesImageModelSort implements Comparator<SeriesImageModel> {
    protected static Logger log = LoggerFactory.getLogger(SeriesImageModelSort.class);

    private final ImageSortType sorttype;

    public SeriesImageModelSort(ImageSortType sorttype) {
        this.sorttype = sorttype;
    }

    /**
     * Uses the declaration order of the MGViewPosition enum.
     */
    private static int compare_mg_viewposition(SeriesImageModel sim0, SeriesImageModel sim1) {
        return sim0.getmgViewPosition().compareTo(sim1.getmgViewPosition());
    }

    /**
     * Right-breast views come first, then left, then Undefined. A position not in this list gets
     * index -1 from indexOf and so sorts before RCC.
     */
    private static ArrayList<MGViewPosition> order_rightleft = new ArrayList<>(Arrays.asList(MGViewPosition.RCC, MGViewPosition.RMLO, MGViewPosition.RAP, MGViewPosition.LCC, MGViewPosition.LMLO, MGViewPosition.LAP, MGViewPosition.Undefined));

    private static int compare_mg_viewposition_rightleft(SeriesImageModel sim0, SeriesImageModel sim1) {
        final int order1 = order_rightleft.indexOf(sim0.getmgViewPosition());
        final int order2 = order_rightleft.indexOf(sim1.getmgViewPosition());
        return Integer.compare(order1, order2);
    }

    /**
     * Compares series number first, then image number, by subtraction. For example, (2,5) vs (2,9)
     * gives -4, and (3,1) vs (2,9) gives 1.
     */
    private static int compare_ins_asc(SeriesImageModel sim0, SeriesImageModel sim1) {
        return sim0.getSrsno() == sim1.getSrsno() ? sim0.getImgno() - sim1.getImgno() : sim0.getSrsno() - sim1.getSrsno();
    }

    /**
     * Same as compare_ins_asc with the arguments swapped, giving descending order.
     */
    private static int compare_ins_des(SeriesImageModel sim0, SeriesImageModel sim1) {
        return sim1.getSrsno() == sim0.getSrsno() ? sim1.getImgno() - sim0.getImgno() : sim1.getSrsno() - sim0.getSrsno();
    }

    @Override
    public int compare(SeriesImageModel sim0, SeriesImageModel sim1) {
        // Null models sort ahead of any non-null one, and two nulls compare equal.
        if (sim0 == null && sim1 == null) {
            return 0;
        }
        if (sim0 == null) {
            return -1;
        }
        if (sim1 == null) {
            return 1;
        }
        switch (sorttype) {
            case instance_no_asc: {
                return compare_ins_asc(sim0, sim1);
            }
            case instance_no_des: {
                return compare_ins_des(sim0, sim1);
            }
            case study_time_asc: {
                // Compares the date-time strings as case-insensitive text; equal strings fall back
                // to series and image number.
                return sim0.getStudydatetime().equalsIgnoreCase(sim1.getStudydatetime()) ?
                        compare_ins_asc(sim0, sim1) : sim0.getStudydatetime().compareToIgnoreCase(sim1.getStudydatetime());
            }
            case study_time_des: {
                // Reverses the text comparison; ties use the descending instance order.
                return sim1.getStudydatetime().equalsIgnoreCase(sim0.getStudydatetime()) ?
                        compare_ins_des(sim0, sim1) : sim1.getStudydatetime().compareToIgnoreCase(sim0.getStudydatetime());
            }
            case slice_location_asc: {
                final double sl0 = sim0.getSliceLocation();
                final double sl1 = sim1.getSliceLocation();
                // When EtcUtil.doubleEqual accepts the two locations at tolerance 0.001, instance
                // order decides. Otherwise the larger location sorts later, e.g. -5.0 before 3.2.
                if (EtcUtil.doubleEqual(sl0, sl1, 0.001)) {
                    return compare_ins_asc(sim0, sim1);
                } else {
                    if (sl0 > sl1) {
                        return 1;
                    } else if (sl0 < sl1) {
                        return -1;
                    }
                }
            }
            case slice_location_des: {
                final double sl0 = sim0.getSliceLocation();
                final double sl1 = sim1.getSliceLocation();
                if (EtcUtil.doubleEqual(sl0, sl1, 0.001)) {
                    return compare_ins_des(sim0, sim1);
                } else {
                    // Reversed: the larger location sorts first.
                    if (sl1 > sl0) {
                        return 1;
                    } else if (sl1 < sl0) {
                        return -1;
                    }
                }
            }
            case sop_instance_asc: {
                // Case-insensitive comparison of the SOP instance UIDs.
                return sim0.getSopinstuid().compareToIgnoreCase(sim1.getSopinstuid());
            }
            case sop_instance_des: {
                return sim1.getSopinstuid().compareToIgnoreCase(sim0.getSopinstuid());
            }
            // Unhandled sort types leave elements equal, so a stable sort keeps their order.
            default: {
                return 0;
            }
        }
    }

    /**
     * Splits the list into consecutive runs in which no view position repeats; a run ends just
     * before the first repeat. Each run is sorted by view position in place, and the next run
     * starts at the repeating element. With right_left, RCC, LCC, RMLO, LMLO, RCC, LCC splits at
     * index 4. Indices 0..3 become RCC, RMLO, LCC, LMLO, and indices 4..5 stay RCC, LCC.
     */
    public static void sortSeriesImageModel_MGPosition(List<SeriesImageModel> sis, final MGSortType sorttype) {
        if (sorttype == MGSortType.none) {
            log.trace("sortSeriesImageModel_MGPosition skip. MGSortType is none");
            return;
        }
        if (sis == null || sis.size() <= 1) {
            log.trace("sortSeriesImageModel_MGPosition skip. SeriesImageModel is empty");
            return;
        }
        // Modality is read from the first element only and is taken to apply to the whole list.
        if (sis.get(0).getDs() == null) {
            return;
        }
        String strModality = sis.get(0).getDs().findValue("Modality", "");
        if (!strModality.equalsIgnoreCase("MG")) {
            log.trace("sortSeriesImageModel_MGPosition skip. modality is '{}'", strModality);
            return;
        }

        Set<MGViewPosition> mgpositions = new HashSet<>();
        // start_idx..end_idx is the current run, both ends inclusive, and mgpositions holds the
        // view positions already in it.
        int start_idx = 0;
        int end_idx = 0;
        for (int n = 0; n < sis.size(); n++) {
            SeriesImageModel si = sis.get(n);
            if (mgpositions.contains(si.getmgViewPosition())) {
                // subList excludes its end index, hence end_idx + 1.
                List<SeriesImageModel> sub_si = sis.subList(start_idx, end_idx + 1);
                sub_si.sort(new Comparator<SeriesImageModel>() {
                    @Override
                    public int compare(SeriesImageModel sim0, SeriesImageModel sim1) {
                        if (sorttype == MGSortType.right_left) {
                            return compare_mg_viewposition_rightleft(sim0, sim1);
                        } else if (sorttype == MGSortType.mg_order) {
                            return compare_mg_viewposition(sim0, sim1);
                        }
                        return 0;
                    }
                });
                // Writes the sorted run back into sis at the same indices.
                for (int m = start_idx; m <= end_idx; m++) {
                    sis.set(m, sub_si.get(m - start_idx));
                }
                mgpositions.clear();
                // The repeating element opens the next run, and its position seeds the cleared
                // set.
                start_idx = n;
                end_idx = n;
                mgpositions.add(si.getmgViewPosition());
            } else {
                mgpositions.add(si.getmgViewPosition());
                end_idx = n;
            }
        }
        // The last run is sorted after the loop ends; a run of a single element is left as is.
        if (start_idx != end_idx) {
            List<SeriesImageModel> sub_si = sis.subList(start_idx, end_idx + 1);
            sub_si.sort(new Comparator<SeriesImageModel>() {
                @Override
                public int compare(SeriesImageModel sim0, SeriesImageModel sim1) {
                    if (sorttype == MGSortType.right_left) {
                        return compare_mg_viewposition_rightleft(sim0, sim1);
                    } else if (sorttype == MGSortType.mg_order) {
                        return compare_mg_viewposition(sim0, sim1);
                    }
                    return 0;
                }
            });
            for (int m = start_idx; m <= end_idx; m++) {
                sis.set(m, sub_si.get(m - start_idx));
            }
        }
    }

    /**
     * Makes one left-to-right pass over adjacent viewport pairs and swaps a pair when the earlier
     * image's view position ranks after the later one's. A pair is compared only while the later
     * image's position is new to the current run; a repeat resets the run to that position. With
     * right_left, RMLO, RCC becomes RCC, RMLO, while RCC, RCC starts a new run and stays as is.
     */
    public static void sortViewport_MGPosition(List<IFinalViewport> ivps, final MGSortType sorttype) {
        if (sorttype == MGSortType.none) {
            log.trace("sortViewport_MGPosition skip. MGSortType is none");
            return;
        }
        if (ivps == null || ivps.size() <= 1) {
            log.trace("sortViewport_MGPosition skip. viewport is empty");
            return;
        }
        // Without a data set on the first viewport's image the modality cannot be checked, as in
        // the list sort.
        if (ivps.get(0).getCurrentSi() == null || ivps.get(0).getCurrentSi().getDs() == null) {
            return;
        }
        String strModality = ivps.get(0).getCurrentSi().getDs().findValue("Modality", "");
        if (!strModality.equalsIgnoreCase("MG")) {
            log.trace("sortViewport_MGPosition skip. modality is '{}'", strModality);
            return;
        }
        Set<MGViewPosition> mgpositions = new HashSet<>();
        mgpositions.add(ivps.get(0).getCurrentSi().getmgViewPosition());
        for (int n = 1; n < ivps.size(); n++) {
            IFinalViewport ivp0 = ivps.get(n - 1);
            IFinalViewport ivp1 = ivps.get(n);
            SeriesImageModel sim0 = ivp0.getCurrentSi();
            SeriesImageModel sim1 = ivp1.getCurrentSi();
            // Viewports without a current image are skipped and neither add to nor reset the run.
            if (sim0 == null || sim1 == null) {
                continue;
            }
            if (mgpositions.contains(sim1.getmgViewPosition())) {
                mgpositions.clear();
                mgpositions.add(sim1.getmgViewPosition());
            } else {
                mgpositions.add(sim1.getmgViewPosition());
                int mgResult = 0;
                if (sorttype == MGSortType.right_left) {
                    mgResult = compare_mg_viewposition_rightleft(sim0, sim1);
                } else if (sorttype == MGSortType.mg_order) {
                    mgResult = compare_mg_viewposition(sim0, sim1);
                }
                // After a swap, index n holds the earlier viewport, which becomes ivp0 for the
                // next pair.
                if (mgResult > 0) {
                    // swap
                    ivps.set(n - 1, ivp1);
                    ivps.set(n, ivp0);
                }
            }
        }
    }
}
