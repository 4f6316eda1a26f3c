/*
 * AsyncTask that sends one HTTP request with form parameters and hands the body to a callback on
 * the main thread. The constructor routes the URL through ServerAddress.route and stores
 * parameters, method and callback. execute runs doInBackground, which picks doPost or doGet by the
 * method string; onPostExecute then calls requestFail on a null result and requestSuccess
 * otherwise. Null comes from a non-200 status, an I/O or protocol error, or an unknown method,
 * while a RuntimeException yields "-8", which reaches requestSuccess.
 */
package com.norsarel.util;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpRequestUtil extends AsyncTask<String, String, String> {

	public static final String POST = "POST";
	public static final String GET = "GET";

	private String url;
	private Map<String, String> param;
	private String requestType;
	/**
	 * Seconds; multiplied by 1000 for both connect and socket timeouts, 30 unless the second
	 * constructor sets it.
	 */
	private int timeout = 30;

	private HttpRequestInterface hri;

	// 接口
	public static interface HttpRequestInterface {
		/**
		 * Receives the response body, or "-8" after a runtime error.
		 */
		public void requestSuccess(String requestResult);

		/**
		 * Called when the background step produced null.
		 */
		public void requestFail();

	}

	/**
	 * 默认时间
	 */

	public HttpRequestUtil(String url, Map<String, String> param,
			String requestType, HttpRequestInterface hri) {
		this.url = ServerAddress.route(url);
		this.param = param;
		this.hri = hri;
		this.requestType = requestType;
	}

	/**
	 * 网络请求超时时间
	 */
	public HttpRequestUtil(String url, Map<String, String> param, int timeout,
			String requestType, HttpRequestInterface hri) {
		this.url = ServerAddress.route(url);
		this.param = param;
		this.hri = hri;
		this.requestType = requestType;
		this.timeout = timeout;
	}

	// 开启线程
	@Override
	protected String doInBackground(String... arg0) {
		String resultString = null;
		// Matched by equals against POST and GET; any other string leaves the result null, so the
		// callback gets requestFail.
		if (POST.equals(requestType)) {
			resultString = doPost();
		} else if (GET.equals(requestType)) {
			resultString = doGet();
		}
		return resultString;
	}

	// 执行Get请求
	private String doGet() {
		String returnString = null;
		// 1.拼凑url
		String tempParams = "";
		if (param != null) {
			Iterator<Map.Entry<String, String>> ite = param.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry<String, String> entry = ite.next();
				String key = entry.getKey();
				String value = entry.getValue();
				// Each pair is URI-encoded and followed by "&", so {k="a b"} gives "k=a%20b&";
				// this is appended to url as is, so url needs its own "?" for a query to form.
				tempParams += Uri.encode(key) + "=" + Uri.encode(value) + "&";
			}
		}
		// 创建HttpGet连接对象
		HttpGet httpRequest = new HttpGet(url + tempParams);
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
					timeout * 1000);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					timeout * 1000);
			// 取得HttpResponse
			HttpResponse httpResponse = client.execute(httpRequest);
			// Only status 200 yields a body; any other status leaves null.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出回应字符串
				returnString = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (ClientProtocolException e) {
			Log.e("HttpRequestUtil_error", e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("HttpRequestUtil_error", e.toString());
			e.printStackTrace();
		} catch (RuntimeException e) {
			Log.e("HttpRequestUtil_error", e.toString());
			e.printStackTrace();
			returnString = "-8";
		} finally {
			// Runs on every path, releasing this request's client, which is built anew each time.
			client.getConnectionManager().shutdown();
		}
		return returnString;
	}

	// 执行Post请求
	private String doPost() {
		String returnString = null;
		// 1.创建链接
		DefaultHttpClient client = new DefaultHttpClient();
		
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				timeout * 1000);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				timeout * 1000);
		HttpPost httpPost = new HttpPost(url);
		// 2.装配参数
		List<NameValuePair> p_param = new ArrayList<NameValuePair>();
		if (param != null) {
			Set<String> keys = param.keySet();
			Iterator<String> i = keys.iterator();
			while (i.hasNext()) {
				String key = i.next();
				p_param.add(new BasicNameValuePair(key, param.get(key)));
			}
		}

		try {
			// 添加请求参数到请求对象
			UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(p_param,
					HTTP.UTF_8);
			// Parameters go as a UTF-8 form-encoded body.
			httpPost.setEntity(p_entity);
			HttpResponse response = client.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				returnString = EntityUtils.toString(response.getEntity());

			}
		} catch (IllegalStateException e) {
			// IllegalStateException is a RuntimeException but is caught first, so it leaves null
			// rather than "-8".
			Log.e("HttpRequestUtil_error", e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("HttpRequestUtil_error", e.toString());
			e.printStackTrace();
		} catch (RuntimeException e) {
			Log.e("HttpRequestUtil_error", e.toString());
			e.printStackTrace();
			returnString = "-8";
		} finally {
			client.getConnectionManager().shutdown();
		}
		return returnString;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result == null) {
			// 请求数据失败
			hri.requestFail();
		} else {
			System.out.println(result);
			// 请求数据成功
			hri.requestSuccess(result);
		}
	}

}
