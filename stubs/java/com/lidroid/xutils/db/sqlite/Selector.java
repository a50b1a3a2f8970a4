// Stand-in for the xUtils 2.x Selector: a query on one entity class (where/and/or, order, limit, offset)
// that DbUtils runs with its values as bind arguments.
package com.lidroid.xutils.db.sqlite;

public class Selector {
	private final Class<?> entityType;
	private WhereBuilder where;
	private String orderBy;
	private int limit = -1;
	private int offset;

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

	public Selector or(WhereBuilder whereBuilder) {
		where.or(whereBuilder);
		return this;
	}

	public Selector orderBy(String columnName, boolean desc) {
		orderBy = '"' + columnName + '"' + (desc ? " DESC" : " ASC");
		return this;
	}

	public Selector limit(int limit) {
		this.limit = limit;
		return this;
	}

	public Selector offset(int offset) {
		this.offset = offset;
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	/** The statement selecting {@code what} from {@code table}; its placeholders take {@link #getArgs()}. */
	public String toSql(String table, String what) {
		StringBuilder sql = new StringBuilder("SELECT ").append(what).append(" FROM \"").append(table).append('"');
		if (where != null) {
			sql.append(" WHERE ").append(where.getWhereSql());
		}
		if (orderBy != null) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		if (limit >= 0 || offset > 0) {
			sql.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
		}
		return sql.toString();
	}

	public String[] getArgs() {
		return where == null ? new String[0] : where.getArgs();
	}
}
