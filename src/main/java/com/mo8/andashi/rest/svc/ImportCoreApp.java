/*
 * Imports the CoreApp CSV table, keyed on pkgName. The header line fixes the column positions, and
 * each later row updates the matching stored app. If the row's enabled cell is "0", the stored app
 * is deleted instead, and a row with no match is inserted.
 */
package com.mo8.andashi.rest.svc;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.mo8.andashi.rest.entites.CoreApp;
import com.mo8.andashi.utils.CSVParseException;
import com.mo8.andashi.utils.CSVParser;
import com.mo8.appremove.DbHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

public class ImportCoreApp implements ImportData{

	@Override
	public void import2db(Context context, BufferedReader br) throws IOException, DbException, CSVParseException {
		DbUtils du = DbHelper.getDbUtils(context);
		CSVParser parser = new CSVParser();
		String line = br.readLine();
		List<String> titles = parser.parse(line);
		int indexLabel = titles.indexOf("label");
		int indexPkgName = titles.indexOf("pkgName");
		int indexDescription = titles.indexOf("description");
		int indexDisableDescription = titles.indexOf("disableDescription");
		int indexDeleteDescription = titles.indexOf("deleteDescription");
		// serverId is parsed as an integer. A non-numeric value is swallowed and leaves the field
		// unset instead of failing the row.
		int indexServerId = titles.indexOf("serverId");
		int indexEnabled = titles.indexOf("enabled");
		while ((line = br.readLine()) != null) {
			List<String> values = parser.parse(line);
			int size = values.size();
			CoreApp coreApp = new CoreApp();
			if(indexLabel >= 0 && indexLabel < size){
				coreApp.setLabel(values.get(indexLabel));
			}
			if(indexPkgName >= 0 && indexPkgName < size){
				coreApp.setPkgName(values.get(indexPkgName));
			}
			if(indexDescription >= 0 && indexDescription < size){
				coreApp.setDescription(values.get(indexDescription));
			}
			if(indexDisableDescription >= 0 && indexDisableDescription < size){
				coreApp.setDisableDescription(values.get(indexDisableDescription));
			}
			if(indexDeleteDescription >= 0 && indexDeleteDescription < size){
				coreApp.setDeleteDescription(values.get(indexDeleteDescription));
			}
			if(indexServerId >= 0 && indexServerId < size){
				try{
					coreApp.setServerId(Integer.valueOf(values.get(indexServerId)));
				}catch (Throwable e) {}
			}
			boolean enabled = true;
			if(indexEnabled >= 0 && indexEnabled < size){
				// Only the exact string "0" disables. Any other value, or no enabled column, keeps
				// the row.
				if("0".equals(values.get(indexEnabled))){
					enabled = false;
				}
			}
			// Lookup by pkgName. When the column is missing, pkgName stays null in the query.
			CoreApp temp = du.findFirst(Selector.from(CoreApp.class).where("pkgName", "=", coreApp.getPkgName()));
			if(temp != null){
				if(enabled){
					coreApp.setId(temp.getId());
					// pkgName is left out of the update columns because it is the key that
					// matched; the stored id makes update hit that same row.
					du.update(coreApp, "label", "description", "disableDescription", "deleteDescription", "serverId");
				}else{
					du.delete(temp);
				}
			}else{
				// New apps are saved even when enabled is "0", since the flag only matters for
				// existing rows.
				du.save(coreApp);
			}
		}
	}

}
