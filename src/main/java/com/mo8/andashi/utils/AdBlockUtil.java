/*
 * Matches an APK's classes against ad platform tags kept in the database. parseJson loads the tags
 * from the AdTag rows, and getAllClassByApk reads the class names out of the APK's classes.dex.
 * getAdByTag takes both lists and names the first platform that a class belongs to. The methods
 * share no state; the caller runs the first two and passes their results to the third.
 */
package com.mo8.andashi.utils;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.mo8.andashi.rest.entites.AdTag;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Finds known ad platforms among the classes of an APK.
 */
public class AdBlockUtil {

	/**
	 * One map per AdTag row: its ad platform to its tags. The tag column holds a JSON array of
	 * class name prefixes, e.g. ["com.google.ads","com.admob"].
	 */
	public static List<Map<String, ArrayList<String>>> parseJson(DbUtils du) throws DbException, JSONException {
		List<Map<String, ArrayList<String>>> tagList = new ArrayList<Map<String, ArrayList<String>>>();
		List<AdTag> rows = du.findAll(AdTag.class);
		// When there are no rows the result is an empty list, and getAdByTag then returns null.
		if (rows == null) {
			return tagList;
		}
		for (AdTag row : rows) {
			// A row whose tag is not a JSON array throws JSONException, which ends the whole parse
			// with no partial result.
			JSONArray array = new JSONArray(row.getTag());
			ArrayList<String> tags = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				tags.add(array.getString(i));
			}
			// Each row gets its own one-entry map, so two rows with the same platform stay two
			// entries instead of one overwriting the other.
			Map<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
			map.put(row.getAdplatform(), tags);
			tagList.add(map);
		}
		return tagList;
	}

	/**
	 * The dotted names of the classes defined in the APK's classes.dex, read from the dex
	 * header's string_ids, type_ids and class_defs.
	 */
	public static List<String> getAllClassByApk(String apkPath) throws IOException {
		ZipFile zip = new ZipFile(apkPath);
		ByteBuffer dex;
		try {
			ZipEntry entry = zip.getEntry("classes.dex");
			// Only the entry named classes.dex is read; an APK without it yields an empty list
			// rather than an error.
			if (entry == null) {
				return new ArrayList<String>();
			}
			InputStream in = zip.getInputStream(entry);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			dex = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
		} finally {
			zip.close();
		}
		int stringIdsOff = dex.getInt(0x3C);
		int typeIdsOff = dex.getInt(0x44);
		int classDefsSize = dex.getInt(0x60);
		int classDefsOff = dex.getInt(0x64);
		List<String> classes = new ArrayList<String>();
		// Each class follows a chain: its class_def gives a type index, the type index gives a
		// descriptor string index, and that index gives the offset of the string's data.
		for (int i = 0; i < classDefsSize; i++) {
			// class_def_item is 32 bytes; its first field is the class's type_ids index
			int typeIdx = dex.getInt(classDefsOff + i * 32);
			int descriptorIdx = dex.getInt(typeIdsOff + typeIdx * 4);
			int pos = dex.getInt(stringIdsOff + descriptorIdx * 4);
			// string_data_item: uleb128 length in UTF-16 units, then MUTF-8 bytes ending in 0
			while ((dex.get(pos++) & 0x80) != 0) {
			}
			// pos now points past the length bytes, at the first character; end stops at the
			// terminating zero byte.
			int end = pos;
			while (dex.get(end) != 0) {
				end++;
			}
			String descriptor = new String(dex.array(), pos, end - pos, "UTF-8");
			// "Lcom/foo/Bar;" -> "com.foo.Bar"
			classes.add(descriptor.substring(1, descriptor.length() - 1).replace('/', '.'));
		}
		return classes;
	}

	/**
	 * The ad platform one of whose tags starts (or is) one of the class names, or null.
	 */
	public static String getAdByTag(List<String> classes, List<Map<String, ArrayList<String>>> tagList) {
		for (String cls : classes) {
			for (Map<String, ArrayList<String>> map : tagList) {
				for (Map.Entry<String, ArrayList<String>> entry : map.entrySet()) {
					for (String tag : entry.getValue()) {
						// Classes are scanned in dex order and tags in tagList order, so the first
						// class that starts with any tag decides. For example,
						// "com.admob.android.AdView" against the tag "com.admob" returns that
						// row's platform.
						if (cls.startsWith(tag)) {
							return entry.getKey();
						}
					}
				}
			}
		}
		return null;
	}
}
