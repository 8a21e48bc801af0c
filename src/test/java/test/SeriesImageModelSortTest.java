/*
 * Exercises SeriesImageModelSort on a fixed sample of twelve images, two series of six, each with
 * its own SOP instance UID and mammography view. Each test builds a fresh sample and sorts it with
 * one sort type. It walks the result, printing every entry and asserting its position, then sorts
 * the same list the other way and checks again. Each SOP UID carries a two-digit numeric prefix
 * before "_", so UID order is checked by parsing that prefix. The last test sorts viewports rather
 * than a plain list.
 */
package test;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import elbelor.cmn.Enums;
import elbelor.dcm.DcmDataElement;
import elbelor.dcm.DcmDataSet;
import elbelor.vm.IFinalViewport;
import elbelor.vm.SeriesImageModel;
import elbelor.vm.SeriesImageModelSort;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;


public class SeriesImageModelSortTest 
{

	/**
	 * UID prefixes 01 to 12 are scattered across series and image numbers, and each series holds
	 * the same six views in the order LCC, LMLO, RMLO, RAP, LAP, RCC, so the UID, instance-number
	 * and view sorts each yield a different order.
	 */
	List<SeriesImageModel> getTestSample1()
	{
		List<SeriesImageModel> results = new ArrayList<SeriesImageModel>();

		{
			SeriesImageModel sim = new SeriesImageModel();
			sim.setSrsno(1);
			sim.setImgno(1);
			sim.setSopinstuid("05_test01-01");
			sim.setmgViewPosition(Enums.MGViewPosition.LCC);
			results.add(sim);
		}
		{
			SeriesImageModel sim = new SeriesImageModel();
			sim.setSrsno(1);
			sim.setImgno(2);
			sim.setSopinstuid("04_test01-02");
			sim.setmgViewPosition(Enums.MGViewPosition.LMLO);
			results.add(sim);
		}
		{
			SeriesImageModel sim = new SeriesImageModel();
			sim.setSrsno(1);
			sim.setImgno(3);
			sim.setSopinstuid("06_test01-03");
			sim.setmgViewPosition(Enums.MGViewPosition.RMLO);
			results.add(sim);
		}
		{
			SeriesImageModel sim = new SeriesImageModel();
			sim.setSrsno(1);
			sim.setImgno(4);
			sim.setSopinstuid("11_test01-04");
			sim.setmgViewPosition(Enums.MGViewPosition.RAP);
			results.add(sim);
		}
		{
			SeriesImageModel sim = new SeriesImageModel();
			sim.setSrsno(1);
			sim.setImgno(5);
			sim.setSopinstuid("12_test01-05");
			sim.setmgViewPosition(Enums.MGViewPosition.LAP);
			results.add(sim);
		}
		{
			SeriesImageModel sim = new SeriesImageModel();
			sim.setSrsno(1);
			sim.setImgno(6);
			sim.setSopinstuid("10_test01-06");
			sim.setmgViewPosition(Enums.MGViewPosition.RCC);
			results.add(sim);
		}
		{
			SeriesImageModel sim = new SeriesImageModel();
			sim.setSrsno(2);
			sim.setImgno(1);
			sim.setSopinstuid("07_test02-01");
			sim.setmgViewPosition(Enums.MGViewPosition.LCC);
			results.add(sim);
		}
		{
			SeriesImageModel sim = new SeriesImageModel();
			sim.setSrsno(2);
			sim.setImgno(2);
			sim.setSopinstuid("03_test02-02");
			sim.setmgViewPosition(Enums.MGViewPosition.LMLO);
			results.add(sim);
		}
		{
			SeriesImageModel sim = new SeriesImageModel();
			sim.setSrsno(2);
			sim.setImgno(3);
			sim.setSopinstuid("08_test02-03");
			sim.setmgViewPosition(Enums.MGViewPosition.RMLO);
			results.add(sim);
		}
		{
			SeriesImageModel sim = new SeriesImageModel();
			sim.setSrsno(2);
			sim.setImgno(4);
			sim.setSopinstuid("02_test02-04");
			sim.setmgViewPosition(Enums.MGViewPosition.RAP);
			results.add(sim);
		}
		{
			SeriesImageModel sim = new SeriesImageModel();
			sim.setSrsno(2);
			sim.setImgno(5);
			sim.setSopinstuid("09_test02-05");
			sim.setmgViewPosition(Enums.MGViewPosition.LAP);
			results.add(sim);
		}
		{
			SeriesImageModel sim = new SeriesImageModel();
			sim.setSrsno(2);
			sim.setImgno(6);
			sim.setSopinstuid("01_test02-06");
			sim.setmgViewPosition(Enums.MGViewPosition.RCC);
			results.add(sim);
		}

		// The MG-position sort reads the modality from the first image's data set.
		DcmDataSet ds = new DcmDataSet();
		// One data set object, tagged with the MG modality, is attached to every image together
		// with a 1x1 grayscale image.
		ds.add(new DcmDataElement("Modality", "8", "96", "CS", 2, "MG"));
		for (SeriesImageModel sim : results)
			sim.setDcmImg(new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY), ds, null);

		return results;
	}

	@Test
	void sorttest_sop_instance() 
	{
		List<SeriesImageModel> src = getTestSample1();
		
		// sop instance uid desc
		src.sort(new SeriesImageModelSort(Enums.ImageSortType.sop_instance_des));
		
		// order is the expected position: a descending UID sort must put prefix 12 at position 0
		// and 11 at position 1, down to 01 at position 11, hence 12-order.
		int order = 0;
		for(SeriesImageModel sim : src)
		{
			System.out.println(String.format("%d - %d, %d, %s,  %s", order, sim.getSrsno(), sim.getImgno(), 
					sim.getSopinstuid(), sim.getmgViewPosition().toString()));

			// check if is in a decending order of 12, 11, 10
			Assertions.assertTrue(Integer.parseInt(sim.getSopinstuid().split("_")[0]) == 12-order);
			order++;
		}
		
		// sop instance uid asc
		src.sort(new SeriesImageModelSort(Enums.ImageSortType.sop_instance_asc));
		
		order = 0;
		for(SeriesImageModel sim : src)
		{
			System.out.println(String.format("%d - %d, %d, %s,  %s", order, sim.getSrsno(), sim.getImgno(), 
					sim.getSopinstuid(), sim.getmgViewPosition().toString()));

			// Ascending expects prefix 01 at position 0, so each prefix equals order+1.
			Assertions.assertTrue(Integer.parseInt(sim.getSopinstuid().split("_")[0]) == order+1);
			order++;
		}		
		
		System.out.println("done sorttest_sop_instance");
	}

	@Test
	void sorttest_instance_no() 
	{
		List<SeriesImageModel> src = getTestSample1();
		
		// instance no desc
		src.sort(new SeriesImageModelSort(Enums.ImageSortType.instance_no_des));
		
		int order = 0;
		// Each entry packs series and image number as series*10+image, e.g. 26 is series 2, image
		// 6; /10 and %10 unpack it, which works because both numbers stay below 10. Descending
		// instance order puts all of series 2 before series 1.
		int[] correct = { 26, 25, 24, 23, 22, 21, 16, 15, 14, 13, 12, 11  };
		for(SeriesImageModel sim : src)
		{
			System.out.println(String.format("%d - %d, %d, %s,  %s", order, sim.getSrsno(), sim.getImgno(), 
					sim.getSopinstuid(), sim.getmgViewPosition().toString()));

			Assertions.assertTrue(correct[order]/10 == sim.getSrsno());
			Assertions.assertTrue(correct[order]%10 == sim.getImgno());
			order++;
		}
		
		// instance no asc
		src.sort(new SeriesImageModelSort(Enums.ImageSortType.instance_no_asc));
		
		order = 0;
		// Ascending order equals the sample's insertion order, but it is checked on the list
		// already reversed by the descending sort, so the assertions still show that every entry
		// was moved.
		int[] correct2 = { 11, 12, 13, 14, 15, 16, 21, 22, 23, 24, 25, 26  };
		
		for(SeriesImageModel sim : src)
		{
			System.out.println(String.format("%d - %d, %d, %s,  %s", order, sim.getSrsno(), sim.getImgno(), 
					sim.getSopinstuid(), sim.getmgViewPosition().toString()));

			Assertions.assertTrue(correct2[order]/10 == sim.getSrsno());
			Assertions.assertTrue(correct2[order]%10 == sim.getImgno());
			order++;
		}		
		
		
		System.out.println("done sorttest_instance_no");
	}
	
	
	
	@Test
	void sorttest_mg_position() 
	{
		List<SeriesImageModel> src = getTestSample1();
		
		// right views first, then left views
		SeriesImageModelSort.sortSeriesImageModel_MGPosition(src, Enums.MGSortType.right_left);
		
		int order = 0;
		// RCC, RMLO, RAP, LCC, LMLO, LAP
		Enums.MGViewPosition correct[] =
			{ Enums.MGViewPosition.RCC, Enums.MGViewPosition.RMLO, Enums.MGViewPosition.RAP, /* series 1*/
			  Enums.MGViewPosition.LCC, Enums.MGViewPosition.LMLO, Enums.MGViewPosition.LAP,
			  
			  Enums.MGViewPosition.RCC, Enums.MGViewPosition.RMLO, Enums.MGViewPosition.RAP, /* series 2*/
			  Enums.MGViewPosition.LCC, Enums.MGViewPosition.LMLO, Enums.MGViewPosition.LAP
			}; 
		for(SeriesImageModel sim : src)
		{
			System.out.println(String.format("%d - %d, %d, %s,  %s", order, sim.getSrsno(), sim.getImgno(), 
					sim.getSopinstuid(), sim.getmgViewPosition().toString()));

			Assertions.assertTrue(correct[order] == sim.getmgViewPosition());
			order++;
		}
		
		// mammography view order
		SeriesImageModelSort.sortSeriesImageModel_MGPosition(src, Enums.MGSortType.mg_order);
		
		order = 0;
		// RCC, LCC, RMLO, LMLO, RAP, LAP 
		Enums.MGViewPosition correct2[] =
		{ Enums.MGViewPosition.RCC, Enums.MGViewPosition.LCC, Enums.MGViewPosition.RMLO, /* series 1*/
		  Enums.MGViewPosition.LMLO, Enums.MGViewPosition.RAP, Enums.MGViewPosition.LAP,
		  
		  Enums.MGViewPosition.RCC, Enums.MGViewPosition.LCC, Enums.MGViewPosition.RMLO, /* series 2*/
		  Enums.MGViewPosition.LMLO, Enums.MGViewPosition.RAP, Enums.MGViewPosition.LAP
		}; 
		for(SeriesImageModel sim : src)
		{
			System.out.println(String.format("%d - %d, %d, %s,  %s", order, sim.getSrsno(), sim.getImgno(), 
					sim.getSopinstuid(), sim.getmgViewPosition().toString()));

			Assertions.assertTrue(correct2[order] == sim.getmgViewPosition());
			order++;
		}		
		
		
		
		System.out.println("done sorttest_mg_position");

	}

	
	@Test
	void sortViewportSkipsBlankWithoutDataSet()
	{
		// the first viewport shows a blank made from an image without a data set
		List<SeriesImageModel> src = getTestSample1();
		// The blank is made from a bare SeriesImageModel on which setDcmImg was never called, so
		// it has no data set to read the modality from.
		SeriesImageModel blank = SeriesImageModel.makeBlank(new SeriesImageModel(), Enums.MGViewPosition.LCC);
		List<IFinalViewport> ivps = new ArrayList<>();
		// IFinalViewport is implemented here by lambdas, each returning one fixed image from
		// getCurrentSi.
		ivps.add(() -> blank);
		ivps.add(() -> src.get(5));
		SeriesImageModelSort.sortViewport_MGPosition(ivps, Enums.MGSortType.right_left);
		// src.get(5) is RCC and the blank is LCC, so ordering right_left by view would move the
		// blank to second place; asserting it is still first checks that the viewport sort leaves
		// it in place when the first viewport's image lacks a data set.
		Assertions.assertSame(blank, ivps.get(0).getCurrentSi());
	}
}
