/*
 * One photo in an album: its file path, fixed at construction, and a selected flag that starts
 * false and changes only through setSelect.
 */
package com.norsarel.models;

import java.io.Serializable;

/** 相册中的一张照片 */
public class PhotoItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String photoPath;
	private boolean select;

	public PhotoItem(String photoPath) {
		this.photoPath = photoPath;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
