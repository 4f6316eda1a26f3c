/*
 * Serializable bean for one contact or user entry: name, phone number, user id, avatar source,
 * check state, sort key, group, origin and display name. userlist fills only name, avatar, fuid
 * and phone number through setters; other fields stay null unless the eight-argument constructor
 * or their setters set them.
 */
package com.norsarel.util;

import java.io.Serializable;

/**
 * 手機聯絡人的資料結構
 */
public class PhoneData implements Serializable{
	private static final long serialVersionUID = 1L;
	private String name;
	private String isreg;
	private String phoneNumber;
	private String contactId;
	/**
	 * Boxed Boolean, so it is null until set and unboxing it before then throws
	 * NullPointerException.
	 */
	private Boolean checked;
	private String sort_key;
	private String groupName;
	private String from;
	private String fuid;
	private String imagesrc;
	private String fshowname;
	
	public PhoneData() {
		super();
	}

	/**
	 * Sets every field except contactId, groupName and fshowname, which stay null; phonenum goes
	 * to phoneNumber and checkedstatus to checked.
	 */
	public PhoneData(String name, Boolean checkedstatus, String sort_key,String from,String fuid,String phonenum,String isreg,String imagesrc) {
		super();
		this.name = name;
		this.isreg = isreg;
		this.phoneNumber = phonenum;
		this.fuid = fuid;
		this.checked = checkedstatus;
		this.sort_key = sort_key;
		this.from = from;
		this.imagesrc = imagesrc;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getIsReg() {
		return isreg;
	}
	
	public void setIsReg(String isreg) {
		this.isreg = isreg;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}
	
	public Boolean getChecked() {
		return checked;
	}

	/**
	 * This setter and SetSort_Key start with a capital letter, so callers must use that exact
	 * spelling.
	 */
	public void SetChecked(Boolean checkedstatus) {
		this.checked = checkedstatus;
	}


	public String getSort_Key() {
		return sort_key;
	}

	public void SetSort_Key(String sort_key) {
		this.sort_key = sort_key;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setFrom(String from){
		this.from = from;
	}
	public String getFrom(){
		return from;
	}
	public void setFshowname(String fshowname){
		this.fshowname = fshowname;
	}
	public String getFshowname(){
		return fshowname;
	}
	public void setFuid(String fuid){
		this.fuid = fuid;
	}
	public String getFuid(){
		return fuid;
	}
	public void setImagesrc(String src){
		this.imagesrc = src;
	}
	public String getImagesrc(){
		return imagesrc;
	}

}
