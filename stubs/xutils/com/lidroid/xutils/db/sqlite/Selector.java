// Stands in for xUtils 2 (com.lidroid.xutils) in this app: entity query (where / and / or / orderBy / limit).
package com.lidroid.xutils.db.sqlite;

public class Selector {
	private final Class<?> entityType;
	private WhereBuilder where = WhereBuilder.b();
	private final StringBuilder orderBy = new StringBuilder();
	private int limit;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String columnName, String op, Object value) {
		where = WhereBuilder.b(columnName, op, value);
		return this;
	}

	public Selector and(String columnName, String op, Object value) {
		where.and(columnName, op, value);
		return this;
	}

	public Selector and(WhereBuilder whereBuilder) {
		where.and(whereBuilder);
		return this;
	}

	public Selector or(String columnName, String op, Object value) {
		where.or(columnName, op, value);
		return this;
	}

	public Selector orderBy(String columnName, boolean desc) {
		orderBy.append(orderBy.length() > 0 ? ", " : "").append(columnName).append(desc ? " DESC" : " ASC");
		return this;
	}

	/**
	 * No offset is kept, so LIMIT never gets an OFFSET, unlike the xUtils Selector, which has
	 * offset().
	 */
	public Selector limit(int limit) {
		this.limit = limit;
		return this;
	}

	public DbModelSelector groupBy(String columnName) {
		return new DbModelSelector(this, columnName);
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	public WhereBuilder getWhereBuilder() {
		return where;
	}

	/** The clauses after FROM: WHERE, GROUP BY, ORDER BY, LIMIT. */
	public String tail(String groupBy) {
		StringBuilder sb = new StringBuilder();
		if (where.toString().length() > 0)
			sb.append(" WHERE ").append(where);
		if (groupBy != null)
			sb.append(" GROUP BY ").append(groupBy);
		if (orderBy.length() > 0)
			sb.append(" ORDER BY ").append(orderBy);
		if (limit > 0)
			sb.append(" LIMIT ").append(limit);
		return sb.toString();
	}
}
