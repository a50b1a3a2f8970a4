/*
 * Callback that passes a result with its request code what; T is chosen separately for each call.
 */
package cn.com.alterex.funner.net;

public interface IRequest
{


	public <T> void onResponse(int what, T object);


}
