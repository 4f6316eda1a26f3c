/*
 * Carries one review of a shop or coupon as a serializable bean. It holds who wrote the review,
 * which shop it concerns, three float scores, free text and timestamps kept as strings, shop
 * location and display details, several int facility fields and three lists of pictures. Each
 * member is a plain getter or setter over one private field, with no validation or conversion, so
 * callers choose formats such as the 1/0 like flag or the lat/lng strings. The picture lists start
 * empty rather than null, while the other reference fields read null and the numeric fields read
 * zero until set.
 */
package com.norsarel.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ShopComment implements Serializable {

    /**
     * Fixed at 1 so Java serialization keeps accepting streams written before fields changed. A
     * field missing from an older stream is left at null or zero, and because deserialization
     * skips this class's field initializers, the picture lists would then be null rather than
     * empty.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    /**
     * Kept apart from commentId below. The two names differ only by letter case, so each has its
     * own getter and setter, and setting one leaves the other untouched.
     */
    private String commentid;
    private String pltwos;
	/**
	 * Held as text rather than a number, so a count of 3 is stored as "3" and any arithmetic needs
	 * parsing by the caller.
	 */
	private String pltwos_c;//评论条数
	private String imgstrs;
	private String username;
	private String mobile;
	private String content;
    private String commentId;//评论ID
    /**
     * Unlike the String ids above, the user and shop ids are int, so an unset id reads 0.
     */
    private int userid;//评论用户ID
    /**
     * Because an int field starts at 0, a comment whose type is never set reads as a shop comment
     * under the 0/1 scheme given here.
     */
    private int dptype;//评论类型：0评论商家，1评论优惠券
    private int sal;
    private int shopid;//评论商家ID
    private String userlevel;//评论用户赏脸等级
    /**
     * The three scores have no range check, so an unset score reads 0.0f, the same as a zero
     * rating.
     */
    private float t;//口味得分
    private float e;//环境得分
    private float s;//服务得分
    /**
     * Coordinates are kept as the strings they arrive in, with no parsing or range check, so any
     * distance math must convert them first.
     */
    private String lat;
    private String lng;
    private String addtime;//评论的时间
    private String shopname;
    private String address;
    private String townname;
    private String mainpic;
    private String userpic;
    private String coverimg;
    /**
     * Held as a String, so tests should compare against "1" rather than treat it as a boolean;
     * null means it was never set.
     */
    private String good;//是否点赞过,1是0否
    /**
     * Starts as an empty list so a newly built object returns a non-null list, and the two lists
     * below do the same. Each element must itself be Serializable for the whole comment to
     * serialize, since the list is an ordinary non-transient field.
     */
    private List<PictureInfo> imgs = new ArrayList<>();
    private List<PictureInfo> imgs_env = new ArrayList<>();//环境图片
    private List<PictureInfo> imgs_anonymous = new ArrayList<>();
    private int etype;
    private String average;  
    /**
     * These facility fields and etype are plain ints with no range check and read 0 until set.
     */
    private int wifi;
    private int takeaway;
    private int parking;
    private int card;
    private int balcony;
    private int receipt;
    private String shoptype;
    private String datasource;
    private String usertype;
    private String yjh;

    public String getUsertype() {
        return usertype;
    }

    public void setUsertype(String usertype) {
        this.usertype = usertype;
    }

    public String getYjh() {
        return yjh;
    }

    public void setYjh(String yjh) {
        this.yjh = yjh;
    }

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    /**
     * Returns the raw string, so null, "0" and "1" all reach the caller unchanged.
     */
    public String getGood() {
        return good;
    }

    public void setGood(String good) {
        this.good = good;
    }

  public String getUserlevel() {
        return userlevel;
    }

    public void setUserlevel(String userlevel) {
        this.userlevel = userlevel;
    }

    public String getPltwos_c() {
        return pltwos_c;
    }
    
    public void setPltwos_c(String pltwos_c) {
        this.pltwos_c = pltwos_c;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getCommentid() {
        return commentid;
    }
    
    public void setCommentid(String commentid) {
        this.commentid = commentid;
    }
    public String getPltwos() {
        return pltwos;
    }
    public void setPltwos(String pltwos) {
        this.pltwos = pltwos;
    }
    public String getImgstrs() {
        return imgstrs;
    }
    public void setImgstrs(String imgstrs) {
        this.imgstrs = imgstrs;
    }
    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
    }
    public String getMobile() {
        return mobile;
    }
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public int getDptype() {
        return dptype;
    }

    public void setDptype(int dptype) {
        this.dptype = dptype;
    }

    public int getSal() {
        return sal;
    }

    public void setSal(int sal) {
        this.sal = sal;
    }

    public int getShopid() {
        return shopid;
    }

    public void setShopid(int shopid) {
        this.shopid = shopid;
    }

    /**
     * Returns the float as stored; getE and getS below work the same way, and none of them rounds
     * or clamps.
     */
    public float getT() {
        return t;
    }

    public void setT(float t) {
        this.t = t;
    }

    public float getE() {
        return e;
    }

    public void setE(float e) {
        this.e = e;
    }

    public float getS() {
        return s;
    }

    public void setS(float s) {
        this.s = s;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public String getShopname() {
        return shopname;
    }

    public void setShopname(String shopname) {
        this.shopname = shopname;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTownname() {
        return townname;
    }

    public void setTownname(String townname) {
        this.townname = townname;
    }

    public String getMainpic() {
        return mainpic;
    }

    public void setMainpic(String mainpic) {
        this.mainpic = mainpic;
    }

    public String getUserpic() {
        return userpic;
    }

    public void setUserpic(String userpic) {
        this.userpic = userpic;
    }

    public String getCoverimg() {
        return coverimg;
    }

    public void setCoverimg(String coverimg) {
        this.coverimg = coverimg;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to it changes this comment's pictures
     * directly.
     */
    public List<PictureInfo> getImgs() {
        return imgs;
    }

    /**
     * Keeps the caller's list by reference. Passing null replaces the empty default, after which
     * getImgs returns null.
     */
    public void setImgs(List<PictureInfo> imgs) {
        this.imgs = imgs;
    }

    /**
     * Reads the camel-case field, which is distinct from the one getCommentid reads.
     */
    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public int getEtype() {
        return etype;
    }

    public void setEtype(int etype) {
        this.etype = etype;
    }

    public String getAverage() {
        return average;
    }

    public void setAverage(String average) {
        this.average = average;
    }

    public String getShoptype() {
        return shoptype;
    }

    public void setShoptype(String shoptype) {
        this.shoptype = shoptype;
    }

    public int getWifi() {
        return wifi;
    }

    public void setWifi(int wifi) {
        this.wifi = wifi;
    }

    public int getTakeaway() {
        return takeaway;
    }

    public void setTakeaway(int takeaway) {
        this.takeaway = takeaway;
    }

    public int getParking() {
        return parking;
    }

    public void setParking(int parking) {
        this.parking = parking;
    }

    public int getCard() {
        return card;
    }

    public void setCard(int card) {
        this.card = card;
    }

    public int getBalcony() {
        return balcony;
    }

    public void setBalcony(int balcony) {
        this.balcony = balcony;
    }

    public int getReceipt() {
        return receipt;
    }

    public void setReceipt(int receipt) {
        this.receipt = receipt;
    }

    public List<PictureInfo> getImgs_env() {
        return imgs_env;
    }

    /**
     * Like setImgs, this stores the given reference as is, so a null argument makes getImgs_env
     * return null.
     */
    public void setImgs_env(List<PictureInfo> imgs_env) {
        this.imgs_env = imgs_env;
    }

    public List<PictureInfo> getImgs_anonymous() {
        return imgs_anonymous;
    }

    /**
     * Stores the caller's list by reference, so later changes the caller makes to that list show
     * up in this object.
     */
    public void setImgs_anonymous(List<PictureInfo> imgs_anonymous) {
        this.imgs_anonymous = imgs_anonymous;
    }
}
