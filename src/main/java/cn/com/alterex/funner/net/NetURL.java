/*
 * Builds the request URLs for the app's server API as plain strings, with each static method
 * appending a path and query parameters to a shared base address. Most builders first make sure
 * the shared access token is loaded, reading it from stored preferences through the static context
 * while the cached copy is empty, and get the base through getNewBase, which can also fall back to
 * preferences. Because the token, base and context are static fields, a value set once, for
 * example by setNewBase or by assigning token, is seen by every later call. Arguments are
 * concatenated exactly as given, and encode is a separate helper for values that need URL
 * escaping.
 */
package cn.com.alterex.funner.net;

import android.content.Context;

import cn.com.alterex.funner.util.CheckUtil;
import cn.com.alterex.funner.util.SPConstants;
import cn.com.alterex.funner.util.SPUtil;

import java.net.URLEncoder;


public class NetURL {
    /**
     * Server root that every builder prefixes. It has no trailing slash, so each path below starts
     * with one. setNewBase replaces it, and getNewBase refills it from preferences when it is
     * empty.
     */
    private static String base = "http://api.funapp.example/testfunner";

    /**
     * Context handed to every SPUtil read and write in this class. It has to be assigned before
     * any call that may touch preferences: a builder that reloads an empty token, userInfo or
     * share with an empty uid, getNewBase while base is empty, or setNewBase.
     */
    public static Context mcontext = null;

    public static String base_backup = "http://203.0.113.10/testfunner";
    public static String coordtype = "bd";
    /**
     * Cached access token shared by all builders. It starts null. The builders that check it
     * reload it from the SP_ACCESSTOKEN preference only while it is empty, so once it is non-empty
     * it is reused until something assigns the field again.
     */
    public static String token;

    /**
     * Preference key that the lazy token reload in the builders reads.
     */
    public static String SP_ACCESSTOKEN = "sp_accesstoken";
    public static String USER = "user";
    public static String INFO = "info";
    public static String TEXT = "text";


    /**
     * Updates the in-memory field first, so builders called afterwards use the new root at once,
     * then persists it under SPConstants.APPBASEURL through mcontext.
     */
    public static void setNewBase(String newbase) {
        base = newbase;
        SPUtil.saveString(mcontext, SPConstants.APPBASEURL, newbase);
    }

    // Falls back to the stored "api" preference when no base URL is set
    public static String getNewBase() {
        // The preference read happens only while base is empty, so once the fallback fills it,
        // later calls return the field directly.
        if (CheckUtil.isEmpty(base)) {
            base = SPUtil.getString(mcontext, "api", "http://api.funapp.example/zj");
        }
        return base;
    }


    /**
     * Public int constants laid out in numeric bands whose names line up with the builders below,
     * for example CHILDQUERY 10100 through CHILDINVITECODE 10106 next to the child builders and
     * GROWLIST 10250 through UPDATEGROW 10256 next to the grow builders.
     */
    public static final int TESTDOMAIN = 0;

    public static final int APPCONFIG = 10013;
    public static final int REGISTER = 10000;
    public static final int SENDCODE = 10001;
    public static final int VERIFYCODE = 10002;
    public static final int LOGIN = 10003;
    public static final int MODIFYPWD = 10004;
    public static final int USERUPDATEINFO = 10005;
    public static final int USERINFO = 10006;
    public static final int USERQUERY = 10008;
    public static final int MINEINFO = 10009;
    public static final int FRIENDLIST = 10010;
    public static final int SETTING = 10011;
    public static final int GUESTLOGIN = 10012;

    public static final int SEARCHFRIEND = 10014;
    public static final int WECHATLOGIN = 10015;
    public static final int WECHATUSER = 10016;


    public static final int LOGINOUT = 10018;
    public static final int FRIENDREQ = 10017;
    public static final int FRIENDAGREE = 10018;
    public static final int FRIENDDELETE = 10019;
    public static final int PARENTAGREE = 10020;
    public static final int THRIDLOGIN = 100031;

    public static final int REQFRIENDLIST = 100101;
    public static final int REQFRIENDIGNORE = 100102;
    public static final int CHILDQUERY = 10100;
    public static final int CHILDDETAIL = 10101;
    public static final int CHILDUPDATE = 10102;
    public static final int CHILDADD = 10103;
    public static final int CHILDDEL = 10104;
    public static final int CHILDREQPARENT = 10105;
    public static final int CHILDINVITECODE = 10106;

    public static final int CHILDQUERYONLY = 101001;

    public static final int ACTIVITYTYPE = 10200;
    public static final int ACTIVITYFAVORITE = 10201;
    public static final int FAVORITELIST = 10202;
    public static final int ADDCONSULT = 10203;
    public static final int GETCONSULTLIST = 10204;
    public static final int ORDERDETAILBOOK = 10205;
    public static final int ADDORDER = 10206;
    public static final int ORDERDETAIL = 10207;
    public static final int ACTIVITYURLQUERY = 10207;
    public static final int FAVORITE = 107011;

    public static final int GROWLIST = 10250;

    public static final int ADDGROW = 10251;

    public static final int GROWCOMMENT = 10252;

    public static final int ADDCOMMENT = 10253;

    public static final int GROWDETAIL = 10254;
    public static final int DELGROW = 10255;
    public static final int UPDATEGROW = 10256;

    public static final int MESSAGELIST = 10500;

    public static final int SHARE = 10701;
    public static final int SHAREWECHAT = 1070101;
    public static final int SHAREMESSAGE = 1070102;
    public static final int SHARE2FRIEND = 1070103;

    public static final int APPREPORT = 10702;
    public static final int APPSUGGESTION = 10703;

    public static final int UPLOADICON = 10301;
    public static final int ICON = 10302;
    public static final int FILEGET = 10303;
    public static final int FILEUPLOAD = 10304;

    /**
     * Constant strings. When one of them is passed as a type argument to a builder, it goes into
     * the URL unchanged.
     */
    public static final String ICONTYPE_USER = "user";
    public static final String ICONTYPE_USER_BIG = "user_big";
    public static final String ICONTYPE_CHILD = "child";
    public static final String ICONTYPE_CHILD_BIG = "child_big";
    public static final String ICONTYPE_SHOP = "shop";
    public static final String ICONTYPE_SHOP_BIG = "shop_big";
    public static final String ICONTYPE_GROUP = "group";

    public static final String FILETYPE_ORI = "ori";
    public static final String FILETYPE_BIG = "big";
    public static final String FILETYPE_THUMB = "thumb";

    public static final int PAY_ALIPAY = 10801;
    public static final int PAY_WECHAT = 10802;
    public static final int PAY_INFO = 10888;

    /**
     * Returns a fixed address that depends neither on base nor on setNewBase.
     */
    public static String testDomain() {
        return "http://api.funapp.example/funner/";
    }
    /**
     * Reads base directly rather than through getNewBase, and adds no token parameter at all.
     */
    public static String appconfigWithoutToken() {
        return base + "/app/config";
    }

    public static String appconfig() {
        // Lazy reload used throughout the class. The default passed to SPUtil is the current
        // token, so when nothing is stored the field keeps its empty value and the URL carries it
        // as is.
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return base + "/app/config?access_token=" + token;
    }

    /**
     * No reload happens here, so the token field is appended as it stands. If it is still null,
     * Java string concatenation writes the text null into the query. mobile and secret go in
     * unencoded, so run them through encode first if they can hold characters such as & or spaces.
     */
    public static String register(String mobile, String secret) {
        return base + "/user/register?access_token=" + token + "&mobile=" + mobile + "&secret=" + secret;
    }

    /**
     * Sends no access token, only the mobile number, the from value and a guest token, all
     * appended as given.
     */
    public static String sendcode(String mobile, String from, String guest_token) {
        return base + "/user/sendcode?mobile=" + mobile + "&from=" + from + "&guest_token=" + guest_token;
    }

    /**
     * Like sendcode, this carries no token, only the mobile number and the code.
     */
    public static String verifycode(String mobile, String code) {
        return base + "/user/verifycode?mobile=" + mobile + "&code=" + code;
    }

    public static String login(String mobile, String secret) {
        return base + "/user/login?mobile=" + mobile + "&secret=" + secret;
    }

    /**
     * Same login path as login, but with the is_third=1 flag and only the guest token as identity.
     */
    public static String thirdLogin(String guest_token) {
        return base + "/user/login?is_third=1&guest_token=" + guest_token;
    }

    /**
     * Same login path again, carrying only the guest token and no is_third flag.
     */
    public static String guestLogin(String guestToken) {
        return base + "/user/login?guest_token=" + guestToken;
    }

    /**
     * Appends the current token without the lazy reload.
     */
    public static String userLogout() {
        return base + "/user/logout?access_token=" + token;
    }

    /**
     * Uses getNewBase, unlike the login builders above that read base directly, so an emptied base
     * is refilled from preferences before the path is added.
     */
    public static String modifypwd(String secret) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/user/modifypwd?access_token=" + token + "&secret=" + secret;
    }

    public static String userUpdateinfo() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/user/updateinfo?access_token=" + token;
    }


    public static String userInfo(String uid) {

        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        // An empty uid is replaced by the stored uid preference, or by 0 when none is stored. So
        // userInfo(null) with nothing saved ends in uid=0.
        if (CheckUtil.isEmpty(uid)) {
            uid = SPUtil.getString(mcontext, "uid", "0");
        }

        return getNewBase() + "/user/info?access_token=" + token + "&uid=" + uid;
    }

    public static String userQuery() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/user/query?access_token=" + token;
    }

    public static String mineInfo() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        // The URL ends with an empty phone_type parameter, so text appended directly to the
        // returned string becomes that parameter's value.
        return getNewBase() + "/app/myset?access_token=" + token + "&phone_type=";
    }


    public static String friendList(String orderby) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        // orderby is appended raw and becomes the whole value of that parameter.
        return getNewBase() + "/user/friendlist?access_token=" + token + "&orderby=" + orderby;
    }

    public static String reqfriendList() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/user/reqingfriendlist?access_token=" + token;
    }

    public static String reqfriendIgnore(String friendid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        // The friendid argument is sent under the friend_uid parameter name.
        return getNewBase() + "/user/ignorefriendreq?access_token=" + token + "&friend_uid=" + friendid;
    }

    public static String setting() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/app/sysset?access_token=" + token;
    }

    public static String searchFriend(String cursor) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/user/searchuser?access_token=" + token + "&cursor=" + cursor;
    }

    public static String friendReq(String uid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        // Sends the uid given by the caller. Unlike userInfo, an empty uid is not replaced from
        // preferences here.
        return getNewBase() + "/user/reqfriend?access_token=" + token + "&uid=" + uid;
    }

    public static String friendAgree(String uid, String messageid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/user/agreefriend?access_token=" + token + "&uid=" + uid + "&message_id=" + messageid;
    }

    public static String friendDelete(String uid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/user/delfriend?access_token=" + token + "&uid=" + uid;
    }

    public static String agreeParent(String uid, String childid, String messageid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        // uid is sent as req_uid, together with the child id and the message id, in that order.
        return getNewBase() + "/user/agreebecomeparent?access_token=" + token + "&req_uid=" + uid + "&child_id=" + childid+ "&message_id=" + messageid;
    }

    public static String childQuery() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/user/childlist?access_token=" + token;
    }

    public static String childDetail(String childId) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/user/childdetail?access_token=" + token + "&child_id=" + childId;
    }

    public static String childUpdate(String childId) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/user/updatechild?access_token=" + token + "&child_id=" + childId;
    }

    public static String childAdd() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/user/addchild?access_token=" + token;
    }

    public static String childDel(String childId) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/user/delchild?access_token=" + token + "&child_id=" + childId;
    }

    public static String childReqParent() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/user/reqbecomeparent?access_token=" + token;
    }

    public static String childInviteCode(String code) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        // The code is appended as given. Encode it first if it may contain reserved characters.
        return getNewBase() + "/user/becomeparentbycode?access_token=" + token + "&code=" + code;
    }


    public static String activityType() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/activity/type?access_token=" + token;
    }

    public static String activityFavorite(String activity_id) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        // Prefixes base itself instead of calling getNewBase, so an empty base is not refilled
        // from preferences in this builder.
        return base + "/activity/collect?access_token=" + token + "&activity_id=" + activity_id;
    }

    public static String favoriteList() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/activity/collectlist?access_token=" + token;
    }

    public static String addConsult() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/activity/consult?access_token=" + token;
    }

    public static String getConsultList(String activityId, String rootId) {
        // From here through updateGrow there is no lazy reload. These builders append token as it
        // currently stands, which relies on an earlier call having loaded or assigned it. rootId
        // is sent under the consult_id name.
        return getNewBase() + "/activity/consultlist?access_token=" + token + "&activity_id=" + activityId
                + "&consult_id=" + rootId;
    }

    public static String orderDetailBook(String activityId, String orderno, String lat, String lng) {
        // lat and lng are string arguments appended verbatim, so their number formatting is
        // whatever the caller produced.
        return getNewBase() + "/activity/detailfororderbook?access_token=" + token + "&activity_id=" + activityId
                + "&order_no=" + orderno + "&lat=" + lat + "&lng=" + lng;
    }

    public static String orderDetail(String orderno) {
        // Only the order number identifies the order here, with no activity id or coordinates as
        // in orderDetailBook.
        return getNewBase() + "/activity/detailfororder?access_token=" + token
                + "&order_no="+ orderno;
    }


    public static String addOrder() {
        // Path only plus the token. Any order fields have to come from the caller outside this
        // URL.
        return getNewBase() + "/activity/addorder?access_token=" + token;
    }

    public static String queryActivityUrl(String activity_id) {
        return getNewBase() + "/activity/queryurlbyid?access_token=" + token + "&activity_id=" + activity_id;
    }

    public static String growActivitList() {
        return getNewBase() + "/activity/listforgrow?access_token=" + token;
    }


    public static String addGrow(String childid) {
        // childid is appended as given and goes under the child_id parameter name.
        return getNewBase() + "/grow/add?access_token=" + token + "&child_id=" + childid;
    }

    public static String growComment(String growid) {
        return getNewBase() + "/grow/commentlist?access_token=" + token + "&grow_id=" + growid;
    }

    public static String addComment() {
        return getNewBase() + "/grow/comment?access_token=" + token;
    }

    public static String growDetail(String growid) {
        return getNewBase() + "/grow/detail?access_token=" + token + "&grow_id=" + growid;
    }

    public static String delGrow(String growid) {
        return getNewBase() + "/grow/delgrow?access_token=" + token + "&grow_id=" + growid;
    }

    public static String updateGrow(String growid, String child_id) {
        // Carries both the grow id and the child id, so a caller can send a child id alongside the
        // grow entry being updated.
        return getNewBase() + "/grow/update?access_token=" + token + "&grow_id=" + growid + "&child_id=" + child_id;
    }

    public static String messageList() {
        // The lazy reload comes back from this builder onward, so these URLs pick up a stored
        // token even if none was loaded yet.
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/message/messagelist?access_token=" + token;
    }






    public static String uploadicon(String type, String id) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        // type and id are appended raw. Compare iconbyfid, which names the same argument fid.
        return getNewBase() + "/file/uploadicon?access_token=" + token + "&type=" + type + "&id=" + id;
    }

    public static String uploadiconforfid(String type, String id) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        // Same query shape as uploadicon, differing only in the path.
        return getNewBase() + "/file/uploadiconforfid?access_token=" + token + "&type=" + type + "&id=" + id;
    }

    public static String icon(String type, String id) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/file/icon?access_token=" + token + "&type=" + type + "&id=" + id;
    }

    public static String iconbyfid(String type, String id) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        // The id argument is sent under the fid parameter name, whereas icon sends it as id.
        return getNewBase() + "/file/iconbyfid?access_token=" + token + "&type=" + type + "&fid=" + id;
    }

    public static String fileGet(String fid, String type) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        // The argument order is fid then type, the reverse of the icon builders, which take type
        // then id.
        return getNewBase() + "/file/get?access_token=" + token + "&fid=" + fid + "&type=" + type;
    }

    public static String fileUpload(String order) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        // The order argument is appended as given.
        return getNewBase() + "/file/upload?access_token=" + token + "&order=" + order;
    }



    public static String share(String from, String to, String type, String id, String uid, String gid) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        // Same uid fallback as userInfo: an empty uid becomes the stored uid or 0. So
        // share("a","b","c","d",null,"e") with nothing saved ends in uid=0&gid=e. gid is never
        // filled in and is appended even when null.
        if (CheckUtil.isEmpty(uid)) {
            uid = SPUtil.getString(mcontext, "uid", "0");
        }
        return getNewBase() + "/share?access_token=" + token + "&from=" + from + "&to=" + to + "&type=" + type + "&id=" + id + "&uid=" + uid + "&gid=" + gid;
    }

    public static String addFavorite(String type, String id) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        // type and id go in unchanged, so the caller picks both values.
        return getNewBase() + "/follow/addfavorite?access_token=" + token + "&type=" + type + "&id=" + id;
    }

    public static String sharePost() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        // Returns the bare share path with just the token. share builds the same path with all of
        // its fields in the query instead.
        return getNewBase() + "/share?access_token=" + token;
    }

    public static String share2friend() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        // Token only. The recipients are not part of this URL.
        return getNewBase() + "/share/tofriend?access_token=" + token;
    }

    public static String appReport() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        // Token only, like appSuggestion below, which points at the feedback path.
        return getNewBase() + "/app/report?access_token=" + token;
    }

    public static String appSuggestion() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        return getNewBase() + "/user/feedback?access_token=" + token;
    }

    public static String aliPay() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        // Token only. The trade details are not part of the query.
        return getNewBase() + "/pay/alipay_gen_trade?access_token=" + token;
    }

    public static String wechatPay() {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        // Same shape as aliPay with a different path.
        return getNewBase() + "/pay/wxpay_gen_trade?access_token=" + token;
    }

    public static String payInfo(String out_trade_no) {
        if (CheckUtil.isEmpty(token)) {
            token = SPUtil.getString(mcontext, SP_ACCESSTOKEN, token);
        }
        // Here out_trade_no comes before access_token in the query, the reverse of the other
        // builders, and it is appended unencoded.
        return getNewBase() + "/pay/tradeinfo?out_trade_no=" + out_trade_no + "&access_token=" + token;
    }


    /**
     * Percent-encodes a value for use inside a query string. Spaces become + and reserved
     * characters are escaped, so "a b&c" comes back as "a+b%26c". Callers have to apply it
     * themselves before passing values to the builders, since the builders never call it.
     */
    public static String encode(String value) {
        if (value != null) {
            try {
                return URLEncoder.encode(value, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached for null input, which is returned as null, or after a caught exception, which
        // returns the input unchanged.
        return value;
    }

}
