/*
 * Shows the contacts returned by ContactInfo in a list with a letter header wherever the sort
 * key's letter changes, a checkbox per row and a running count of checked rows. Tapping a row
 * reads the contact id from the row's contactId view and hands that contact's content URI to
 * ACTION_VIEW. Typing in the search box filters the full list by sort key, installs a fresh
 * adapter over the matches and clears every checked flag. The activity and each adapter share the
 * same PhoneData objects, so checked state lives in those objects rather than in the views.
 */
package com.norsarel.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsarel.util.Alpha;
import com.norsarel.util.ContactInfo;
import com.norsarel.util.PhoneData;
import com.norsarel.util.ViewHolder;
import com.norsarel.view.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactList extends Activity {

	private TextView overlay; // 对话框首字母textview

	private ListView mListView;
	/**
	 * Full list loaded once in onCreate; every search filters from it, so both narrowing and
	 * widening the query work.
	 */
	private List<PhoneData> list_ShowData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usercontact);

		ContactInfo contactInfo = new ContactInfo(this);
		list_ShowData = contactInfo.GetContactList(false);

		MyCustomAdapter mAdapter = new MyCustomAdapter(list_ShowData);

		mListView = (ListView) findViewById(R.id.listView_contact);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> l, View v, int position,
					long id) {
				// The id comes from the contactId TextView filled in getView, so the item layout
				// needs that view for taps to work.
				TextView textcontactId = (TextView) v
						.findViewById(R.id.contactId);
				String contactId = textcontactId.getText().toString();
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				String data = "content://com.android.contacts/contacts/"
						+ contactId;
				Uri uri = Uri.parse(data);
				intent.setData(uri);
				startActivity(intent);
			}
		});

		EditText textSearch = (EditText) findViewById(R.id.textSearch);
		textSearch.addTextChangedListener(watcher);

	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}

	TextWatcher watcher = new TextWatcher() {

		// 此方法是在值要被改变前执行，此处可以よ取要改变值的当前长度。
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// 此方法是在值正在被改变时执行，可以取到改变后文本编辑框的长度
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// Upper-casing both sides makes the match case-insensitive: typing "B" matches the
			// sort key "abc"; an empty query matches every row.
			String search_key = s.toString().toUpperCase();

			List<PhoneData> list_ShowData_Search = new ArrayList<PhoneData>();
			// Every contact, matched or not, has its checked flag cleared, so the summary reset to
			// 0 below holds for the new list.
			for (PhoneData showData : list_ShowData) {
				if (showData.getSort_Key().toUpperCase()
						.contains(search_key.toUpperCase()))
					list_ShowData_Search.add(showData);
				// 设定为未选中
				showData.SetChecked(false);
			}

			MyCustomAdapter mAdapter = new MyCustomAdapter(list_ShowData_Search);
			// A new adapter replaces the old one, rebuilding the letter index from the filtered
			// rows.
			mListView.setAdapter(mAdapter);
			// Fast scroll is on only for an empty query, that is, when the full list is shown.
			mListView.setFastScrollEnabled(search_key.length() == 0);

			TextView textSummary = (TextView) findViewById(R.id.textSummary);
			textSummary.setText("0 people selected");

		}

		// 此方法是最后被执行，也可以说是在值被改变之后执行
		public void afterTextChanged(Editable s) {
		}
	};

	private class MyCustomAdapter extends BaseAdapter {
		/**
		 * Holds the same PhoneData objects as the activity's list, so checking a row here changes
		 * the object the search later clears.
		 */
		private List<PhoneData> list_ShowData = new ArrayList<PhoneData>();
		private LayoutInflater mInflater;
		private HashMap<String, Integer> alphaIndexer;
		private String[] sections;

		public MyCustomAdapter(List<PhoneData> list_ShowData) {

			this.list_ShowData = list_ShowData;
			mInflater = (LayoutInflater) ContactList.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			/* 首字母到位置的索引 */
			alphaIndexer = new HashMap<String, Integer>();
			sections = new String[this.list_ShowData.size()];

			for (int i = 0; i < this.list_ShowData.size(); i++) {
				/* 取得首字符 */
				String currentStr = Alpha.getAlpha(this.list_ShowData.get(i)
						.getSort_Key());
				// put overwrites, so each letter ends up mapped to the position of its last row,
				// while sections gets one entry per row, repeats included: keys A, A, B give {A=1,
				// B=2} and sections [A, A, B].
				alphaIndexer.put(currentStr, i);
				sections[i] = currentStr;
			}
		}

		public int getCount() {
			return list_ShowData.size();
		}

		public PhoneData getItem(int i) {
			return list_ShowData.get(i);
		}

		public long getItemId(int i) {
			return i;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;
			// A recycled row keeps its ViewHolder in the tag, sparing the findViewById calls; only
			// new rows inflate the layout.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.usercontact_item, null);

				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.textCompany = (TextView) convertView
						.findViewById(R.id.textCompany);
				holder.phoneNumber = (TextView) convertView
						.findViewById(R.id.phoneNumber);
				holder.contactId = (TextView) convertView
						.findViewById(R.id.contactId);
				holder.sort_key = (TextView) convertView
						.findViewById(R.id.alpha);
				holder.imgseparator = (ImageView) convertView
						.findViewById(R.id.imgseparator);
				holder.checked = (CheckBox) convertView
						.findViewById(R.id.checked);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the child views.
				holder = (ViewHolder) convertView.getTag();
			}

			holder.checked.setChecked(list_ShowData.get(position).getChecked());
			// The listener is set again on every bind, because a recycled checkbox would otherwise
			// still update the position it was first bound to.
			holder.checked.setOnClickListener(new CheckBox.OnClickListener() {
				@Override
				public void onClick(View v) {

					list_ShowData.get(position).SetChecked(
							((CheckBox) v).isChecked());
					// Counts only this adapter's rows, which after a search are the filtered ones;
					// since the search clears every flag, that equals the total checked.
					int count = 0;
					for (PhoneData showData : list_ShowData) {
						if (showData.getChecked()) {
							count++;
						}
					}
					TextView textSummary = (TextView) findViewById(R.id.textSummary);
					textSummary.setText(count + " people selected");
				}
			});

			holder.name.setText(list_ShowData.get(position).getName());
			// These views are filled only when the item layout provides them.
			if (holder.phoneNumber != null) {
				holder.phoneNumber.setText(list_ShowData.get(position)
						.getPhoneNumber());
			}
			if (holder.contactId != null) {
				holder.contactId.setText(list_ShowData.get(position).getContactId());
			}
			
			String previewStr;

			/* 取得首字符 */
			String currentStr = Alpha.getAlpha(list_ShowData.get(position)
					.getSort_Key());
			/* 取得上一个item的首字符 */
			if (position - 1 >= 0) {
				previewStr = Alpha.getAlpha(list_ShowData.get(position - 1)
						.getSort_Key());
			} else {
				// The first row is compared with a single space, so it gets a header unless
				// Alpha.getAlpha returns a space for it.
				previewStr = " ";
			}

			// A header shows only where the letter differs from the row above: keys A, A, B show
			// headers on rows 0 and 2. Both branches set visibility because a recycled view keeps
			// its last state.
			if (!previewStr.equals(currentStr)) {
				// 控制是否显示首字母头
				holder.sort_key.setVisibility(View.VISIBLE);
				holder.sort_key.setText(currentStr);
				holder.imgseparator.setVisibility(View.VISIBLE);
			} else {
				holder.sort_key.setVisibility(View.GONE);
				holder.imgseparator.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

}
