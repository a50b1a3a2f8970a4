// Stand-in for the Getui push SDK PushConsts: the keys and commands of the push service's broadcasts.
package com.igexin.sdk;

public class PushConsts {
	public static final String CMD_ACTION = "action";
	public static final int GET_MSG_DATA = 10001;
	public static final int GET_CLIENTID = 10002;
}
