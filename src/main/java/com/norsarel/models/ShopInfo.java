/*
 * Holds one shop's record as a flat serializable bean. It covers identity, contact and location,
 * opening hours, counters, price-range and rating values, promotion details and image fields, each
 * kept in a private field behind a plain getter and setter. No method checks, converts or derives
 * anything, so each value comes back exactly as a caller stored it, and any parsing of numbers,
 * flags or coordinates is left to the code that reads it. Only shopid, builderflag and isLooktxt
 * are int; the other instance fields are String and read null until set.
 */
package com.norsarel.models;

import java.io.Serializable;

public class ShopInfo implements Serializable {
    /**
     * Fixed at 1 so serialized shops stay readable after fields change. Fields missing from an
     * older stream come back as null or 0.
     */
    private static final long serialVersionUID = 1L;
    private String barea;
    private String dzjtit;
    private String dzjid;
    private String haveecp;
    private String havecp;
    private String bzone;
    private String zpctitle;
    private String hasmw;
    private String haszpc;
    private String mwstr;
    private String mwid;
    private String mwtit;
    /**
     * The promotion text and its picture are separate strings with no link enforced between them,
     * so either can be set without the other.
     */
    private String yhstr;//餐厅活动特价
    private String yhimg;//餐厅活动特价图片
    /**
     * Each single image field here has a plural-named twin below. Both are plain strings, and
     * nothing in this class splits the plural form into a list.
     */
    private String hjimg;
    private String fwimg;
    private String kwimg;
    private String hjimgs;
    private String fwimgs;
    private String kwimgs;
    private String shopstyle;
    /**
     * Four plain string fields with no relation checked between them; nothing here sums, orders or
     * compares them.
     */
    private String high;
    private String mid;
    private String low;
    private String all;
    private String cpid;
    private String isspec;
    private String estr;
    private String sstr;
    private String kwstr;
    private String spcstr;
    private String complextxt;//尝鲜盟评价
    /**
     * The only int among these display fields, so an unset value reads 0 while looktxt next to it
     * reads null.
     */
    private int isLooktxt;//尝鲜盟评价：换一批或显示评论
    private String looktxt;//尝鲜盟评价第4条数据内容+换一批
    /**
     * Kept as a String like the three star fields after it. Setting or clearing this flag does not
     * touch those fields, so they keep whatever was stored.
     */
    private String ispoint; //是否星级
    private String perconsum_point;//人均消费星级
    private String environment_point;//环境星级
    private String service_point;//服务星级

	/**
	 * The numeric shop key, unlike the other ids in this class, which are Strings; unset it reads
	 * 0.
	 */
	private int shopid;
	private String shopname;
	private String address;
	private String tel;
	/**
	 * Coordinates are stored as text with no parsing or range check, so a caller computing
	 * distances must convert them first.
	 */
	private String longitude;
	private String latitude;
	private String foodname;
	/**
	 * An int with no range check, so an unset value reads 0.
	 */
	private int builderflag;
	private String linkman;
	private String linktel;
	private String businesshours;
	private String keyword;
	private String creatime;
	/**
	 * A String here, not an int, so checks on it must compare text.
	 */
	private String haswifi;
	private String mainpic;
	private String memo;
	/**
	 * Browse, review and share counts are strings, so a count is stored as text such as "12", and
	 * raising one means parsing it, adding, and writing it back through the setter.
	 */
	private String browsetimes;
	private String dianpingtimes;
	private String sharetimes;
	private String recommand;
	private String isyh;
	private String ists;
	private String averagename;
	/**
	 * Paired with the _point fields above. The two sets are stored independently, and nothing here
	 * keeps a value and its star field consistent.
	 */
	private String perconsum;
	private String environment;
	private String service;
	private String townname;
	private String towncode;

    public String getBarea() {
        return barea;
    }

    public void setBarea(String barea) {
        this.barea = barea;
    }

    public String getDzjtit() {
        return dzjtit;
    }

    public void setDzjtit(String dzjtit) {
        this.dzjtit = dzjtit;
    }

    public String getDzjid() {
        return dzjid;
    }

    public void setDzjid(String dzjid) {
        this.dzjid = dzjid;
    }

    public String getHaveecp() {
        return haveecp;
    }

    public void setHaveecp(String haveecp) {
        this.haveecp = haveecp;
    }

    public String getHavecp() {
        return havecp;
    }

    public void setHavecp(String havecp) {
        this.havecp = havecp;
    }

    public String getBzone() {
        return bzone;
    }

    public void setBzone(String bzone) {
        this.bzone = bzone;
    }

    public String getZpctitle() {
        return zpctitle;
    }

    public void setZpctitle(String zpctitle) {
        this.zpctitle = zpctitle;
    }

    public String getHasmw() {
        return hasmw;
    }

    public void setHasmw(String hasmw) {
        this.hasmw = hasmw;
    }

    public String getHaszpc() {
        return haszpc;
    }

    public void setHaszpc(String haszpc) {
        this.haszpc = haszpc;
    }

    public String getMwstr() {
        return mwstr;
    }

    public void setMwstr(String mwstr) {
        this.mwstr = mwstr;
    }

    public String getMwid() {
        return mwid;
    }

    public void setMwid(String mwid) {
        this.mwid = mwid;
    }

    public String getMwtit() {
        return mwtit;
    }

    public void setMwtit(String mwtit) {
        this.mwtit = mwtit;
    }

    /**
     * Returns the flag text as stored; null means it was never set.
     */
    public String getIspoint() {
        return ispoint;
    }

    public void setIspoint(String ispoint) {
        this.ispoint = ispoint;
    }

    public String getComplextxt() {
        return complextxt;
    }

    public void setComplextxt(String complextxt) {
        this.complextxt = complextxt;
    }

    public String getSpcstr() {
        return spcstr;
    }

    public void setSpcstr(String spcstr) {
        this.spcstr = spcstr;
    }

    public String getKwstr() {
        return kwstr;
    }

    public void setKwstr(String kwstr) {
        this.kwstr = kwstr;
    }

    public String getSstr() {
        return sstr;
    }

    public void setSstr(String sstr) {
        this.sstr = sstr;
    }

    public String getEstr() {
        return estr;
    }

    public void setEstr(String estr) {
        this.estr = estr;
    }

    public String getIsspec() {
        return isspec;
    }

    public void setIsspec(String isspec) {
        this.isspec = isspec;
    }

    public String getCpid() {
        return cpid;
    }

    public void setCpid(String cpid) {
        this.cpid = cpid;
    }

    /**
     * Returns the raw string, and no method here builds it from high, mid or low.
     */
    public String getAll() {
        return all;
    }

    public void setAll(String all) {
        this.all = all;
    }

    public String getHigh() {
        return high;
    }

    public void setHigh(String high) {
        this.high = high;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getLow() {
        return low;
    }

    public void setLow(String low) {
        this.low = low;
    }

    public String getShopstyle() {
        return shopstyle;
    }

    public void setShopstyle(String shopstyle) {
        this.shopstyle = shopstyle;
    }

    public String getKwimg() {
        return kwimg;
    }

    public void setKwimg(String kwimg) {
        this.kwimg = kwimg;
    }

    public String getFwimg() {
        return fwimg;
    }

    public void setFwimg(String fwimg) {
        this.fwimg = fwimg;
    }

    public String getHjimg() {
        return hjimg;
    }

    public void setHjimg(String hjimg) {
        this.hjimg = hjimg;
    }

    public String getKwimgs() {
        return kwimgs;
    }

    public void setKwimgs(String kwimgs) {
        this.kwimgs = kwimgs;
    }

    public String getFwimgs() {
        return fwimgs;
    }

    public void setFwimgs(String fwimgs) {
        this.fwimgs = fwimgs;
    }

    public String getHjimgs() {
        return hjimgs;
    }

    public void setHjimgs(String hjimgs) {
        this.hjimgs = hjimgs;
    }

    public String getYhimg() {
        return yhimg;
    }

    public void setYhimg(String yhimg) {
        this.yhimg = yhimg;
    }

    public String getYhstr() {
        return yhstr;
    }

    public void setYhstr(String yhstr) {
        this.yhstr = yhstr;
    }

    public String getIsyh() {
        return isyh;
    }

    public void setIsyh(String isyh) {
        this.isyh = isyh;
    }

    public String getIsts() {
        return ists;
    }

    public void setIsts(String ists) {
        this.ists = ists;
    }

    public String getPerconsum() {
        return perconsum;
    }

    public void setPerconsum(String perconsum) {
        this.perconsum = perconsum;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getFoodname() {
        return foodname;
    }

    public void setFoodname(String foodname) {
        this.foodname = foodname;
    }

    /**
     * Returns the stored star text without checking ispoint.
     */
    public String getPerconsum_point() {
        return perconsum_point;
    }

    public void setPerconsum_point(String perconsum_point) {
        this.perconsum_point = perconsum_point;
    }

    public String getEnvironment_point() {
        return environment_point;
    }

    public void setEnvironment_point(String environment_point) {
        this.environment_point = environment_point;
    }

    public String getService_point() {
        return service_point;
    }

    public void setService_point(String service_point) {
        this.service_point = service_point;
    }

    public String getAveragename() {
        return averagename;
    }

    public void setAveragename(String averagename) {
        this.averagename = averagename;
    }

    /**
     * Returns 0 when the id was never set.
     */
    public int getShopid() {
		return shopid;
	}
	public void setShopid(int shopid) {
		this.shopid = shopid;
	}
	public int getBuilderflag() {
		return builderflag;
	}
	public void setBuilderflag(int builderflag) {
		this.builderflag = builderflag;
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
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public String getLinkman() {
		return linkman;
	}
	public void setLinkman(String linkman) {
		this.linkman = linkman;
	}
	public String getLinktel() {
		return linktel;
	}
	public void setLinktel(String linktel) {
		this.linktel = linktel;
	}
	public String getBusinesshours() {
		return businesshours;
	}
	public void setBusinesshours(String businesshours) {
		this.businesshours = businesshours;
	}
	public String getKeyword() {
		return keyword;
	}
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	public String getCreatime() {
		return creatime;
	}
	public void setCreatime(String creatime) {
		this.creatime = creatime;
	}
	public String getHaswifi() {
		return haswifi;
	}
	public void setHaswifi(String haswifi) {
		this.haswifi = haswifi;
	}
	public String getMainpic() {
		return mainpic;
	}
	public void setMainpic(String mainpic) {
		this.mainpic = mainpic;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public String getBrowsetimes() {
		return browsetimes;
	}
	public void setBrowsetimes(String browsetimes) {
		this.browsetimes = browsetimes;
	}
	public String getDianpingtimes() {
		return dianpingtimes;
	}
	public void setDianpingtimes(String dianpingtimes) {
		this.dianpingtimes = dianpingtimes;
	}
	public String getSharetimes() {
		return sharetimes;
	}
	public void setSharetimes(String sharetimes) {
		this.sharetimes = sharetimes;
	}
	public String getRecommand() {
		return recommand;
	}
	public void setRecommand(String recommand) {
		this.recommand = recommand;
	}
	public String getTownname() {
		return townname;
	}
	public void setTownname(String townname) {
		this.townname = townname;
	}
	public String getTowncode() {
		return towncode;
	}
	public void setTowncode(String towncode) {
		this.towncode = towncode;
	}

    /**
     * Returns null until a value is stored.
     */
    public String getLooktxt() {
        return looktxt;
    }

    public void setLooktxt(String looktxt) {
        this.looktxt = looktxt;
    }

    /**
     * Returns 0 when the value was never set.
     */
    public int getIsLooktxt() {
        return isLooktxt;
    }

    public void setIsLooktxt(int isLooktxt) {
        this.isLooktxt = isLooktxt;
    }
}
