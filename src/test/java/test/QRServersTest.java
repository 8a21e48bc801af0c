package test;

import java.io.File;

import elbelor.cmn.Enums;
import elbelor.mod.QRServerModel;
import elbelor.mod.QRServers;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class QRServersTest {

	@Test
	void addSaveReload() {
		// Deleted before and after, so the run starts from the default entry and leaves no file
		// behind.
		File f = new File(System.getProperty("user.dir"), "Servers.json");
		f.delete();
		QRServers qrs = QRServers.getInstance();
		try {
			// no file: the built-in default entry
			qrs.loadJson();
			Assertions.assertEquals(1, qrs.getAll().size());

			Assertions.assertNotNull(qrs.add("LOCAL", "STORESCP", "127.0.0.1", 11112, Enums.QRProtocol.Get));
			// same name in another case, and same address under another name, are refused
			Assertions.assertNull(qrs.add("local", "OTHER", "127.0.0.2", 104, Enums.QRProtocol.Move));
			Assertions.assertNull(qrs.add("LOCAL2", "STORESCP", "127.0.0.1", 11112, Enums.QRProtocol.Move));
			// Index 1, because index 0 is the default entry.
			qrs.getAll().get(1).setIsUsed(true);
			qrs.saveJson();
			Assertions.assertTrue(f.exists());

			// init first, so the values checked below come from the file, not from memory.
			qrs.init();
			qrs.loadJson();
			QRServerModel m = qrs.getAll().get(1);
			Assertions.assertEquals("LOCAL", m.getQrn());
			Assertions.assertEquals(11112, m.getPort());
			Assertions.assertEquals(Enums.QRProtocol.Get, m.getProtocol());
			Assertions.assertTrue(m.getIsUsed());
		} finally {
			f.delete();
		}
	}

	@Test
	void saveReportsAFileThatCannotBeWritten() {
		// a folder in the file's place cannot be written as a file
		File f = new File(System.getProperty("user.dir"), "Servers.json");
		f.delete();
		// If the folder cannot be made, the test would check some other failure.
		Assertions.assertTrue(f.mkdir());
		try {
			Assertions.assertFalse(QRServers.getInstance().saveJson());
		} finally {
			f.delete();
		}
	}
}
