/*
 * Base for every JB response, holding the error code and message; errcode starts at -100 unless
 * the constructor or a later assignment sets it.
 */
package cn.com.alterex.funner.models;

public class BaseJB {
    public int errcode = -100;
    public String errmsg;
    public Object obj;
    public String id;
    public String fid;

    public BaseJB(int errcode, String errmsg) {
        this.errmsg = errmsg;
        this.errcode = errcode;
    }

    public BaseJB() {
    }

}
