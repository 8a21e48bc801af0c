/*
 * Runs two utility checks: file names with spaces, punctuation, reserved characters and non-Latin
 * text must come out of SysUtil.validPathname as paths SysUtil.isValidPath accepts, and the
 * network and hardware identifier helpers are called and their results printed.
 */
package test;

import elbelor.net.NetUtil;
import elbelor.util.EtcUtil;
import elbelor.util.SysUtil;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class UtilTest 
{

	@Test
	void validpathnametest() 
	{
		// Inputs include an empty base name, a name without extension, Korean text and a full
		// Windows-style path with drive colon, backslashes and wildcards.
		String strFileNames[] = 
			{
					"file!1.doc", 
					"file1.txt", 
					"file1", 
					".doc", 
					"file1.doc",
					"file 1.pdf", 
					"123_abc-AbZ copy.csv",
					"123_abc-AbZ copy.csv",
					"한글파일이름",
					"특수기호:!@#$%^&*()_+-={}[]|\\:;\"'<>,.?/~`",
					"D:\\W*ork\\1. Docum(e#nt\\mView\\202309)20_mView_Re@l+ea~se! |1|한글도 가능 \u3141.4.4.2\\Sample Data\\20230523_Mam!mouS-N_Data\\MLO-anon\\164400-622O-759P-.?KEJ_GEL+B%LOCKER.RMLO$.1304x55^2.thum&bnail.png",
			};
		
		for(String filename : strFileNames)
		{
			String validfilename = SysUtil.validPathname(filename);
			boolean bValid = SysUtil.isValidPath(validfilename);
			
			Assertions.assertTrue(bValid);
			
		}
		
		
	}
	
	@Test
	void checkPCuniqueID() {
		// Prints only and asserts nothing, so this test passes whenever the three calls return
		// without throwing.
		System.out.println("Mac address : " + NetUtil.getLocalMacAddress());
		System.out.println("Motherboard serial no : " + EtcUtil.getMotherboardSN());
		String strDrive = "C";
		System.out.println(strDrive + "drive HDD serial no : " + EtcUtil.getSerialNumber(strDrive));
	}
}
