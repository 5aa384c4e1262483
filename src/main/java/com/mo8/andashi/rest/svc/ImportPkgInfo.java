/*
 * Imports the PkgInfo CSV table, keyed on pkgName, with no enabled column: every row either
 * updates the matching stored package or is inserted. Numeric columns are parsed leniently. How a
 * bad value is handled depends on the column: some keep the default, others are set to 0.
 */
package com.mo8.andashi.rest.svc;

import android.content.Context;
import android.util.Log;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.mo8.andashi.rest.entites.PkgInfo;
import com.mo8.andashi.utils.CSVParseException;
import com.mo8.andashi.utils.CSVParser;
import com.mo8.appremove.DbHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

public class ImportPkgInfo implements ImportData {

    @Override
    public void import2db(Context context, BufferedReader br) throws IOException, DbException, CSVParseException {
        DbUtils du = DbHelper.getDbUtils(context);
        CSVParser parser = new CSVParser();
        String line = br.readLine();
        List<String> titles = parser.parse(line);
        int indexDeleteDescription = titles.indexOf("deleteDescription");
        int indexPkgName = titles.indexOf("pkgName");
        int indexSuggestDisableAutoBoot = titles.indexOf("suggestDisableAutoBoot");
        int indexSuggestUninstall = titles.indexOf("suggestUninstall");
        int indexDescription = titles.indexOf("description");
        int indexLabel = titles.indexOf("label");
        int indexDisableDescription = titles.indexOf("disableDescription");
        int indexServerId = titles.indexOf("serverId");
        // "RiskLabel" and "SystemApp" are matched with capital letters here. They are saved under
        // the lower-case column names given to update below.
        int indexRiskLabel = titles.indexOf("RiskLabel");
        int indexSystemApp = titles.indexOf("SystemApp");

        while ((line = br.readLine()) != null) {
            // Writes every raw data line to the error log before parsing.
            Log.e("ImportPkgInfo",line);
            List<String> values = parser.parse(line);
            int size = values.size();
            PkgInfo pkgInfo = new PkgInfo();
            if (indexDeleteDescription >= 0 && indexDeleteDescription < size) {
                pkgInfo.setDeleteDescription(values.get(indexDeleteDescription));
            }
            if (indexPkgName >= 0 && indexPkgName < size) {
                pkgInfo.setPkgName(values.get(indexPkgName));
            }
            if (indexSuggestDisableAutoBoot >= 0 && indexSuggestDisableAutoBoot < size) {
                try {
                    // Double quotes are stripped before parsing, so "1" in quotes still counts. 1
                    // gives true and any other integer gives false. Text that does not parse
                    // leaves the field at its default.
                    int value = Integer.valueOf(values.get(indexSuggestDisableAutoBoot).replace("\"",""));
                    if (value == 1) {
                        pkgInfo.setSuggestDisableAutoBoot(true);
                    } else {
                        pkgInfo.setSuggestDisableAutoBoot(false);
                    }
                } catch (Throwable e) {
                }
            }
            if (indexSuggestUninstall >= 0 && indexSuggestUninstall < size) {
                try {
                    // Also strips quotes, but the integer is stored as is, not turned into a
                    // boolean.
                    pkgInfo.setSuggestUninstall(Integer.valueOf(values.get(indexSuggestUninstall).replace("\"","")));
                } catch (Throwable e) {
                }
            }
            if (indexDescription >= 0 && indexDescription < size) {
                pkgInfo.setDescription(values.get(indexDescription));
            }
            if (indexLabel >= 0 && indexLabel < size) {
                pkgInfo.setLabel(values.get(indexLabel));
            }
            if (indexDisableDescription >= 0 && indexDisableDescription < size) {
                pkgInfo.setDisableDescription(values.get(indexDisableDescription));
            }
            if (indexServerId >= 0 && indexServerId < size) {
                try {
                    // Unlike the two columns above, quotes are not stripped here, so a quoted
                    // number fails and leaves serverId unset.
                    pkgInfo.setServerId(Integer.valueOf(values.get(indexServerId)));
                } catch (Throwable e) {
                }
            }
            if(indexRiskLabel>=0&&indexRiskLabel<size){
                try{
                pkgInfo.setRiskLabel(Integer.valueOf(values.get(indexRiskLabel)));
                }catch (Exception e){
                    // A bad RiskLabel is stored as 0 rather than left unset.
                    pkgInfo.setRiskLabel(0);
                }
            }
            if(indexSystemApp>=0&&indexSystemApp<size){
                try{
                    pkgInfo.setSystemApp(Integer.valueOf(values.get(indexSystemApp)));
                }catch (Exception e){
                    // A bad SystemApp likewise becomes 0.
                    pkgInfo.setSystemApp(0);
                }
            }
            PkgInfo temp = du.findFirst(Selector.from(PkgInfo.class).where("pkgName", "=", pkgInfo.getPkgName()));
            if (temp != null) {
                // Copying the stored id makes update overwrite that row. pkgName is not among the
                // updated columns because it is the match key.
                pkgInfo.setId(temp.getId());
                du.update(pkgInfo, "label", "description", "disableDescription", "deleteDescription",
                        "suggestUninstall", "suggestDisableAutoBoot", "serverId","riskLabel","systemApp");
            } else {
                du.save(pkgInfo);
            }
        }
    }

}
