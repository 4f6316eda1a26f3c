/*
 * Serializable holder for one image: an int id, a title, an introduction text and an image path or
 * address, each set separately. The id can be set but has no getter, so it cannot be read back.
 */
package com.norsarel.models;

import java.io.Serializable;

/** 一张图片：路径/地址、标题和介绍 */
public class PictureInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String introduce;
	private String imagePath;

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIntroduce() {
		return introduce;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
}
