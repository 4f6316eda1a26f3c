package com.norsarel.view;

import com.norsarel.models.ShopInfo;

import java.util.ArrayList;

/**
 * Receives the shops LoadNearShops found near the last known position, and their names.
 */
public interface ICallBack {
	void getValue(ArrayList<ShopInfo> shops, String[] names);
}
