/*
 * Named phone album that owns a mutable list of PhotoItem entries; it is Serializable together
 * with those entries.
 */
package com.norsarel.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** 手机相册：相册名和其中的照片 */
public class PhotoAibum implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * Starts empty and is never null; getBitList returns this same list, so callers add photos to
	 * it directly.
	 */
	private List<PhotoItem> bitList = new ArrayList<PhotoItem>();

	public PhotoAibum(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<PhotoItem> getBitList() {
		return bitList;
	}
}
