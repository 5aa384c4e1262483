// Stand-in for xUtils 2 (com.lidroid.xutils), written from this app's calls.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.annotation.Unique;
import com.lidroid.xutils.db.converter.ColumnConverter;
import com.lidroid.xutils.db.converter.ColumnConverterFactory;
import com.lidroid.xutils.db.sqlite.ColumnDbType;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entities over one SQLite file. A table is named by @Table; its columns are the non-static fields
 * of the class and its superclasses not marked @Transient, named by @Column where given. The
 * column "id" is the INTEGER PRIMARY KEY AUTOINCREMENT that save fills in.
 */
public class DbUtils {

	public interface DbUpgradeListener {
		void onUpgrade(DbUtils db, int oldVersion, int newVersion);
	}

	private static final String ID = "id";
	private static final Map<Class<?>, List<ColumnInfo>> columnsCache = new HashMap<Class<?>, List<ColumnInfo>>();

	private final SQLiteDatabase database;
	private boolean allowTransaction;

	private DbUtils(SQLiteDatabase database) {
		this.database = database;
	}

	/** Opens or creates dir/name; a stored version older than the given one runs the listener first. */
	public static DbUtils create(Context context, String dir, String name, int version, DbUpgradeListener listener) {
		// Each call opens a new connection in this stub, whereas xUtils' create hands back the
		// DbUtils it already made for the same database name.
		DbUtils db = new DbUtils(SQLiteDatabase.openOrCreateDatabase(new File(dir, name), null));
		int oldVersion = db.database.getVersion();
		// Here the listener runs on any raise of the version, even for a new file at version 0,
		// and nothing is dropped without a listener. xUtils skips the listener for a new file and,
		// when no listener is given, drops all tables.
		if (oldVersion < version) {
			if (listener != null) {
				listener.onUpgrade(db, oldVersion, version);
			}
			db.database.setVersion(version);
		}
		return db;
	}

	/** When true, saveAll and table creation each run in one transaction. */
	public void configAllowTransaction(boolean allowTransaction) {
		this.allowTransaction = allowTransaction;
	}

	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return findAll(Selector.from(entityType));
	}

	public <T> List<T> findAll(Class<T> entityType, WhereBuilder where) throws DbException {
		return query(entityType, "SELECT * FROM " + tableName(entityType) + " WHERE " + where.getSql(), where.getArgs());
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		Class<T> type = (Class<T>) selector.getEntityType();
		return query(type, selector.toSql(tableName(type)), selector.getArgs());
	}

	/** The first row the selector gives, or null. */
	@SuppressWarnings("unchecked")
	public <T> T findFirst(Selector selector) throws DbException {
		Class<T> type = (Class<T>) selector.getEntityType();
		List<T> list = query(type, selector.limit(1).toSql(tableName(type)), selector.getArgs());
		return list.isEmpty() ? null : list.get(0);
	}

	public void save(Object entity) throws DbException {
		try {
			createTableIfNotExist(entity.getClass());
			insert(entity);
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public void saveAll(List<?> entities) throws DbException {
		if (entities == null || entities.isEmpty()) {
			return;
		}
		try {
			createTableIfNotExist(entities.get(0).getClass());
			beginTransaction();
			try {
				for (Object entity : entities) {
					insert(entity);
				}
				setTransactionSuccessful();
			} finally {
				endTransaction();
			}
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	/** Writes the named columns (all but id when none are named) to the row with the entity's id. */
	public void update(Object entity, String... columnNames) throws DbException {
		try {
			Class<?> type = entity.getClass();
			if (!tableExists(type)) {
				return;
			}
			List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
			if (columnNames.length == 0) {
				for (ColumnInfo column : columns(type)) {
					if (!ID.equals(column.name)) {
						columns.add(column);
					}
				}
			} else {
				for (String name : columnNames) {
					columns.add(column(type, name));
				}
			}
			StringBuilder sql = new StringBuilder("UPDATE ").append(tableName(type)).append(" SET ");
			Object[] args = new Object[columns.size() + 1];
			for (int i = 0; i < columns.size(); i++) {
				sql.append(i == 0 ? "" : ",").append(columns.get(i).name).append("=?");
				args[i] = columns.get(i).get(entity);
			}
			sql.append(" WHERE ").append(ID).append("=?");
			args[columns.size()] = column(type, ID).get(entity);
			database.execSQL(sql.toString(), args);
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	/** Deletes the row with the entity's id. */
	public void delete(Object entity) throws DbException {
		try {
			Class<?> type = entity.getClass();
			if (tableExists(type)) {
				database.execSQL("DELETE FROM " + tableName(type) + " WHERE " + ID + "=?",
						new Object[] { column(type, ID).get(entity) });
			}
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public void delete(Class<?> entityType, WhereBuilder where) throws DbException {
		try {
			if (tableExists(entityType)) {
				List<Object> args = new ArrayList<Object>();
				for (Object arg : where.getArgs()) {
					args.add(toColumnValue(arg));
				}
				database.execSQL("DELETE FROM " + tableName(entityType) + " WHERE " + where.getSql(), args.toArray());
			}
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	/** Closes the database; this DbUtils is not used after it. */
	public void close() {
		database.close();
	}

	public void dropTable(Class<?> entityType) throws DbException {
		try {
			database.execSQL("DROP TABLE IF EXISTS " + tableName(entityType));
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	/** Creates the table when it is missing, then runs the table's execAfterTableCreated. */
	public void createTableIfNotExist(Class<?> entityType) throws DbException {
		try {
			if (tableExists(entityType)) {
				return;
			}
			StringBuilder sql = new StringBuilder("CREATE TABLE ").append(tableName(entityType)).append(" (");
			List<ColumnInfo> columns = columns(entityType);
			for (int i = 0; i < columns.size(); i++) {
				ColumnInfo column = columns.get(i);
				sql.append(i == 0 ? "" : ", ").append(column.name);
				if (ID.equals(column.name)) {
					sql.append(" INTEGER PRIMARY KEY AUTOINCREMENT");
					continue;
				}
				sql.append(' ').append(column.dbType.name());
				if (column.field.getAnnotation(Unique.class) != null) {
					sql.append(" UNIQUE");
				}
				Column annotation = column.field.getAnnotation(Column.class);
				if (annotation != null && annotation.defaultValue().length() > 0) {
					// DDL takes no bound values; the default is a constant from the entity's code.
					sql.append(" DEFAULT ").append(DatabaseUtils.sqlEscapeString(annotation.defaultValue()));
				}
			}
			sql.append(')');
			Table table = entityType.getAnnotation(Table.class);
			beginTransaction();
			try {
				database.execSQL(sql.toString());
				if (table != null && table.execAfterTableCreated().length() > 0) {
					database.execSQL(table.execAfterTableCreated());
				}
				setTransactionSuccessful();
			} finally {
				endTransaction();
			}
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	private void insert(Object entity) throws Exception {
		Class<?> type = entity.getClass();
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		ColumnInfo id = null;
		for (ColumnInfo column : columns(type)) {
			if (ID.equals(column.name)) {
				id = column;
				continue;
			}
			names.append(args.isEmpty() ? "" : ",").append(column.name);
			marks.append(args.isEmpty() ? "?" : ",?");
			args.add(column.get(entity));
		}
		SQLiteStatement statement = database.compileStatement(
				"INSERT INTO " + tableName(type) + " (" + names + ") VALUES (" + marks + ")");
		try {
			for (int i = 0; i < args.size(); i++) {
				DatabaseUtils.bindObjectToProgram(statement, i + 1, args.get(i));
			}
			long rowId = statement.executeInsert();
			// Filling the id after every insert, as this stub's save does, is what xUtils does
			// only in saveBindingId; its save leaves the id unset.
			if (id != null) {
				id.field.set(entity, id.field.getType() == int.class ? (Object) (int) rowId : (Object) rowId);
			}
		} finally {
			statement.close();
		}
	}

	private <T> List<T> query(Class<T> type, String sql, List<Object> args) throws DbException {
		List<T> result = new ArrayList<T>();
		Cursor cursor = null;
		try {
			if (!tableExists(type)) {
				return result;
			}
			String[] selectionArgs = new String[args.size()];
			for (int i = 0; i < selectionArgs.length; i++) {
				selectionArgs[i] = String.valueOf(toColumnValue(args.get(i)));
			}
			cursor = database.rawQuery(sql, selectionArgs);
			Constructor<T> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			List<ColumnInfo> columns = columns(type);
			while (cursor.moveToNext()) {
				T entity = constructor.newInstance();
				for (ColumnInfo column : columns) {
					int index = cursor.getColumnIndex(column.name);
					if (index >= 0) {
						column.read(entity, cursor, index);
					}
				}
				result.add(entity);
			}
			return result;
		} catch (Exception e) {
			throw wrap(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private boolean tableExists(Class<?> type) {
		return DatabaseUtils.longForQuery(database, "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?",
				new String[] { tableName(type) }) > 0;
	}

	private void beginTransaction() {
		if (allowTransaction) {
			database.beginTransaction();
		}
	}

	private void setTransactionSuccessful() {
		if (allowTransaction) {
			database.setTransactionSuccessful();
		}
	}

	private void endTransaction() {
		if (allowTransaction) {
			database.endTransaction();
		}
	}

	private static DbException wrap(Exception e) {
		return e instanceof DbException ? (DbException) e : new DbException(e);
	}

	private static String tableName(Class<?> type) {
		Table table = type.getAnnotation(Table.class);
		return table != null ? table.name() : type.getSimpleName();
	}

	private static ColumnInfo column(Class<?> type, String name) throws DbException {
		for (ColumnInfo column : columns(type)) {
			if (column.name.equals(name)) {
				return column;
			}
		}
		throw new DbException("no column " + name + " in " + tableName(type));
	}

	private static List<ColumnInfo> columns(Class<?> type) {
		synchronized (columnsCache) {
			List<ColumnInfo> columns = columnsCache.get(type);
			if (columns == null) {
				columns = new ArrayList<ColumnInfo>();
				List<String> names = new ArrayList<String>();
				for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
					for (Field field : c.getDeclaredFields()) {
						if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()
								|| field.getAnnotation(Transient.class) != null) {
							continue;
						}
						Column annotation = field.getAnnotation(Column.class);
						String name = annotation != null ? annotation.column() : field.getName();
						ColumnDbType dbType = dbType(field.getType());
						// A subclass field hides a superclass field of the same column.
						if (dbType != null && !names.contains(name)) {
							field.setAccessible(true);
							names.add(name);
							columns.add(new ColumnInfo(field, name, dbType));
						}
					}
				}
				columnsCache.put(type, columns);
			}
			return columns;
		}
	}

	/** The column type for a field type, or null when the type cannot be stored. */
	private static ColumnDbType dbType(Class<?> type) {
		ColumnConverter<?> converter = ColumnConverterFactory.getColumnConverter(type);
		if (converter != null) {
			return converter.getColumnDbType();
		}
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == short.class || type == Short.class || type == boolean.class || type == Boolean.class
				|| type == Date.class) {
			return ColumnDbType.INTEGER;
		}
		if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
			return ColumnDbType.REAL;
		}
		if (type == String.class) {
			return ColumnDbType.TEXT;
		}
		return type == byte[].class ? ColumnDbType.BLOB : null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object toColumnValue(Object value) {
		if (value == null) {
			return null;
		}
		ColumnConverter converter = ColumnConverterFactory.getColumnConverter(value.getClass());
		if (converter != null) {
			return converter.fieldValue2ColumnValue(value);
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? 1L : 0L;
		}
		return value instanceof Date ? ((Date) value).getTime() : value;
	}

	private static class ColumnInfo {
		final Field field;
		final String name;
		final ColumnDbType dbType;
		/** The field's getter where the entity has one: saved values are read through it. */
		Method getter;

		ColumnInfo(Field field, String name, ColumnDbType dbType) {
			this.field = field;
			this.name = name;
			this.dbType = dbType;
			String suffix = Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
			for (String prefix : new String[] { "get", "is" }) {
				try {
					Method method = field.getDeclaringClass().getMethod(prefix + suffix);
					if (method.getReturnType() == field.getType()) {
						getter = method;
					}
				} catch (NoSuchMethodException e) {
				}
			}
		}

		Object get(Object entity) throws ReflectiveOperationException {
			return toColumnValue(getter != null ? getter.invoke(entity) : field.get(entity));
		}

		/** Sets the field from the cursor; a NULL leaves a primitive field at its default. */
		void read(Object entity, Cursor cursor, int index) throws IllegalAccessException {
			Class<?> type = field.getType();
			if (cursor.isNull(index)) {
				if (!type.isPrimitive()) {
					field.set(entity, null);
				}
				return;
			}
			ColumnConverter<?> converter = ColumnConverterFactory.getColumnConverter(type);
			Object value;
			if (converter != null) {
				value = converter.getFieldValue(cursor, index);
			} else if (type == int.class || type == Integer.class) {
				value = cursor.getInt(index);
			} else if (type == long.class || type == Long.class) {
				value = cursor.getLong(index);
			} else if (type == short.class || type == Short.class) {
				value = cursor.getShort(index);
			} else if (type == boolean.class || type == Boolean.class) {
				value = cursor.getInt(index) != 0;
			} else if (type == float.class || type == Float.class) {
				value = cursor.getFloat(index);
			} else if (type == double.class || type == Double.class) {
				value = cursor.getDouble(index);
			} else if (type == String.class) {
				value = cursor.getString(index);
			} else if (type == Date.class) {
				value = new Date(cursor.getLong(index));
			} else {
				value = cursor.getBlob(index);
			}
			if (value != null || !type.isPrimitive()) {
				field.set(entity, value);
			}
		}
	}
}
