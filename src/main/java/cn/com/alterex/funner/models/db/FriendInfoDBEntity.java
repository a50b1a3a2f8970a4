package cn.com.alterex.funner.models.db;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * A friend cached locally (AddFriendActivity tells friends from strangers by it); keyed by uid.
 */
@Table(name = "friend_info")
public class FriendInfoDBEntity {
	/**
	 * uid is the key, so there is one row per friend.
	 */
	@Id
	@Column(column = "uid")
	public String uid;
	@Column(column = "nickname")
	public String nickname;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
}
