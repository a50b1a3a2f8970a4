/*
 * Login response that adds a token, a uid held as an int, the active child id and further strings.
 */
package cn.com.alterex.funner.models;

public class LoginJB extends BaseJB {
    
    /**
     * 儿童ID
     */
    public String active_child_id; 
    public String access_token;   
    public String is_new;  
    public int uid;
    public String api;
}
