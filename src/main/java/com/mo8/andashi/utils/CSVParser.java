/*
 * Walks the line once with an index and builds each field in one reused StringBuilder. Each field
 * is added at a comma or at the end of the line.
 */
package com.mo8.andashi.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits one CSV line into its fields. A field in double quotes may hold commas, and a doubled
 * quote inside it stands for one quote.
 */
public class CSVParser {

	public List<String> parse(String line) throws CSVParseException {
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		int length = line.length();
		int i = 0;
		while (true) {
			if (i < length && line.charAt(i) == '"') {
				i++;
				while (true) {
					if (i >= length) {
						throw new CSVParseException("unterminated quoted field: " + line);
					}
					char c = line.charAt(i++);
					if (c != '"') {
						field.append(c);
					} else if (i < length && line.charAt(i) == '"') {
						field.append('"');
						i++;
					} else {
						break;
					}
				}
				// Only a comma or the end of the line may follow a closing quote; a line such as
				// "ab"c fails here.
				if (i < length && line.charAt(i) != ',') {
					throw new CSVParseException("text after closing quote at " + i + ": " + line);
				}
			} else {
				int comma = line.indexOf(',', i);
				int end = comma < 0 ? length : comma;
				field.append(line, i, end);
				i = end;
			}
			fields.add(field.toString());
			field.setLength(0);
			// A trailing comma adds an empty last field. For example, a,"b,""c""", gives a, then
			// b,"c", then an empty string. An empty line gives one empty field.
			if (i >= length) {
				return fields;
			}
			// skip the comma
			i++;
		}
	}
}
