// Stand-in for xUtils 2 (com.lidroid.xutils), written from this app's calls.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

/** A WHERE clause of "column op ?" terms; the values stay apart as bound arguments. */
public class WhereBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> args = new ArrayList<Object>();

	public static WhereBuilder b(String column, String op, Object value) {
		return new WhereBuilder().append(column, op, value);
	}

	WhereBuilder and(String column, String op, Object value) {
		sql.append(" AND ");
		return append(column, op, value);
	}

	private WhereBuilder append(String column, String op, Object value) {
		sql.append(column);
		if (value == null) {
			// A bound null never equals anything, so "=" and "!=" test for NULL instead.
			sql.append("=".equals(op) ? " IS NULL" : " IS NOT NULL");
		} else {
			// Bound as an argument here, where xUtils 2 writes the value into the SQL text.
			sql.append(' ').append(op).append(" ?");
			args.add(value);
		}
		return this;
	}

	public String getSql() {
		return sql.toString();
	}

	/** Field values in the order of the "?" marks; DbUtils turns them into column values. */
	public List<Object> getArgs() {
		return args;
	}
}
