package com.norsarel.models;

/** 约饭记录 */
public class mo_shopinfoyf {
}
