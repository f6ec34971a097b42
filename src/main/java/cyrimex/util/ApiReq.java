/*
 * Builds a signed API request from key/value pairs added with addData and sends it through
 * HttpUtil.request. doGet also puts the pairs in the query string; doPost sends only the body.
 * Both send the JSON produced by toString, which holds caller, sign and data. sign hashes caller,
 * the sorted keys with their values, and secret, so the query string and the body carry the same
 * signature.
 */
package cyrimex.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiReq {
	private String secret = "YOUR_API_SECRET";//api校验密钥.
	private String caller = "cyrimex";//调用方标识.
	/**
	 * Created by the first addData call with capacity 5, so it stays null while no pair has been
	 * added; a repeated key overwrites its value.
	 */
	private Map<String,Object> data = null;
	
	
	
	public void addData(String key, Object val){
		if(data == null){
			data = new HashMap<String,Object>(5);
		}
		data.put(key, val);
	}
	public Status doGet(String url) throws Exception{
		 // A URL that already has a query gets the parameters after "&"; otherwise "?" starts the
		 // query.
		 if(url.contains("?")){
			 url = url.concat("&").concat(toQueryString());
		 }else{
			 url = url.concat("?").concat(toQueryString());
		 }
		 // GET still sends the JSON body, encoded with the platform default charset by getBytes().
		 return HttpUtil.request(url, "GET", toString().getBytes(), null);
	}
	public Status doPost(String url) throws Exception{
		 return HttpUtil.request(url, "POST", toString().getBytes(), null);
	}
	private  String toQueryString() throws UnsupportedEncodingException {
        if (data == null || data.isEmpty()) {
        	// With no parameters the query carries an empty sign and only the caller.
        	return "sign=&caller="+caller;
        }
        JSONObject params = new JSONObject(data);
        String sign = sign(params);
        StringBuilder sb = new StringBuilder();
        Set<String> keys = data.keySet();
		// Values are URL encoded; order follows the HashMap, which differs from the sorted order
		// used for signing.
		for (String key : keys) {
			sb.append(key).append("=").append(URLEncoder.encode(String.valueOf(data.get(key)), "UTF-8")).append("&");
		}
		sb.append("sign=").append(sign).append("&caller=").append(caller);
		return sb.toString();
	}
	/**
	 * With no data, sign stays empty and "data" holds the string "{}" rather than a nested JSON
	 * object.
	 */
	public String toString(){
		String sign = "";
		JSONObject params = null;
		if(data != null){
			params = new JSONObject(data);
			sign = sign(params);
		}
        JSONObject req = new JSONObject();
		try {
			req.accumulate("caller", caller);
			req.accumulate("sign", sign);
			if(params != null){
				req.accumulate("data", params);
			}else{
				req.accumulate("data", "{}");
			}
		} catch (JSONException e) {
			Logger.error(e.getMessage(),e);
		}
		return req.toString();
	}
	/**
	 * Example: data {b=2, a=1} hashes "cyrimex" + "a1" + "b2" + secret, so the key order of the
	 * map does not change the result.
	 */
	private String sign(JSONObject params) {
		String[] keyArray = new String[params.length()];
		Iterator<String> iter = params.keys();
		for(int index = 0;iter.hasNext();){
			keyArray[index++] = iter.next();
		}
		Arrays.sort(keyArray);
		StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(caller);
		Object value = null;
		try {
			for (String key : keyArray) {
			    value = params.get(key);
			    stringBuilder.append(key).append(value.toString());
			}
		} catch (JSONException e) {
			Logger.error(e.getMessage(),e);
		}
	    stringBuilder.append(secret);
		// SHA-1 digest, hex encoded and uppercased, giving 40 characters.
		return new String(Hex.encodeHex(DigestUtils.sha(stringBuilder.toString()))).toUpperCase();
	}
	
}
