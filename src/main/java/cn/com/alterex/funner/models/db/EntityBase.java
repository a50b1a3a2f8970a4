package cn.com.alterex.funner.models.db;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;

/**
 * Base of entities without a key of their own (ActivityTypeEntity): an integer key the database assigns
 * on save.
 */
public abstract class EntityBase {
	/**
	 * An int key left unset lets the database assign it on save.
	 */
	@Id
	@Column(column = "id")
	public int id;
}
