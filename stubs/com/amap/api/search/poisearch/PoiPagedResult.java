// Stand-in for the AMap search SDK's PoiPagedResult: only the type is used (an unused field).
package com.amap.api.search.poisearch;

public class PoiPagedResult {
}
