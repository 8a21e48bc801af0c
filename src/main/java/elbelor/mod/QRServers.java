/*
 * Keeps the application-wide list of query/retrieve servers in a single instance, keyed by qrn in
 * the inherited map ts, and mirrors it to Servers.json. The constructor loads the file and falls
 * back to one built-in entry when the file is absent; saveJson writes the whole map back. add
 * rejects entries that match an existing one under QRServerModel.equals. setAll replaces the map
 * without that check, and getAll returns entries sorted by order.
 */
package elbelor.mod;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import elbelor.cmn.Enums;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Query/Retrieve 서버 리스트 모델 관리<br>
 * json파일로 읽고 씀.<br>
 * 
 */
public class QRServers extends MyModelMap<QRServerModel> {
	protected Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Created eagerly when the class loads, which also reads Servers.json at that moment.
	 */
	private static final QRServers instance = new QRServers();

	public static QRServers getInstance() {
		return instance;
	}

	private QRServers() {
		loadJson();
	}

	@Override
	public void add(QRServerModel svr) {
		if (checkUnique(svr) == false) {
			log.warn("ServerModel is already exist. add failed. {}", svr);
			return;
		}
		ts.put(svr.getQrn(), svr);
	}
	
	public QRServerModel add(String qrn, String aet, String ip, int port, Enums.QRProtocol protocol) {
		// New entries are ordered after existing ones in steps of ten; e.g. with three entries
		// stored, the new order is 30. Returns null on a duplicate.
		QRServerModel qr = new QRServerModel(qrn, aet, ip, port, protocol, false, ts.size()*10);
		if (checkUnique(qr) == false) {
			log.warn("ServerModel is already exist. add failed. {}", qr);
			return null;
		}
		ts.put(qr.getQrn(), qr);
		return qr;
	}

	@Override
	public void setAll(List<QRServerModel> ms) {
		ts.clear();
		for(QRServerModel m : ms) {
			ts.put(m.getQrn(), m);
		}
	}

	@Override
	public synchronized List<QRServerModel> getAll() {
		ArrayList<QRServerModel> result = new ArrayList<>(ts.values());
		result.sort(new Comparator<QRServerModel>() {
			@Override
			public int compare(QRServerModel arg0, QRServerModel arg1) {
				// Ascending by order, so entries still carrying the unset order -1 come first.
				return (arg0.getOrder() - arg1.getOrder());
			}
		});

		return result;
	}
	
	/**
	 * Picks the folder for Servers.json from the working directory. If its parent is named plugin,
	 * the grandparent is used; if its parent is named mview_with_plugins_jdk17, that parent's
	 * mview subfolder is used. E.g. working directory app/plugin/x gives app/Servers.json.
	 */
	protected String getDefaultConfigPath() {
		Path currentPath = Paths.get(System.getProperty("user.dir"));

		// \plugin 이면 부모로 조정
		Path parentPath = currentPath.getParent();
		if (parentPath != null && parentPath.endsWith("plugin")) {
			if (parentPath.getParent() != null) {
				currentPath = parentPath.getParent();
			}
		}
		// target path 이면 부모의 mview로 조정
		if (parentPath != null && parentPath.endsWith("mview_with_plugins_jdk17")) {
			currentPath = Paths.get(parentPath.toString(), "mview");
		}

		return currentPath.toAbsolutePath() + File.separator + "Servers.json";
	}	
	
	/**
	 * Returns false when the file cannot be written, so the caller knows the list was not saved.
	 */
	public boolean saveJson() {
		String fpath = getDefaultConfigPath();
		JSONObject doc = new JSONObject();
		
		JSONArray arr = new JSONArray();
		
		List<QRServerModel> lst = new ArrayList<QRServerModel>(ts.values());
		for(QRServerModel db : lst) {
			JSONObject jsonObj = new JSONObject();
			
			jsonObj.put("QRN", db.getQrn());
			jsonObj.put("AET", db.getAet());
			jsonObj.put("IP", db.getIp());
			jsonObj.put("PORT", db.getPort());
			jsonObj.put("PROTOCOL", db.getProtocol().toString());
			// ISUSED is written as the string "true" or "false", matching how loadJson parses it,
			// while PORT and ORDER stay numbers.
			jsonObj.put("ISUSED", String.valueOf(db.getIsUsed()));
			jsonObj.put("ORDER", db.getOrder());
			
			arr.add(jsonObj);
		}
		
		doc.put("SERVERS", arr);

		try (FileWriter file = new FileWriter(fpath)) {
			file.write(doc.toJSONString());
			file.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public void loadJson() {

		String fpath = getDefaultConfigPath();

		File f = new File(fpath);
		// A missing file resets the map to the single default entry; nothing is written to disk.
		if (f.exists() == false) {
			this.init();
			return;
		}

		try (FileReader reader = new FileReader(fpath)) {
			JSONParser pars = new JSONParser();
			// ts is cleared only after the whole file has parsed, so a parse error leaves the
			// previous entries in place.
			JSONObject doc = (JSONObject) pars.parse(reader);

			if (doc != null) {
				ts.clear();
				JSONArray arr = (JSONArray) doc.get("SERVERS");
				for (int i = 0; i < arr.size(); i++) {
					JSONObject obj = (JSONObject) arr.get(i);
					String qrn = (String) obj.get("QRN");
					String aet = (String) obj.get("AET");
					String ip = (String) obj.get("IP");
					// json-simple reads whole numbers as Long, hence the casts; a missing PORT
					// becomes 0 and a missing ORDER becomes -1.
					int port = (obj.get("PORT") == null) ? 0 : ((Long) obj.get("PORT")).intValue();
					int order = (obj.get("ORDER") == null) ? -1 :((Long) obj.get("ORDER")).intValue();
					boolean isUsed = (obj.get("ISUSED") == null)? false : Boolean.parseBoolean((String) obj.get("ISUSED"));
					Enums.QRProtocol protocol = Enums.QRProtocol.Move;
					// If getType throws for the stored PROTOCOL value, the entry keeps Move.
					try {
						protocol = Enums.QRProtocol.getType((String) obj.get("PROTOCOL"));						
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					ts.put(qrn, new QRServerModel(qrn, aet, ip, port, protocol, isUsed, order));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void init() {
		ts.clear();
		
		ts.put("MPACS_Server", new QRServerModel("MPACS_Server", "MVIEW", "192.168.0.202", 13486, Enums.QRProtocol.Get, false, 0));
	}
	
	/**
	 * Null counts as not unique. Otherwise the candidate is compared with each stored entry via
	 * QRServerModel.equals, so a matching qrn alone, or a matching ip, port and aet, marks a
	 * duplicate.
	 */
	protected boolean checkUnique(QRServerModel svr) {
		if (svr == null)
			return false;

		List<QRServerModel> lst = new ArrayList<>(ts.values());

		for(QRServerModel db : lst) {
			if (db.equals(svr))
				return false;
		}
		return true;
	}
}
