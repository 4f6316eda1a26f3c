// Stand-in for the AMap maps SDK's Circle: a circle overlay kept by the map until clear().
// The app gives it no centre or radius, so there is nothing to draw.
package com.amap.api.maps.model;

public class Circle {
}
