/*
 * Holds the string keys under which remembered-login and sync settings, a first-run marker and the
 * current user's profile fields are saved and looked up. Each constant is only a key name, and no
 * value is stored in this class. Code that writes a setting and code that reads it must use the
 * same constant, so changing one string means values saved under the old key are no longer found.
 */
package com.norsarel.common;

/**
 * Every field is a public static final String, so it is a compile-time constant that callers
 * inline into their own class files. Changing a value therefore needs those callers recompiled to
 * pick up the new key. The keys are all distinct, which keeps one setting from overwriting another
 * in a shared store. New settings should also get a key not already used here.
 */
public class UDataFinal {

	
	 /**
     * 账号“记住密码”设置标识码
     */
    public static final String IsRemember = "uremember";

    
    /**
     * “接收朋友点赞动态”设置标识码 
     */
    public static final String LikeSynchro = "likeSynchro";
    
    /**
     * “接收朋友留言动态”设置标识码
     */
    public static final String MessageSynchro = "messageSynchro";
    
    /**
     * “同步写口水动态到微信朋友圈"设置标识码
     */
    public static final String WriteSynchro = "writeSynchro";

    /**
     * “接收朋友关注动态”设置标识码
     */
    public static final String FollowSynchro = "followSynchro";
    
    /**
     * 记录是否第一次使用
     */
    public static final String isFristTime = "isfristtime";
    
    /**
     * 保存默认Key
     */
    public static final String User_PassKeys = "userkey";
    
    
    /**
     * 保存默认UserID
     */
    public static final String User_ID = "userid";
    
    /**
     * 保存默认用户的等级
     */
    public static final String User_Level = "ulevel";
    
    
    /**
     * 保存默认用户的昵称
     */
    public static final String User_Nickname = "nickname";
    
    /**
     * 保存默认用户的手机号码
     */
    public static final String User_Mobile = "mobile";
    
    /**
     * 保存默认用户的头像小图片地址
     */
    public static final String User_Avatarsmall = "avatarsmall";
    
    /**
     * 保存默认用户的头像大图片地址 
     */
    public static final String User_Avatarlarge = "avatarlarge";
    

    /**
     * 保存默认用户喜欢的美食地区ID
     */
    public static final String User_LikeArear = "ulikearear";

    
    /**
     * 保存默认用户喜欢的美食地区名称
     */
    public static final String User_LikeArearname = "ulikearearname";
    

    /**
     * 保存默认用户喜欢的美食风格ID
     */
    public static final String User_LikeFoodStyle = "ulikefoodstyle";

    
    /**
     * 保存默认用户喜欢的美食风格名称
     */
    public static final String User_LikeFoodStyleName = "ulikefoodstylename";
    
    
    /**
     * 保存默认用户的介绍
     */
    public static final String User_DESCR="descr";
    
    /**
     * 保存默认用户登陆的分销商ID
     */
    public static final String FXSHOPID="fxshopid";
    
    /**
     * 保存默认用户的类型
     */
    public static final String UserType="usertype";
    
    /**
     * 保存默认用户 微信的标识
     */
    public static final String WeiXin="weixin";
    
    /**
     * 保存默认用户 腾讯 的标识
     */
    public static final String Tencent="tencent";
    
    /**
     * 保存默认用户 QQ空间 的标识
     */
    public static final String QZONE="qzone";
    
    /**
     * 保存默认用户 新浪 的标识
     */
    public static final String Sina="sina";
    
    
}
