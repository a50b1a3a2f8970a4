// Stand-in for the xUtils 2.x DbUtils: a small ORM over android.database.sqlite. Each entity class gets a table
// (@Table name, or the class name with dots as underscores) with a column per field of a supported type, its
// superclasses' fields included (@Column name, or the field name); the key is the @Id field, else a field named
// id or _id, and an int/long key is auto-incremented. Values always go to SQLite as bound arguments.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DbUtils {
	private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();
	private static final Map<Class<?>, Entity> ENTITIES = new HashMap<Class<?>, Entity>();

	private final SQLiteDatabase db;
	private final Set<Class<?>> createdTables = new HashSet<Class<?>>();

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	/** One instance per database file. */
	public static synchronized DbUtils create(Context context, String dbName) {
		String path = context.getDatabasePath(dbName).getPath();
		DbUtils utils = INSTANCES.get(path);
		if (utils == null) {
			utils = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
			INSTANCES.put(path, utils);
		}
		return utils;
	}

	public void save(Object entity) throws DbException {
		try {
			insert(entity);
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public void saveAll(List<?> entities) throws DbException {
		for (Object entity : entities) {
			save(entity);
		}
	}

	/** Inserts the entity, or replaces the row with the same key. */
	public void saveOrUpdate(Object entity) throws DbException {
		try {
			Entity e = table(entity.getClass());
			if (e.autoIncrement && isEmptyId(e.id.get(entity))) {
				insert(entity);
			} else {
				db.replaceOrThrow(q(e.table), null, values(e, entity, null, true));
			}
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public void saveOrUpdateAll(List<?> entities) throws DbException {
		for (Object entity : entities) {
			saveOrUpdate(entity);
		}
	}

	/** Writes the named columns (all columns when none are named) of the row with the entity's key. */
	public void update(Object entity, String... columnNames) throws DbException {
		try {
			Entity e = table(entity.getClass());
			ContentValues values = values(e, entity, columnNames.length == 0 ? null : columnNames, false);
			db.update(q(e.table), values, idWhere(e), new String[] {idArg(e, entity)});
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public void updateAll(List<?> entities, String... columnNames) throws DbException {
		for (Object entity : entities) {
			update(entity, columnNames);
		}
	}

	public void delete(Class<?> entityType, WhereBuilder where) throws DbException {
		try {
			db.delete(q(table(entityType).table), where.getWhereSql(), where.getArgs());
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public void deleteAll(Class<?> entityType) throws DbException {
		try {
			db.delete(q(table(entityType).table), null, null);
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	/** Deletes the rows with the keys of the given entities. */
	public void deleteAll(List<?> entities) throws DbException {
		try {
			for (Object entity : entities) {
				Entity e = table(entity.getClass());
				db.delete(q(e.table), idWhere(e), new String[] {idArg(e, entity)});
			}
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return findAll(Selector.from(entityType));
	}

	/** The matching rows, an empty list when there are none. */
	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		List<T> result = new ArrayList<T>();
		Cursor cursor = null;
		try {
			Entity e = table(selector.getEntityType());
			cursor = db.rawQuery(selector.toSql(e.table, "*"), selector.getArgs());
			Constructor<?> constructor = selector.getEntityType().getDeclaredConstructor();
			constructor.setAccessible(true);
			while (cursor.moveToNext()) {
				Object entity = constructor.newInstance();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					Field field = e.columns.get(cursor.getColumnName(i));
					if (field != null) {
						read(cursor, i, field, entity);
					}
				}
				result.add((T) entity);
			}
		} catch (Exception e) {
			throw wrap(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/** The first matching row, or null. */
	public <T> T findFirst(Selector selector) throws DbException {
		List<T> list = findAll(selector.limit(1));
		return list.isEmpty() ? null : list.get(0);
	}

	public long count(Selector selector) throws DbException {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(selector.toSql(table(selector.getEntityType()).table, "COUNT(*)"), selector.getArgs());
			return cursor.moveToFirst() ? cursor.getLong(0) : 0;
		} catch (Exception e) {
			throw wrap(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void insert(Object entity) throws Exception {
		Entity e = table(entity.getClass());
		boolean newKey = e.autoIncrement && isEmptyId(e.id.get(entity));
		long rowId = db.insertOrThrow(q(e.table), null, values(e, entity, null, !newKey));
		if (newKey) {
			e.id.set(entity, e.id.getType() == int.class || e.id.getType() == Integer.class ? (Object) (int) rowId : (Object) rowId);
		}
	}

	/** The entity's mapping; its table is created in this database on first use. */
	private Entity table(Class<?> type) throws DbException {
		Entity e = entity(type);
		synchronized (createdTables) {
			if (!createdTables.contains(type)) {
				StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(q(e.table)).append(" (");
				boolean first = true;
				for (Map.Entry<String, Field> column : e.columns.entrySet()) {
					sql.append(first ? "" : ", ").append(q(column.getKey())).append(' ').append(sqlType(column.getValue().getType()));
					if (column.getValue() == e.id) {
						sql.append(e.autoIncrement ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
					}
					first = false;
				}
				db.execSQL(sql.append(')').toString());
				createdTables.add(type);
			}
		}
		return e;
	}

	private static synchronized Entity entity(Class<?> type) throws DbException {
		Entity e = ENTITIES.get(type);
		if (e != null) {
			return e;
		}
		e = new Entity();
		Table table = type.getAnnotation(Table.class);
		e.table = table != null ? table.name() : type.getName().replace('.', '_');
		Field namedId = null;
		String namedIdColumn = null;
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int mod = field.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic() || sqlType(field.getType()) == null) {
					continue;
				}
				Column column = field.getAnnotation(Column.class);
				String name = column != null ? column.column() : field.getName();
				if (e.columns.containsKey(name)) {
					continue;
				}
				field.setAccessible(true);
				e.columns.put(name, field);
				if (field.getAnnotation(Id.class) != null && e.id == null) {
					e.id = field;
					e.idColumn = name;
				} else if (namedId == null && ("id".equals(name) || "_id".equals(name))) {
					namedId = field;
					namedIdColumn = name;
				}
			}
		}
		if (e.id == null) {
			e.id = namedId;
			e.idColumn = namedIdColumn;
		}
		if (e.id == null) {
			throw new DbException(type.getName() + " has no id field");
		}
		Class<?> idType = e.id.getType();
		e.autoIncrement = idType == int.class || idType == Integer.class || idType == long.class || idType == Long.class;
		ENTITIES.put(type, e);
		return e;
	}

	private static String sqlType(Class<?> type) {
		if (type == String.class) {
			return "TEXT";
		}
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == boolean.class || type == Boolean.class || type == Date.class) {
			return "INTEGER";
		}
		if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
			return "REAL";
		}
		return null;
	}

	/** The entity's column values: only {@code only} when given, else all columns, the key included when {@code withId}. */
	private static ContentValues values(Entity e, Object entity, String[] only, boolean withId) throws IllegalAccessException {
		ContentValues values = new ContentValues();
		for (Map.Entry<String, Field> column : e.columns.entrySet()) {
			String name = q(column.getKey());
			if (only != null ? !contains(only, column.getKey()) : column.getValue() == e.id && !withId) {
				continue;
			}
			Object value = column.getValue().get(entity);
			if (value == null) {
				values.putNull(name);
			} else if (value instanceof String) {
				values.put(name, (String) value);
			} else if (value instanceof Integer || value instanceof Long) {
				values.put(name, ((Number) value).longValue());
			} else if (value instanceof Boolean) {
				values.put(name, (Boolean) value ? 1 : 0);
			} else if (value instanceof Date) {
				values.put(name, ((Date) value).getTime());
			} else {
				values.put(name, ((Number) value).doubleValue());
			}
		}
		return values;
	}

	private static void read(Cursor cursor, int index, Field field, Object entity) throws IllegalAccessException {
		Class<?> type = field.getType();
		if (cursor.isNull(index)) {
			if (!type.isPrimitive()) {
				field.set(entity, null);
			}
		} else if (type == String.class) {
			field.set(entity, cursor.getString(index));
		} else if (type == int.class || type == Integer.class) {
			field.set(entity, cursor.getInt(index));
		} else if (type == long.class || type == Long.class) {
			field.set(entity, cursor.getLong(index));
		} else if (type == boolean.class || type == Boolean.class) {
			field.set(entity, cursor.getInt(index) != 0);
		} else if (type == double.class || type == Double.class) {
			field.set(entity, cursor.getDouble(index));
		} else if (type == float.class || type == Float.class) {
			field.set(entity, cursor.getFloat(index));
		} else if (type == Date.class) {
			field.set(entity, new Date(cursor.getLong(index)));
		}
	}

	private static String idWhere(Entity e) {
		return q(e.idColumn) + "=?";
	}

	private static String idArg(Entity e, Object entity) throws Exception {
		Object id = e.id.get(entity);
		if (id == null) {
			throw new DbException("the id of " + entity.getClass().getName() + " is null");
		}
		return WhereBuilder.toArg(id);
	}

	private static boolean isEmptyId(Object id) {
		return id == null || ((Number) id).longValue() == 0;
	}

	private static boolean contains(String[] names, String name) {
		for (String n : names) {
			if (n.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** A quoted SQL name. */
	private static String q(String name) {
		return '"' + name + '"';
	}

	private static DbException wrap(Exception e) {
		return e instanceof DbException ? (DbException) e : new DbException(e);
	}

	private static final class Entity {
		String table;
		Field id;
		String idColumn;
		boolean autoIncrement;
		final Map<String, Field> columns = new LinkedHashMap<String, Field>();
	}
}
