package cn.com.alterex.funner.net;

import com.android.volley.VolleyError;

/**
 * Error callback for Volley requests, matched to the request by what.
 */
public interface IRequest2
{

	/**
	 * 错误
	 * @param what
	 * @param volleyError
	 */
	public void onError(int what, VolleyError volleyError);

}
