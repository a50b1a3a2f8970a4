// Stands in for the data model of the app's own backend, which cannot be had: the records the
// replacement server (BackendServer) holds in memory. Fields are public so tests can read them.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Model {

	public static class User {
		public int uid;
		public boolean guest;
		public String mobile;
		public String secret;
		/** device id (guest_token / app_token) of the last login */
		public String device;
		public String thirdType;
		public String thirdCode;
		public String nickname;
		public String sex = "";
		public String birthday = "";
		public String iconFid = "";
		public String clientToken = "";
		public String clientInfo = "";
		public String createtime;
	}

	public static class Token {
		public int uid;
		public String device;
		/** set when the same account logged in from another device: the token answers errcode 99 */
		public boolean superseded;
	}

	public static class Sms {
		public String mobile;
		public String code;
		public String from;
		public String device;
		public boolean used;
	}

	public static class Child {
		public String id;
		public String nickname;
		public String sex;
		public String birthday;
		public String iconFid = "";
		public String inviteCode;
		public boolean showcase;
		/** parent uid → relation (爸爸/妈妈), in the order they joined */
		public Map<Integer, String> parents = new LinkedHashMap<Integer, String>();
	}

	public static class ParentRequest {
		public int reqUid;
		public String childId;
		public String relation;
		public boolean done;
	}

	public static class FriendRequest {
		public int fromUid;
		public int toUid;
		/** pending, agreed or ignored */
		public String status = "pending";
	}

	public static class Message {
		public String id;
		public int toUid;
		public String type;
		public String uid;
		public String nickname;
		public String iconId;
		public String detail;
		public String targetId;
		public String isDeal = "0";
		public String createtime;
	}

	public static class ActivityType {
		public String id;
		public String name;
		public String position;
		/** "type" (typelist) or "condition" (conditionlist) */
		public String kind;
	}

	public static class Ticket {
		public String id;
		public String name;
		public int fee;
	}

	public static class Activity {
		public String id;
		public String title;
		public String typeId;
		/** ids of the conditions (低价优惠, 适合周末, …) that list this activity */
		public Set<String> conditions = new LinkedHashSet<String>();
		public String orgname;
		public String addr;
		public double lat;
		public double lng;
		public String date;
		public String enddate;
		public String dateDesc;
		public String timeDesc;
		public List<Ticket> tickets = new ArrayList<Ticket>();
	}

	public static class OrderTicket {
		public String ticketId;
		public String name;
		public int fee;
		public String code = "";
		public String isUse = "0";
	}

	public static class Order {
		public String orderNo;
		public int uid;
		public String activityId;
		public String buyerName;
		public String buyerPhone;
		public String payType;
		/** 未支付 until markPaid, then 已支付 */
		public String payState = "未支付";
		public int totalFee;
		public String createtime;
		public String payTime = "";
		/** one row per ticket unit */
		public List<OrderTicket> tickets = new ArrayList<OrderTicket>();
	}

	public static class Trade {
		public String outTradeNo;
		public String orderNo;
		public String payType;
	}

	public static class Grow {
		public String id;
		public String childId;
		public int uid;
		public String title;
		public String orgname;
		public String growtime;
		public String detail;
		public String activityId;
		public String typeId;
		public String enddate;
		public List<String> fids = new ArrayList<String>();
		public Set<Integer> likes = new LinkedHashSet<Integer>();
		public String createtime;
	}

	public static class Comment {
		public String id;
		public String growId;
		public int uid;
		public String detail;
		public String replyToId;
		public String createtime;
	}

	public static class Consult {
		public String id;
		public String activityId;
		public int uid;
		public String detail;
		public String fid;
		/** the consult replied to ("" for a new question) and the question it belongs to */
		public String replyToId;
		public String rootId;
		public String createtime;
	}

	public static class FileData {
		public String fid;
		public int owner;
		public byte[] bytes;
		public String contentType;
	}
}
