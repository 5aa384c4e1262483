// Stand-in for xUtils 2 (com.lidroid.xutils), written from this app's calls.
package com.lidroid.xutils.db.sqlite;

import java.util.Collections;
import java.util.List;

public class Selector {
	private final Class<?> entityType;
	private WhereBuilder where;
	private String orderBy;
	private int limit;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String column, String op, Object value) {
		where = WhereBuilder.b(column, op, value);
		return this;
	}

	public Selector and(String column, String op, Object value) {
		if (where == null) {
			return where(column, op, value);
		}
		where.and(column, op, value);
		return this;
	}

	public Selector orderBy(String column, boolean desc) {
		// Each call here replaces the earlier order, while xUtils' Selector adds every ordered
		// column to a list and sorts by all of them.
		orderBy = column + (desc ? " DESC" : " ASC");
		return this;
	}

	public Selector limit(int limit) {
		this.limit = limit;
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	/** The SELECT statement on the given table, with "?" for each of getArgs(). */
	public String toSql(String table) {
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table);
		if (where != null) {
			sql.append(" WHERE ").append(where.getSql());
		}
		if (orderBy != null) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		if (limit > 0) {
			sql.append(" LIMIT ").append(limit);
		}
		return sql.toString();
	}

	public List<Object> getArgs() {
		return where == null ? Collections.<Object>emptyList() : where.getArgs();
	}
}
