/*
 * Plain holder of public references to the widgets of one list row, with no behaviour of its own.
 */
package com.norsarel.util;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public final class ViewHolder {
	public TextView sort_key;
    public TextView name;
    public TextView phoneNumber;
    public ImageView image_uploadfail;
    public ImageView image_uploadsuccess;
    public ImageView image_upgradefail;
    public ImageView image_upgradesuccess;
    public TextView textCompany;
    public ImageView imgseparator;
    public TextView contactId;
    public CheckBox checked;

}
