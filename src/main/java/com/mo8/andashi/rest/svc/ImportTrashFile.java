/*
 * Imports the TrashFile CSV table, keyed on the path column. The header line maps column names to
 * positions. Each later row builds a TrashFile, then updates the stored entry with the same path
 * or saves a new one.
 */
package com.mo8.andashi.rest.svc;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.mo8.andashi.rest.entites.PkgInfo;
import com.mo8.andashi.rest.entites.TrashFile;
import com.mo8.andashi.utils.CSVParseException;
import com.mo8.andashi.utils.CSVParser;
import com.mo8.appremove.DbHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

public class ImportTrashFile implements ImportData {

	@Override
	public void import2db(Context context, BufferedReader br) throws IOException, DbException, CSVParseException {
	    DbUtils du = DbHelper.getDbUtils(context);
        CSVParser parser = new CSVParser();
        String line = br.readLine();
        List<String> titles = parser.parse(line);
        int indexLabel = titles.indexOf("label");
        int indexPkgName = titles.indexOf("pkgName");
        int indexDescription = titles.indexOf("description");
        int indexType = titles.indexOf("type");
        int indexPath = titles.indexOf("path");
        while ((line = br.readLine()) != null) {
            List<String> values = parser.parse(line);
            int size = values.size();
            TrashFile trash = new TrashFile();
            if (indexLabel >= 0 && indexLabel < size) {
                trash.setLabel(values.get(indexLabel));
            }
            if (indexPkgName >= 0 && indexPkgName < size) {
            	// The package name is stored as given.
            	String pkgName = values.get(indexPkgName);
            	trash.setPkgName(pkgName);
				PkgInfo info = du.findFirst(Selector.from(PkgInfo.class).where(
						"pkgName", "=", pkgName));
			}
            if (indexDescription >= 0 && indexDescription < size) {
                trash.setDescription(values.get(indexDescription));
            }
            if (indexType >= 0 && indexType < size) {
                // The type cell must be an integer. A non-numeric value throws
                // NumberFormatException, which is not caught here, so it ends the import of the
                // rest of this table.
                trash.setType(TrashFile.TrashType.valueOf(Integer.parseInt(values.get(indexType))));
            }
            if(indexPath >= 0 && indexPath < size){
            	trash.setPath(values.get(indexPath));
            }
            // Rows are matched on path, so two rows with the same path overwrite one stored entry.
            TrashFile temp = du.findFirst(Selector.from(TrashFile.class).where("path", "=", trash.getPath()));
            if(temp != null){
                trash.setId(temp.getId());
                // path is not in the update list because it is the key that found the stored row.
                du.update(trash, "label", "pkgName", "description", "type");
            }else {
                du.save(trash);
            }
        }
	}

}
