// Stands in for xUtils 2 (com.lidroid.xutils) in this app: grouped query returning DbModel rows.
package com.lidroid.xutils.db.sqlite;

public class DbModelSelector {
	private final Selector selector;
	private final String groupBy;
	private String[] columns;

	DbModelSelector(Selector selector, String groupBy) {
		this.selector = selector;
		this.groupBy = groupBy;
	}

	public DbModelSelector select(String... columnExpressions) {
		columns = columnExpressions;
		return this;
	}

	public DbModelSelector orderBy(String columnName, boolean desc) {
		selector.orderBy(columnName, desc);
		return this;
	}

	public Selector getSelector() {
		return selector;
	}

	public String getGroupBy() {
		return groupBy;
	}

	/** The selected columns joined for SQL, or "*". */
	public String getColumns() {
		return columns == null || columns.length == 0 ? "*" : String.join(",", columns);
	}
}
