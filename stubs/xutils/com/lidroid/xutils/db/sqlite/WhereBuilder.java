// Stands in for xUtils 2 (com.lidroid.xutils) in this app: WHERE clause with "?" placeholders and its bound values.
package com.lidroid.xutils.db.sqlite;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Values are kept in args behind "?" placeholders, so callers must bind getArgs(), whereas the
 * xUtils builder writes them quoted into the SQL text.
 */
public class WhereBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> args = new ArrayList<Object>();

	public static WhereBuilder b() {
		return new WhereBuilder();
	}

	public static WhereBuilder b(String columnName, String op, Object value) {
		return new WhereBuilder().append(null, columnName, op, value);
	}

	public WhereBuilder and(String columnName, String op, Object value) {
		return append("AND", columnName, op, value);
	}

	public WhereBuilder or(String columnName, String op, Object value) {
		return append("OR", columnName, op, value);
	}

	/** Appends another builder as "AND (...)". */
	public WhereBuilder and(WhereBuilder where) {
		if (where.sql.length() == 0)
			return this;
		if (sql.length() > 0)
			sql.append(" AND ");
		sql.append('(').append(where.sql).append(')');
		args.addAll(where.args);
		return this;
	}

	private WhereBuilder append(String conj, String column, String op, Object value) {
		if (conj != null && sql.length() > 0)
			sql.append(' ').append(conj).append(' ');
		op = "==".equals(op) ? "=" : op.trim();
		sql.append(column);
		if (value == null) {
			sql.append("=".equals(op) ? " IS NULL" : " " + op + " NULL");
		} else if ("in".equalsIgnoreCase(op)) {
			List<Object> items = new ArrayList<Object>();
			if (value instanceof Iterable)
				for (Object o : (Iterable<?>) value)
					items.add(o);
			else if (value.getClass().isArray())
				for (int i = 0; i < Array.getLength(value); i++)
					items.add(Array.get(value, i));
			else
				items.add(value);
			sql.append(" IN (");
			for (int i = 0; i < items.size(); i++)
				sql.append(i == 0 ? "?" : ",?");
			sql.append(')');
			args.addAll(items);
		} else {
			sql.append(' ').append(op).append(" ?");
			args.add(value);
		}
		return this;
	}

	public List<Object> getArgs() {
		return args;
	}

	@Override
	public String toString() {
		return sql.toString();
	}
}
