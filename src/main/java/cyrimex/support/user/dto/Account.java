/*
 * Holds a signed-in user's account, built from server JSON and Serializable so it can be passed or
 * stored as one object. toString leaves out passwd.
 */
package cyrimex.support.user.dto;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import cyrimex.util.Logger;

/**
 * 账号
 */
public class Account implements Serializable {
	private static final long serialVersionUID = 1L;
	public String sid;//会话（token登陆）
	public long id;//id（数据库）
	public String name;//昵称（显示）
	public String email;//邮箱（账号）
	public String passwd;//密码
	public String avatar;//头像
	public String avatarThumbnail;//头像缩略
	
	/**
	 * json 生成对象
	 */
	public static Account fromJSON(JSONObject json){
		// Created before parsing, so a JSONException returns the account with only the fields read
		// so far, never null; for example, a missing email leaves email and passwd null but keeps
		// id and name set.
		Account user = new Account();
		try{
			if(json.has("sid")){
				user.sid = json.getString("sid");
			}
			user.id = json.getLong("id");
			user.name = json.getString("name");
			user.email = json.getString("email");
			user.passwd = json.getString("passwd");
			if(json.has("avatar")){
				user.avatar = json.getString("avatar");
			}
			if(json.has("avatarThumbnail")){
				user.avatarThumbnail = json.getString("avatarThumbnail");
			}
		}catch(JSONException e){
			Logger.error(e.getMessage(), e);
		}
		return user;
	}
	
	@Override
	public String toString() {
		return "User [sid=" + sid + ", id=" + id + ", name=" + name
				+ ", email=" + email + ", avatar=" + avatar
				+ ", avatarThumbnail=" + avatarThumbnail + "]";
	}
}
