/*
 * Sends one image to the server as a multipart/form-data POST and returns the trimmed response
 * body. The text fields for the chosen form go into an insertion-ordered map, so their parts are
 * written first and in a fixed order, followed by the file part. The steps must run in this order:
 * request properties are set before getOutputStream, and the body is fully written and closed
 * before getResponseCode is read. A non-200 status or any exception yields the failure code.
 */
package com.norsarel.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * multipart/form-data 上传一张图片,文件字段 "file"。
 * isAvatar 为 "true" 时是头像: id 为用户id,只发 userid;
 * 否则是点评图片: 发 commentid(id)、userid、name、introduce、imgtype(type)。
 * 返回响应体,失败为 "-8"。
 */
public class UploadUtil {

	private static final int TIMEOUT = 30 * 1000;

	public String uploadFile(String filePath, String id, String userid, String name, String introduce,
			String type, String url, String isAvatar) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// Only the exact string "true" selects the avatar form; null, "TRUE" or anything else
		// falls through to the comment form.
		if ("true".equals(isAvatar)) {
			params.put("userid", id);
		} else {
			params.put("commentid", id);
			params.put("userid", userid);
			params.put("name", name);
			params.put("introduce", introduce);
			params.put("imgtype", type);
		}
		// A random UUID is used as the boundary so it is unlikely to appear inside the file bytes
		// or field values; each part opens with "--" plus the boundary, and the body ends with
		// "--" plus the boundary plus "--".
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = null;
		try {
			File file = new File(filePath);
			conn = (HttpURLConnection) new URL(ServerAddress.route(url)).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			for (Map.Entry<String, String> e : params.entrySet()) {
				// Null values are skipped rather than sent as the text "null", so an avatar upload
				// with a null id sends no userid part at all.
				if (e.getValue() == null) {
					continue;
				}
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + e.getValue() + "\r\n")
						.getBytes("UTF-8"));
			}
			// The file part is always labelled image/jpeg, whatever the file really contains, and
			// file.getName() keeps only the last path segment.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			// A missing or unreadable file makes the FileInputStream constructor throw, and the
			// outer catch turns that into "-8".
			InputStream fin = new FileInputStream(file);
			byte[] buf = new byte[4096];
			int n;
			try {
				while ((n = fin.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				fin.close();
			}
			// The closing delimiter starts with CRLF because the raw file bytes are written
			// without a trailing line break.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.flush();
			out.close();
			// Any status other than 200, including other 2xx codes, counts as failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "-8";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			in.close();
			return new String(bos.toByteArray(), "UTF-8").trim();
		} catch (Exception e) {
			return "-8";
		} finally {
			// disconnect runs on every path, including the early returns.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
