/*
 * Sends HTTP requests through a shared Volley queue, plus one xUtils multipart upload. Each
 * response body is parsed with Gson into the bean class the caller passes, and the bean goes to an
 * IRequest callback along with the caller's int flag, so one listener can tell replies apart. The
 * convenience overloads build a URL query or a JSON body and then delegate to the full GET or JSON
 * POST variant. Parse failures and transport errors are logged and reported to Bugly; when an
 * IRequest2 is supplied, it gets them through onError.
 */
package cn.com.alterex.funner.net;

import android.content.Intent;
import android.util.Log;

import cn.com.alterex.funner.models.BaseJB;
import cn.com.alterex.funner.util.CommonUtils;
import cn.com.alterex.funner.util.FunnerConstants;
import cn.com.alterex.funner.util.GsonUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class NetUtils {
    public static String TAG = "NetUtils";

    /**
     * Static and never assigned in this class, so it must be set before the first Volley-based
     * request, or queue.add throws NullPointerException; uploadFile does not use it.
     */
    public static RequestQueue queue;

    /**
     * Delegates with no IRequest2 and an empty-string obj, so callers of this overload learn of
     * failures only through the log and the Bugly report.
     */
    public static <T> void stringRequestGet(final int flag, final IRequest iRequest, String url, final Class<T> jBean) {
        stringRequestGet(flag, iRequest, null, url, jBean, "");
    }

    /**
     * Full GET variant: the parsed bean gets obj attached before the callback, and network errors
     * reach iRequest2 when it is non-null.
     */
    public static <T> void stringRequestGet(final int flag, final IRequest iRequest, final IRequest2 iRequest2, final String url, final Class<T> jBean, final Object obj) {
        Log.d(TAG, url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        // json2bean returns null on a parse failure, which takes the error branch
                        // below; iRequest2 is not told of that case here.
                        T tBean = GsonUtils.json2bean(response, jBean);
                        if (tBean == null) {
                            Log.e(TAG, "json解析错误");
                            CrashReport.postCatchedException(new Throwable("json解析错误!url:" + url + "   response:" + response.toString()));
                        } else {
                            ((BaseJB) tBean).obj = obj;
                            // With a null iRequest the parsed bean is simply dropped after
                            // logging.
                            if (iRequest == null) {
                                Log.e(TAG, "irequest is null");
                            } else iRequest.onResponse(flag, tBean);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "调用接口错误");
                CrashReport.postCatchedException(new Throwable("调用接口错误!url:" + url + "   error:" + error.toString()));
                if (iRequest2 != null)
                    iRequest2.onError(flag, error);
            }
        });
        // Lets Volley keep the response in its cache, keyed by URL, according to the response's
        // cache headers.
        stringRequest.setShouldCache(true);
        queue.add(stringRequest);
    }


    public static <T> void stringRequestGet(final int flag, final IRequest iRequest, String urlRequest, final Class<T> jBean, Map<String, String> params) {
        StringBuffer tempParams = new StringBuffer("");
        if (params != null && !params.isEmpty()) {
            try {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    tempParams.append('&').append(entry.getKey())
                            .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                // If encoding fails, the loop stops but the pairs already appended are still sent.
                e.printStackTrace();
            }
        }
        // Goes through the short GET overload, so there is no error callback and obj is "".
        stringRequestGet(flag, iRequest, urlRequest + tempParams, jBean);
    }


    /**
     * Form POST: unlike the GET and JSON paths, it sets no obj on the bean, makes no Bugly report,
     * and gives no error callback; failures are only logged.
     */
    public static <T> void stringRequestPost(final int flag, final IRequest iRequest, String url, final Class<T> jBean, final Map<String, String> map) {
        Log.d(TAG, url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        T tBean = GsonUtils.json2bean(response, jBean);
                        if (tBean == null) {
                            Log.e(TAG, "json解析错误");
                        } else {
                            if (iRequest == null) {
                                Log.e(TAG, "irequest is null");
                            } else iRequest.onResponse(flag, tBean);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "调用接口错误");
            }
        }) {
            // Volley form-encodes the map returned here as the request body.
            @Override
            public Map<String, String> getParams() {
                return map;
            }
        };
        stringRequest.setShouldCache(true);
        queue.add(stringRequest);
    }

    public static <T> void jsonObjectRequestPost(final int flag, final IRequest iRequest, String url, final Class<T> jBean, String json) {
        jsonObjectRequestPost(flag, iRequest, null, url, jBean, json, "");
    }

    /**
     * Full JSON POST: a parse failure reaches iRequest2 as a VolleyError, and so does a transport
     * error. A bean with errcode 99 is broadcast instead of being delivered.
     */
    public static <T> void jsonObjectRequestPost(final int flag, final IRequest iRequest, final IRequest2 iRequest2, final String url, final Class<T> jBean, String json, final Object obj) {
        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, url, json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Volley has already parsed the body into a JSONObject; it is serialized
                        // back to text so Gson can map it onto jBean.
                        T tBean = GsonUtils.json2bean(response.toString(), jBean);
                        if (tBean == null) {
                            Log.e(TAG, "json解析错误");
                            Log.e(TAG, response.toString());
                            CrashReport.postCatchedException(new Throwable("json解析错误!url:" + url + "   response:" + response.toString()));
                            if (iRequest2 != null)
                                iRequest2.onError(flag, new VolleyError("服务器错误"));
                        } else {
                            ((BaseJB) tBean).obj = obj;
                            // errcode 99 sends the MULTIUSER_LOGINED broadcast carrying errmsg
                            // through NetURL.mcontext, which must be set, and iRequest is not
                            // called for that response.
                            if (((BaseJB) tBean).errcode == 99) {
                                Intent mIntent = new Intent(FunnerConstants.APPBROADCAST.MULTIUSER_LOGINED);
                                mIntent.putExtra("errormsg", ((BaseJB) tBean).errmsg);
                                NetURL.mcontext.sendBroadcast(mIntent);
                            } else if (iRequest != null)
                                iRequest.onResponse(flag, tBean);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "调用接口错误");
                Log.e(TAG, error.toString());
                CrashReport.postCatchedException(new Throwable("调用接口错误!url:" + url + "   error:" + error.toString()));
                if (iRequest2 != null)
                    iRequest2.onError(flag, error);
            }
        });
        jsonRequest.setShouldCache(true);
        queue.add(jsonRequest);
    }

    /**
     * Writes app_token into the caller's map, so the map must be non-null and mutable and is
     * changed for the caller. Then sends it through the overload without IRequest2 or obj.
     */
    public static <T> void jsonObjectRequestPost(final int flag, final IRequest iRequest, String url, final Class<T> jBean, Map<String, Object> params) {
        String app_token = CommonUtils.getUUID(NetURL.mcontext);
        params.put("app_token", app_token);

        String json = GsonUtils.bean2json(params);
        jsonObjectRequestPost(flag, iRequest, url, jBean, json);
    }

    /**
     * Unlike the overload above, this one adds no app_token; it passes obj through to the bean.
     */
    public static <T> void jsonObjectRequestPost(final int flag, final IRequest iRequest, String url, final Class<T> jBean, Map<String, Object> params, Object obj) {
        final String json = GsonUtils.bean2json(params);
        jsonObjectRequestPost(flag, iRequest, null, url, jBean, json, obj);
    }


    /**
     * Multipart POST of the local file at fileUrl under the field "uploadfile". It does not use
     * the Volley queue or its cache. Both iRequest and iRequest2 are called without null checks,
     * so callers must pass both.
     */
    public static <T> void uploadFile(final int flag, final IRequest iRequest, final IRequest2 iRequest2, final String url, final Class<T> jBean, String fileUrl) {
        Log.d(TAG, url);
        RequestParams params = new RequestParams();
        params.addBodyParameter("uploadfile", new File(fileUrl));

        // The constructor argument is a timeout in milliseconds: 30 * 1000 = 30000, i.e. 30
        // seconds.
        HttpUtils httpUtils = new HttpUtils(30 * 1000);
        httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

            // Start and progress hooks are left empty, so callers get no upload progress.
            @Override
            public void onStart() {

            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.d(TAG, "上传完毕" + responseInfo.result);
                // The bean is neither cast to BaseJB nor given an obj here, so jBean need not
                // extend BaseJB on this path.
                T tBean = GsonUtils.json2bean(responseInfo.result, jBean);
                if (tBean == null) {
                    Log.e(TAG, "json解析错误");
                    CrashReport.postCatchedException(new Throwable(responseInfo.result));
                    iRequest2.onError(flag, new VolleyError("json解析错误"));
                } else {
                    iRequest.onResponse(flag, tBean);
                }

            }

            @Override
            public void onFailure(HttpException error, String msg) {
                Log.e(TAG, "上传失败" + msg);
                Log.e(TAG, "上传失败" + error.getMessage());
                CrashReport.postCatchedException(new Throwable(error.getMessage()));
                // The xUtils failure is wrapped as a VolleyError, so the same IRequest2 handler
                // serves both HTTP stacks.
                iRequest2.onError(flag, new VolleyError(error.getMessage()));
            }
        });
    }
}
