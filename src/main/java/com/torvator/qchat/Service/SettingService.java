/*
 * Exposes the settings that apply globally as an id-to-value map, built once from
 * QHistoryService's stored settings and replaced as a whole on save. The constructor and
 * saveSetting both reach QHistoryService through getInstance(null, null), so that service must
 * already exist.
 */
package com.torvator.qchat.Service;

import com.torvator.qchat.Model.QSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Setting Service
 * 
 */
public class SettingService {
	private static SettingService settingService;
	ArrayList<QSetting> lstSetting = new ArrayList<QSetting>();
	public HashMap<String, String> hashGlobalSetting;
	
	/*********
	 * Init Service
	 *********/
	
	public static SettingService getInstance() {
		if (settingService == null) {
			settingService = new SettingService();
		}
		return settingService;
	}
	
	public static void destroyInstance() {
		settingService = null;
	}
	
	public SettingService() {
		lstSetting = QHistoryService.getInstance(null, null).getListSetting();

		hashGlobalSetting = new HashMap<String, String>();
		for (int i = 0; i < lstSetting.size(); i++) {
			// Settings with an applyFor value are left out, so the map holds only global ones.
			if (lstSetting.get(i).getApplyFor() == null) {
				hashGlobalSetting.put(lstSetting.get(i).getId(), lstSetting.get(i).getValue());
			}
		}
	}
	
	/**
	 * Save settings
	 * 
	 * @param hash_setting
	 */
	public void saveSetting(HashMap<String, String> hash_setting) {
		// The caller's map itself becomes the live map. Each entry is then saved as a QSetting
		// that carries only its id and value.
		hashGlobalSetting = hash_setting;
		ArrayList<QSetting> listSetting = new ArrayList<QSetting>();
		Set<String> keys = hash_setting.keySet();
		for (String key : keys) {
			QSetting setting = new QSetting();
			setting.setId(key);
			setting.setValue(hash_setting.get(key));
			listSetting.add(setting);
		}
		QHistoryService.getInstance(null, null).saveListSetting(listSetting);
	}
}
