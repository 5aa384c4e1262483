/*
 * Imports the AdTag CSV table: the header gives the column positions, and each row is then
 * upserted or deleted by its adplatform value. Columns absent from the header stay unset on the
 * entity.
 */
package com.mo8.andashi.rest.svc;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.mo8.andashi.rest.entites.AdTag;
import com.mo8.andashi.utils.CSVParseException;
import com.mo8.andashi.utils.CSVParser;
import com.mo8.appremove.DbHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

public class ImportAdTag implements ImportData{

    @Override
    public void import2db(Context context, BufferedReader br) throws IOException, DbException, CSVParseException {
        DbUtils du = DbHelper.getDbUtils(context);
        CSVParser parser = new CSVParser();
        String line = br.readLine();
        List<String> titles = parser.parse(line);
        // indexOf returns -1 for a missing header, and the bounds checks below then skip that
        // field on every row.
        int indexAdPlatform = titles.indexOf("adplatform");
        int indexTag = titles.indexOf("tag");
        int indexEnabled = titles.indexOf("enabled");
        while ((line = br.readLine()) != null) {
            List<String> values = parser.parse(line);
            int size = values.size();
            AdTag adTag = new AdTag();
            if(indexAdPlatform >= 0 && indexAdPlatform < size){
                adTag.setAdplatform(values.get(indexAdPlatform));
            }
            if(indexTag >= 0 && indexTag < size){
                adTag.setTag(values.get(indexTag));
            }
            boolean enabled = true;
            if(indexEnabled >= 0 && indexEnabled < size) {
                // Only the exact text "0" disables a row, so an empty cell, "false" or " 0" all
                // count as enabled.
                if("0".equals(values.get(indexEnabled))) {
                    enabled = false;
                }
            }
            // adplatform is the match key, so the first stored row with the same value is updated
            // or deleted.
            AdTag temp = du.findFirst(Selector.from(AdTag.class).where("adplatform", "=", adTag.getAdplatform()));
            if(temp != null) {
                if(enabled) {
                    adTag.setId(temp.getId());
                    // The id taken from the stored row makes update target that row, writing only
                    // the two named columns.
                    du.update(adTag, "adplatform", "tag");
                }else{
                    du.delete(temp);
                }
            }else {
                // A row with no stored match is saved whatever its enabled value.
                du.save(adTag);
            }
        }
    }

}
