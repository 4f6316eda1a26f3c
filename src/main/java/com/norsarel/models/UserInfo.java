/*
 * Plain holder for a member's public profile: id, name, level, description, favourite area and
 * food names, two avatar addresses and a qq field, all Strings. userId, avatarlarge, avatarsamll
 * and qq can only be set; the other fields also have getters.
 */
package com.norsarel.models;

/** 会员公开资料（user_get.php） */
public class UserInfo {

	private String userId;
	private String userName;
	/**
	 * userlevel is text, so a level such as "3" is kept as a string and not range-checked.
	 */
	private String userlevel;
	private String descr;
	private String likeareaname;
	private String likefoodname;
	private String avatarlarge;
	private String avatarsamll;
	private String qq;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserlevel() {
		return userlevel;
	}

	public void setUserlevel(String userlevel) {
		this.userlevel = userlevel;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public String getLikeareaname() {
		return likeareaname;
	}

	public void setLikeareaname(String likeareaname) {
		this.likeareaname = likeareaname;
	}

	public String getLikefoodname() {
		return likefoodname;
	}

	public void setLikefoodname(String likefoodname) {
		this.likefoodname = likefoodname;
	}

	public void setAvatarlarge(String avatarlarge) {
		this.avatarlarge = avatarlarge;
	}

	public void setAvatarsamll(String avatarsamll) {
		this.avatarsamll = avatarsamll;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}
}
