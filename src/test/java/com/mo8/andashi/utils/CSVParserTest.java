/*
 * Checks CSVParser.parse on single lines: quotes keep commas, doubled quotes become one, and empty
 * fields give empty strings. An unclosed quote, or text after a closing quote, throws
 * CSVParseException.
 */
package com.mo8.andashi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.Arrays;

public class CSVParserTest {

	private final CSVParser parser = new CSVParser();

	@Test
	public void quotedFieldsKeepCommasAndDoubledQuotes() throws Exception {
		assertEquals(Arrays.asList("a", "b, c", "say \"hi\"", "", ""),
				parser.parse("a,\"b, c\",\"say \"\"hi\"\"\",,\"\""));
		assertEquals(Arrays.asList("x", ""), parser.parse("x,"));
	}

	@Test
	public void malformedLinesThrow() {
		for (String line : new String[] { "a,\"open", "\"closed\"x,b" }) {
			try {
				parser.parse(line);
				fail(line);
			} catch (CSVParseException expected) {
			}
		}
	}
}
