package com.brivavex.ms.server.mo.core.filter;

import com.brivavex.ms.authorize.MobileRegionManager;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.tools.text.StringUtil;

/**
 * A rule matched against an MO message. Each criterion holds a comma-separated list and an equal
 * flag. When the flag is true the MO value must be in the list, when false it must not be, and a
 * blank criterion is ignored.
 */
public class SecondConfirmItem {
	String product = "";
	boolean productEqual=true;
	
	String spid = "";
	boolean spidEqual=true;
	
	String feecode = "";
	boolean feecodeEqual=true;
	
	String channelType  = "";
	boolean channelTypeEqual = true;
	
	String channelGroup = "";
	boolean channelGroupEqual = true;
	
	String channelItem = "";
	boolean channelItemEqual = true;
	
	String province = "";
	boolean provinceEqual = true;
	
	String city = "";
	boolean cityEqual = true;
	
	String confirmTime = "";
	String confirmType = "";
	String confirmContent = "";
	String errTip = "";
	String toicp = "";
	
	String id = "";
	
	boolean useLastLinkid = true;
	
	protected SecondConfirmItem(
		String id,
		String product,
		boolean productEqual,
		String spid, 
		boolean spidEqual,
		String feecode, 
		boolean feecodeEqual, 
		String channelType, 
		boolean channelTypeEqual, 
		String channelGroup, 
		boolean channelGroupEqual, 
		String channelItem, 
		boolean channelItemEqual, 
		String province, 
		boolean provinceEqual, 
		String city, 
		boolean cityEqual, 
		String confirmTime,
		String confirmType, 
		String confirmContent, 
		String errTip,
		String toicp,
		boolean useLastLinkid){
		
		this.id = id;
		this.product = product;
		this.productEqual = productEqual;
		this.spid = spid;
		this.spidEqual = spidEqual;
		this.feecode = feecode;
		this.feecodeEqual = feecodeEqual;
		this.channelType = channelType;
		this.channelTypeEqual = channelTypeEqual;
		this.channelGroup = channelGroup;
		this.channelGroupEqual = channelGroupEqual;
		this.channelItem = channelItem;
		this.channelItemEqual = channelItemEqual;
		this.province = province;
		this.provinceEqual = provinceEqual;
		this.city = city;
		this.cityEqual = cityEqual;
		this.confirmTime = confirmTime;
		this.confirmType = confirmType;
		this.confirmContent = confirmContent;
		this.errTip = errTip;
		this.toicp  = toicp;
		this.useLastLinkid = useLastLinkid;
	}
	
	/**
	 * Criteria are compared in this order and the first difference decides. A non-blank criterion
	 * outranks a blank one, and an equal criterion outranks a not-equal one. For example, item1
	 * channelType "A" against a blank one returns 1 whatever the later fields hold.
	 */
	public static int comparePriority(SecondConfirmItem item1,SecondConfirmItem item2){
		
		int ret=0;
		
		
		//通道类型
		ret = compareOneArgu(item1.channelType,item1.channelTypeEqual,item2.channelType,item2.channelTypeEqual);
		if(ret!=0)return ret;

		//通道组别
		ret = compareOneArgu(item1.channelGroup,item1.channelGroupEqual,item2.channelGroup,item2.channelGroupEqual);
		if(ret!=0)return ret;

		//通道项
		ret = compareOneArgu(item1.channelItem,item1.channelItemEqual,item2.channelItem,item2.channelItemEqual);
		if(ret!=0)return ret;
		
		//产品
		ret = compareOneArgu(item1.product,item1.productEqual,item2.product,item2.productEqual);
		if(ret!=0)return ret;
		
		//SPID
		ret = compareOneArgu(item1.spid,item1.spidEqual,item2.spid,item2.spidEqual);
		if(ret!=0)return ret;
		
		//FEECODE
		ret = compareOneArgu(item1.feecode,item1.feecodeEqual,item2.feecode,item2.feecodeEqual);
		if(ret!=0)return ret;
		
		//省份
		ret = compareOneArgu(item1.province,item1.provinceEqual,item2.province,item2.provinceEqual);
		if(ret!=0)return ret;
	
		//城市
		ret = compareOneArgu(item1.city,item1.cityEqual,item2.city,item2.cityEqual);
		if(ret!=0)return ret;
		
		return 0;
	}
	
	/**
	 * Only blankness and the flag count, never the listed values, so "A" and "B" with equal flags
	 * compare as 0. The flag is compared even when both criteria are blank.
	 */
	private static int compareOneArgu(String s1,boolean b1,String s2,boolean b2){
		if(s1.trim().length()==0){
			if(s2.trim().length()>0){
				return -1;
			}
		}else{
			if(s2.trim().length()==0){
				return 1;
			}
		}
		if(b1){
			if(!b2){
				return 1;
			}
		}else{
			if(b2){
				return -1;
			}
		}
		return 0;
	
	}

	/**
	 * The comparison ignores case. For the list "a,b": with MO value "B", equal=true gives true
	 * and equal=false gives false; with "c", equal=false gives true.
	 */
	private static boolean isMatchOneArgu(String s,String mo_s,boolean equal){
		
		String[] ss = StringUtil.split(s.trim(),',');
		int i=0;
		for(i=0;i<ss.length;i++){
			if(mo_s.equalsIgnoreCase(ss[i])){
				return equal;
			}
		}
	
		return equal==false;
		
	}
	
	/**
	 * Every non-blank criterion must hold. The channel must split on '_' into exactly three parts
	 * (type, group, item), or the rule never matches, even when all channel criteria are blank.
	 */
	boolean isMatch(MOMessage mo){
		
		if(spid.trim().length()>0 && !isMatchOneArgu(spid.trim(),mo.getSpId(),spidEqual)){
			return false;
		}
		
		if(feecode.trim().length()>0 && !isMatchOneArgu(feecode.trim(),mo.getFeeCode(),feecodeEqual)){
			return false;
		}
		
		if(product.trim().length()>0 && !isMatchOneArgu(product.trim(),mo.getProduct(),productEqual)){
			return false;
		}
		
		String[] channels = StringUtil.split(mo.getChannel(), '_');
		if(channels.length!=3){
			return false;
		}
		
		if(channelType.trim().length()>0 && 
				!isMatchOneArgu(channelType.trim(),channels[0],channelTypeEqual)){
			return false;
		}
		
		if(channelGroup.trim().length()>0 && !isMatchOneArgu(channelGroup.trim(),channels[1],channelGroupEqual)){
			return false;
		}		
		
		if(channelItem.trim().length()>0 && !isMatchOneArgu(channelItem.trim(),channels[2],channelItemEqual)){
			return false;
		}				
		
		// Province and city keep this placeholder when no MobileRegionManager instance exists, so
		// region criteria are tested against it.
		String mo_prov="未知";
		String mo_city="未知";
		
		MobileRegionManager mrmgr = MobileRegionManager.getInstance();

		if( mrmgr!=null ){
			MobileRegionManager.RegionItem ri = mrmgr.findRegion(mo.getFromMobile().getUserMobile());
			mo_prov = ri.getProvince();
			mo_city = ri.getCity();
		}
		
		if(province.trim().length()>0 && !isMatchOneArgu(province.trim(),mo_prov,provinceEqual)){
			return false;
		}			
		
		if(city.trim().length()>0 && !isMatchOneArgu(city.trim(),mo_city,cityEqual)){
			return false;
		}				
		
		return true;
	}

	/**
	 * @return the product
	 */
	public String getProduct() {
		return product;
	}

	/**
	 * @param product the product to set
	 */
	public void setProduct(String product) {
		this.product = product;
	}

	/**
	 * @return the productEqual
	 */
	public boolean isProductEqual() {
		return productEqual;
	}

	/**
	 * @param productEqual the productEqual to set
	 */
	public void setProductEqual(boolean productEqual) {
		this.productEqual = productEqual;
	}

	/**
	 * @return the spid
	 */
	public String getSpid() {
		return spid;
	}

	/**
	 * @param spid the spid to set
	 */
	public void setSpid(String spid) {
		this.spid = spid;
	}

	/**
	 * @return the feecode
	 */
	public String getFeecode() {
		return feecode;
	}

	/**
	 * @param feecode the feecode to set
	 */
	public void setFeecode(String feecode) {
		this.feecode = feecode;
	}

	/**
	 * @return the feecodeEqual
	 */
	public boolean isFeecodeEqual() {
		return feecodeEqual;
	}

	/**
	 * @param feecodeEqual the feecodeEqual to set
	 */
	public void setFeecodeEqual(boolean feecodeEqual) {
		this.feecodeEqual = feecodeEqual;
	}

	/**
	 * @return the spidEqual
	 */
	public boolean isSpidEqual() {
		return spidEqual;
	}

	/**
	 * @param spidEqual the spidEqual to set
	 */
	public void setSpidEqual(boolean spidEqual) {
		this.spidEqual = spidEqual;
	}

	/**
	 * @return the channelType
	 */
	public String getChannelType() {
		return channelType;
	}

	/**
	 * @param channelType the channelType to set
	 */
	public void setChannelType(String channelType) {
		this.channelType = channelType;
	}

	/**
	 * @return the channelTypeEqual
	 */
	public boolean isChannelTypeEqual() {
		return channelTypeEqual;
	}

	/**
	 * @param channelTypeEqual the channelTypeEqual to set
	 */
	public void setChannelTypeEqual(boolean channelTypeEqual) {
		this.channelTypeEqual = channelTypeEqual;
	}

	/**
	 * @return the channelGroup
	 */
	public String getChannelGroup() {
		return channelGroup;
	}

	/**
	 * @param channelGroup the channelGroup to set
	 */
	public void setChannelGroup(String channelGroup) {
		this.channelGroup = channelGroup;
	}

	/**
	 * @return the channelGroupEqual
	 */
	public boolean isChannelGroupEqual() {
		return channelGroupEqual;
	}

	/**
	 * @param channelGroupEqual the channelGroupEqual to set
	 */
	public void setChannelGroupEqual(boolean channelGroupEqual) {
		this.channelGroupEqual = channelGroupEqual;
	}

	/**
	 * @return the channelItem
	 */
	public String getChannelItem() {
		return channelItem;
	}

	/**
	 * @param channelItem the channelItem to set
	 */
	public void setChannelItem(String channelItem) {
		this.channelItem = channelItem;
	}

	/**
	 * @return the channelItemEqual
	 */
	public boolean isChannelItemEqual() {
		return channelItemEqual;
	}

	/**
	 * @param channelItemEqual the channelItemEqual to set
	 */
	public void setChannelItemEqual(boolean channelItemEqual) {
		this.channelItemEqual = channelItemEqual;
	}

	/**
	 * @return the province
	 */
	public String getProvince() {
		return province;
	}

	/**
	 * @param province the province to set
	 */
	public void setProvince(String province) {
		this.province = province;
	}

	/**
	 * @return the provinceEqual
	 */
	public boolean isProvinceEqual() {
		return provinceEqual;
	}

	/**
	 * @param provinceEqual the provinceEqual to set
	 */
	public void setProvinceEqual(boolean provinceEqual) {
		this.provinceEqual = provinceEqual;
	}

	/**
	 * @return the city
	 */
	public String getCity() {
		return city;
	}

	/**
	 * @param city the city to set
	 */
	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * @return the cityEqual
	 */
	public boolean isCityEqual() {
		return cityEqual;
	}

	/**
	 * @param cityEqual the cityEqual to set
	 */
	public void setCityEqual(boolean cityEqual) {
		this.cityEqual = cityEqual;
	}

	/**
	 * @return the confirmTime
	 */
	public String getConfirmTime() {
		return confirmTime;
	}

	/**
	 * @param confirmTime the confirmTime to set
	 */
	public void setConfirmTime(String confirmTime) {
		this.confirmTime = confirmTime;
	}

	/**
	 * @return the confirmType
	 */
	public String getConfirmType() {
		return confirmType;
	}

	/**
	 * @param confirmType the confirmType to set
	 */
	public void setConfirmType(String confirmType) {
		this.confirmType = confirmType;
	}

	/**
	 * @return the confirmContent
	 */
	public String getConfirmContent() {
		return confirmContent;
	}

	/**
	 * @param confirmContent the confirmContent to set
	 */
	public void setConfirmContent(String confirmContent) {
		this.confirmContent = confirmContent;
	}

	/**
	 * @return the errTip
	 */
	public String getErrTip() {
		return errTip;
	}

	/**
	 * @param errTip the errTip to set
	 */
	public void setErrTip(String errTip) {
		this.errTip = errTip;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the toicp
	 */
	public String getToicp() {
		return toicp;
	}

	/**
	 * @param toicp the toicp to set
	 */
	public void setToicp(String toicp) {
		this.toicp = toicp;
	}

	/**
	 * @return the useLastLinkid
	 */
	public boolean isUseLastLinkid() {
		return useLastLinkid;
	}

	/**
	 * @param useLastLinkid the useLastLinkid to set
	 */
	public void setUseLastLinkid(boolean useLastLinkid) {
		this.useLastLinkid = useLastLinkid;
	}
	/**
	 * Items are equal when their ids are equal, whatever their criteria.
	 */
	@Override
	public boolean equals(Object o){
		if(o instanceof SecondConfirmItem){
			SecondConfirmItem anotherItem = (SecondConfirmItem)o;
			if(anotherItem.id.equals(id)){
				return true;
			}
		}
		return false;
	}
	@Override
	public int hashCode(){
		return id==null ? 0 : id.hashCode();
	}
	@Override
	public SecondConfirmItem clone(){
		SecondConfirmItem clone = new SecondConfirmItem(
				id, product, productEqual, spid, spidEqual, feecode, feecodeEqual, channelType,
				channelTypeEqual, channelGroup, channelGroupEqual, channelItem, channelItemEqual, 
				province, provinceEqual, city, cityEqual, confirmTime, confirmType, confirmContent,
				errTip, toicp, useLastLinkid
				);
		return clone;
	}
}
