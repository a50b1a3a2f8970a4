// Stand-in for the xUtils 2.x WhereBuilder: a WHERE clause whose values are kept apart as bind arguments.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WhereBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<String> args = new ArrayList<String>();

	private WhereBuilder() {
	}

	public static WhereBuilder b(String columnName, String op, Object value) {
		WhereBuilder builder = new WhereBuilder();
		builder.append(columnName, op, value);
		return builder;
	}

	WhereBuilder and(String columnName, String op, Object value) {
		sql.append(" AND ");
		append(columnName, op, value);
		return this;
	}

	WhereBuilder or(WhereBuilder where) {
		sql.append(" OR (").append(where.sql).append(')');
		args.addAll(where.args);
		return this;
	}

	public String getWhereSql() {
		return sql.toString();
	}

	public String[] getArgs() {
		return args.toArray(new String[args.size()]);
	}

	private void append(String columnName, String op, Object value) {
		sql.append('"').append(columnName).append('"');
		if (value == null) {
			sql.append("=".equals(op) ? " IS NULL" : " IS NOT NULL");
			return;
		}
		// Each value becomes a ? placeholder here; xUtils writes values into the SQL text.
		sql.append(' ').append(op).append(" ?");
		args.add(toArg(value));
	}

	/** The text a value is bound as: booleans as 1/0 and dates as milliseconds, as DbUtils stores them. */
	public static String toArg(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value ? "1" : "0";
		}
		if (value instanceof Date) {
			return String.valueOf(((Date) value).getTime());
		}
		return String.valueOf(value);
	}
}
