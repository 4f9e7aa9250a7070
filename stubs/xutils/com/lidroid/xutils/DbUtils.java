// Stands in for xUtils 2 (com.lidroid.xutils) in this app: annotated entities stored in SQLite with bound values.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NotNull;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.DbModelSelector;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DbUtils {
	public interface DbUpgradeListener {
		void onUpgrade(DbUtils db, int oldVersion, int newVersion);
	}

	private static final Map<Class<?>, Meta> METAS = new ConcurrentHashMap<Class<?>, Meta>();
	private static final List<Class<?>> SIMPLE = Arrays.<Class<?>>asList(int.class, Integer.class, long.class,
			Long.class, short.class, Short.class, byte.class, Byte.class, boolean.class, Boolean.class, char.class,
			Character.class, float.class, Float.class, double.class, Double.class, String.class, byte[].class,
			Date.class, java.sql.Date.class);

	private final SQLiteDatabase database;
	private final Set<String> tables = ConcurrentHashMap.newKeySet();
	private boolean allowTransaction;
	private boolean debug;

	private DbUtils(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Each call opens its own handle, where xUtils reuses one per database name. When the version
	 * changes and no listener is given, existing tables are kept here, whereas xUtils drops them.
	 * A fresh database (version 0) skips the listener in both.
	 */
	public static DbUtils create(Context context, String dbName, int dbVersion, DbUpgradeListener listener) {
		DbUtils db = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
		int old = db.database.getVersion();
		if (old != dbVersion) {
			if (old != 0 && listener != null)
				listener.onUpgrade(db, old, dbVersion);
			db.database.setVersion(dbVersion);
		}
		return db;
	}

	public DbUtils configAllowTransaction(boolean allowTransaction) {
		this.allowTransaction = allowTransaction;
		return this;
	}

	public DbUtils configDebug(boolean debug) {
		this.debug = debug;
		return this;
	}

	// ---- writes ----

	public void save(final Object entity) throws DbException {
		tx(() -> insert(entity, false));
	}

	public void saveOrUpdate(final Object entity) throws DbException {
		tx(() -> saveOrUpdate0(entity));
	}

	public void saveOrUpdateAll(final List<?> entities) throws DbException {
		tx(() -> {
			for (Object e : entities)
				saveOrUpdate0(e);
		});
	}

	public void update(final Object entity, final String... updateColumnNames) throws DbException {
		tx(() -> {
			if (exists(meta(entity.getClass())))
				update0(entity, updateColumnNames);
		});
	}

	public void delete(final Object entity) throws DbException {
		tx(() -> {
			Meta m = meta(entity.getClass());
			if (!exists(m))
				return;
			Object id = m.id.f.get(entity);
			if (m.unset(id))
				throw new DbException("this entity[" + m.type + "]'s id value is null");
			exec("DELETE FROM \"" + m.name + "\" WHERE \"" + m.id.name + "\"=?", new Object[] { id });
		});
	}

	public void delete(final Class<?> entityType, final WhereBuilder whereBuilder) throws DbException {
		tx(() -> {
			Meta m = meta(entityType);
			if (!exists(m))
				return;
			String where = whereBuilder == null ? "" : whereBuilder.toString();
			exec("DELETE FROM \"" + m.name + "\"" + (where.length() > 0 ? " WHERE " + where : ""),
					whereBuilder == null ? new Object[0] : whereBuilder.getArgs().toArray());
		});
	}

	public void deleteAll(Class<?> entityType) throws DbException {
		delete(entityType, null);
	}

	public void execNonQuery(String sql) throws DbException {
		debugSql(sql);
		try {
			database.execSQL(sql);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void createTableIfNotExist(Class<?> entityType) throws DbException {
		try {
			createTable(meta(entityType));
		} catch (DbException e) {
			throw e;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void dropTable(Class<?> entityType) throws DbException {
		Meta m = meta(entityType);
		execNonQuery("DROP TABLE IF EXISTS \"" + m.name + "\"");
		tables.remove(m.name);
	}

	// ---- reads ----

	public <T> T findFirst(Selector selector) throws DbException {
		List<T> list = findAll(selector.limit(1));
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return findAll(Selector.from(entityType));
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		try {
			Meta m = meta(selector.getEntityType());
			if (!exists(m))
				return null;
			List<T> list = new ArrayList<T>();
			Cursor c = query("SELECT * FROM \"" + m.name + "\"" + selector.tail(null),
					selector.getWhereBuilder().getArgs().toArray());
			try {
				while (c.moveToNext())
					list.add((T) read(m, c));
			} finally {
				c.close();
			}
			return list;
		} catch (DbException e) {
			throw e;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public long count(Selector selector) throws DbException {
		Meta m = meta(selector.getEntityType());
		if (!exists(m))
			return 0;
		Cursor c = query("SELECT COUNT(*) FROM \"" + m.name + "\"" + selector.tail(null),
				selector.getWhereBuilder().getArgs().toArray());
		try {
			return c.moveToNext() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	public List<DbModel> findDbModelAll(DbModelSelector selector) throws DbException {
		Selector s = selector.getSelector();
		Meta m = meta(s.getEntityType());
		if (!exists(m))
			return null;
		List<DbModel> list = new ArrayList<DbModel>();
		Cursor c = query("SELECT " + selector.getColumns() + " FROM \"" + m.name + "\"" + s.tail(selector.getGroupBy()),
				s.getWhereBuilder().getArgs().toArray());
		try {
			while (c.moveToNext()) {
				DbModel model = new DbModel();
				for (int i = 0; i < c.getColumnCount(); i++)
					model.add(c.getColumnName(i), c.getString(i));
				list.add(model);
			}
		} finally {
			c.close();
		}
		return list;
	}

	// ---- internals ----

	private interface Op {
		void run() throws Exception;
	}

	private void tx(Op op) throws DbException {
		if (allowTransaction)
			database.beginTransaction();
		try {
			op.run();
			if (allowTransaction)
				database.setTransactionSuccessful();
		} catch (DbException e) {
			throw e;
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			if (allowTransaction)
				database.endTransaction();
		}
	}

	private void saveOrUpdate0(Object entity) throws Exception {
		Meta m = meta(entity.getClass());
		if (!m.autoInc) {
			createTable(m);
			write("REPLACE", m, entity);
		} else if (m.unset(m.id.f.get(entity))) {
			insert(entity, true);
		} else {
			createTable(m);
			update0(entity);
		}
	}

	private void insert(Object entity, boolean bindId) throws Exception {
		Meta m = meta(entity.getClass());
		createTable(m);
		long rowId = write("INSERT", m, entity);
		if (bindId && m.autoInc)
			m.id.f.set(entity, m.id.f.getType() == long.class || m.id.f.getType() == Long.class ? (Object) rowId
					: (Object) (int) rowId);
	}

	private long write(String verb, Meta m, Object entity) throws Exception {
		List<String> names = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		if (!m.autoInc) {
			names.add(m.id.name);
			values.add(m.id.f.get(entity));
		}
		for (Col col : m.cols) {
			names.add(col.name);
			values.add(dbValue(col, entity));
		}
		StringBuilder sql = new StringBuilder(verb).append(" INTO \"").append(m.name).append('"');
		if (names.isEmpty()) {
			sql.append(" DEFAULT VALUES");
		} else {
			sql.append(" (\"").append(String.join("\",\"", names)).append("\") VALUES (?");
			for (int i = 1; i < names.size(); i++)
				sql.append(",?");
			sql.append(')');
		}
		debugSql(sql.toString());
		SQLiteStatement st = database.compileStatement(sql.toString());
		try {
			bind(st, values.toArray());
			return st.executeInsert();
		} finally {
			st.close();
		}
	}

	private void update0(Object entity, String... columnNames) throws Exception {
		Meta m = meta(entity.getClass());
		Object id = m.id.f.get(entity);
		if (m.unset(id))
			throw new DbException("this entity[" + m.type + "]'s id value is null");
		List<String> only = columnNames == null ? null : Arrays.asList(columnNames);
		StringBuilder sql = new StringBuilder("UPDATE \"").append(m.name).append("\" SET ");
		List<Object> values = new ArrayList<Object>();
		for (Col col : m.cols) {
			if (only != null && !only.isEmpty() && !only.contains(col.name))
				continue;
			sql.append(values.isEmpty() ? "\"" : ",\"").append(col.name).append("\"=?");
			values.add(dbValue(col, entity));
		}
		if (values.isEmpty())
			return;
		values.add(id);
		exec(sql.append(" WHERE \"").append(m.id.name).append("\"=?").toString(), values.toArray());
	}

	/** A column's value as stored: a @Foreign object gives its referenced column (saved first if its key is unset). */
	private Object dbValue(Col col, Object entity) throws Exception {
		Object v = col.f.get(entity);
		if (col.foreign == null || v == null)
			return v;
		Meta target = meta(col.f.getType());
		Col ref = target.col(col.foreign);
		Object rv = ref.f.get(v);
		if (ref == target.id && target.unset(rv)) {
			saveOrUpdate0(v);
			rv = ref.f.get(v);
		}
		return rv;
	}

	private Object read(Meta m, Cursor c) throws Exception {
		Constructor<?> ctor = m.type.getDeclaredConstructor();
		ctor.setAccessible(true);
		Object entity = ctor.newInstance();
		for (int i = 0; i < c.getColumnCount(); i++) {
			Col col = m.byName.get(c.getColumnName(i));
			if (col == null || c.isNull(i))
				continue;
			if (col.foreign == null) {
				col.f.set(entity, value(c, i, col.f.getType()));
			} else {
				Meta target = meta(col.f.getType());
				Col ref = target.col(col.foreign);
				col.f.set(entity, findFirst(Selector.from(target.type).where(ref.name, "=", value(c, i, ref.f.getType()))));
			}
		}
		return entity;
	}

	private static Object value(Cursor c, int i, Class<?> t) {
		if (t == int.class || t == Integer.class)
			return c.getInt(i);
		if (t == long.class || t == Long.class)
			return c.getLong(i);
		if (t == boolean.class || t == Boolean.class)
			return c.getInt(i) == 1;
		if (t == double.class || t == Double.class)
			return c.getDouble(i);
		if (t == float.class || t == Float.class)
			return c.getFloat(i);
		if (t == short.class || t == Short.class)
			return c.getShort(i);
		if (t == byte.class || t == Byte.class)
			return (byte) c.getInt(i);
		if (t == char.class || t == Character.class)
			return (char) c.getInt(i);
		if (t == byte[].class)
			return c.getBlob(i);
		if (t == java.sql.Date.class)
			return new java.sql.Date(c.getLong(i));
		if (t == Date.class)
			return new Date(c.getLong(i));
		return c.getString(i);
	}

	private static void bind(SQLiteProgram p, Object[] args) {
		for (int i = 0; i < args.length; i++) {
			Object v = args[i];
			if (v instanceof Boolean)
				v = (Boolean) v ? 1 : 0;
			else if (v instanceof Date)
				v = ((Date) v).getTime();
			else if (v instanceof Character)
				v = (int) (Character) v;
			if (v == null)
				p.bindNull(i + 1);
			else if (v instanceof byte[])
				p.bindBlob(i + 1, (byte[]) v);
			else if (v instanceof Double || v instanceof Float)
				p.bindDouble(i + 1, ((Number) v).doubleValue());
			else if (v instanceof Number)
				p.bindLong(i + 1, ((Number) v).longValue());
			else
				p.bindString(i + 1, v.toString());
		}
	}

	private void exec(String sql, Object[] args) {
		debugSql(sql);
		SQLiteStatement st = database.compileStatement(sql);
		try {
			bind(st, args);
			st.executeUpdateDelete();
		} finally {
			st.close();
		}
	}

	private Cursor query(String sql, final Object[] args) throws DbException {
		debugSql(sql);
		try {
			return database.rawQueryWithFactory((db, driver, editTable, q) -> {
				bind(q, args);
				return new SQLiteCursor(driver, editTable, q);
			}, sql, null, null);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	private void debugSql(String sql) {
		if (debug)
			Log.d("DbUtils", sql);
	}

	private boolean exists(Meta m) throws DbException {
		if (tables.contains(m.name))
			return true;
		Cursor c = query("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?", new Object[] { m.name });
		try {
			if (c.moveToNext() && c.getInt(0) > 0) {
				tables.add(m.name);
				return true;
			}
			return false;
		} finally {
			c.close();
		}
	}

	private void createTable(Meta m) throws DbException {
		if (exists(m))
			return;
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(m.name).append("\" (\"")
				.append(m.id.name).append("\" ").append(m.autoInc ? "INTEGER PRIMARY KEY AUTOINCREMENT"
						: sqlType(m.id.f.getType()) + " PRIMARY KEY");
		for (Col col : m.cols) {
			Class<?> t = col.f.getType();
			if (col.foreign != null)
				t = meta(t).col(col.foreign).f.getType();
			sql.append(", \"").append(col.name).append("\" ").append(sqlType(t)).append(col.notNull ? " NOT NULL" : "");
		}
		execNonQuery(sql.append(')').toString());
		tables.add(m.name);
	}

	private static String sqlType(Class<?> t) {
		if (t == String.class)
			return "TEXT";
		if (t == byte[].class)
			return "BLOB";
		if (t == float.class || t == Float.class || t == double.class || t == Double.class)
			return "REAL";
		return "INTEGER";
	}

	private static Meta meta(Class<?> type) throws DbException {
		Meta m = METAS.get(type);
		if (m == null) {
			m = new Meta(type);
			METAS.put(type, m);
		}
		return m;
	}

	private static final class Col {
		final Field f;
		final String name;
		final String foreign;
		final boolean notNull;

		Col(Field f, boolean simple) {
			f.setAccessible(true);
			this.f = f;
			Id id = f.getAnnotation(Id.class);
			Column column = f.getAnnotation(Column.class);
			Foreign fk = f.getAnnotation(Foreign.class);
			String n = id != null && id.column().length() > 0 ? id.column()
					: column != null && column.column().length() > 0 ? column.column()
							: fk != null && fk.column().length() > 0 ? fk.column() : f.getName();
			name = n;
			foreign = simple ? null : fk.foreign();
			notNull = f.isAnnotationPresent(NotNull.class);
		}
	}

	/** Table layout of an entity class: key from @Id, else a field named id/_id, searched up the superclasses. */
	private static final class Meta {
		final Class<?> type;
		final String name;
		final Col id;
		final boolean autoInc;
		final List<Col> cols = new ArrayList<Col>();
		final Map<String, Col> byName = new LinkedHashMap<String, Col>();

		Meta(Class<?> type) throws DbException {
			this.type = type;
			Table table = type.getAnnotation(Table.class);
			name = table != null && table.name().length() > 0 ? table.name() : type.getName().replace('.', '_');
			Field key = null;
			for (Class<?> k = type; k != null && k != Object.class && key == null; k = k.getSuperclass()) {
				for (Field f : k.getDeclaredFields())
					if (key == null && f.isAnnotationPresent(Id.class))
						key = f;
				for (Field f : k.getDeclaredFields())
					if (key == null && (f.getName().equals("id") || f.getName().equals("_id")))
						key = f;
			}
			if (key == null)
				throw new DbException("field 'id' not found in " + type);
			Class<?> kt = key.getType();
			// Any int or long key becomes INTEGER PRIMARY KEY AUTOINCREMENT, since this stub reads
			// no @NoAutoIncrement as xUtils does. So the entity's own key value is never inserted,
			// and a new row takes its rowid.
			autoInc = kt == int.class || kt == Integer.class || kt == long.class || kt == Long.class;
			id = new Col(key, true);
			byName.put(id.name, id);
			for (Class<?> k = type; k != null && k != Object.class; k = k.getSuperclass())
				for (Field f : k.getDeclaredFields()) {
					// Unlike xUtils, a field marked @Transient is not skipped here. Every
					// non-static field of a listed simple type, or with @Foreign, becomes a
					// column. When a superclass repeats a column name, the subclass field found
					// first keeps it.
					boolean simple = SIMPLE.contains(f.getType());
					if (f.equals(key) || Modifier.isStatic(f.getModifiers())
							|| !simple && !f.isAnnotationPresent(Foreign.class))
						continue;
					Col col = new Col(f, simple);
					if (!byName.containsKey(col.name)) {
						byName.put(col.name, col);
						cols.add(col);
					}
				}
		}

		Col col(String columnName) throws DbException {
			Col c = byName.get(columnName);
			if (c == null)
				throw new DbException("column '" + columnName + "' not found in " + type);
			return c;
		}

		boolean unset(Object idValue) {
			return idValue == null || autoInc && ((Number) idValue).longValue() == 0;
		}
	}
}
