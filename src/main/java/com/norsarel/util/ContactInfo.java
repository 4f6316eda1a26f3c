/*
 * Reads phone-number rows from the contacts provider into PhoneData items, normalising each number
 * to digits only.
 */
package com.norsarel.util;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * 读手机通讯录里有号码的联系人,按 sort_key 排序。
 */
public class ContactInfo {

	private Activity activity;

	public ContactInfo(Activity activity) {
		this.activity = activity;
	}

	// checked: 每项的初始选中状态; 来源为 "contact", 未注册("0")
	public List<PhoneData> GetContactList(boolean checked) {
		List<PhoneData> list = new ArrayList<PhoneData>();
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(Phone.CONTENT_URI,
					new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, "sort_key", Phone.CONTACT_ID },
					null, null, "sort_key");
			// Each phone row becomes one item, so a contact with two numbers appears twice, and
			// rows whose number is null are skipped.
			while (cursor != null && cursor.moveToNext()) {
				String number = cursor.getString(1);
				if (number == null) {
					continue;
				}
				// Keeps digits only, then drops a leading 86 from a 13-digit result, so "+86
				// 138-1234-5678" becomes 13812345678.
				number = number.replaceAll("[^0-9]", "");
				if (number.length() == 13 && number.startsWith("86")) {
					number = number.substring(2);
				}
				String sortKey = cursor.getString(2);
				PhoneData p = new PhoneData(cursor.getString(0), checked,
						sortKey == null ? "" : sortKey, "contact", "", number, "0", null);
				p.setContactId(cursor.getString(3));
				list.add(p);
			}
		} catch (Exception e) {
			// 没有读通讯录权限时返回空表
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Rows read before a failure are still returned; a failure on the first query gives an
		// empty list.
		return list;
	}
}
