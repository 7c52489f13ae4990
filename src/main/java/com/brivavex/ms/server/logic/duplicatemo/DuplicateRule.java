package com.brivavex.ms.server.logic.duplicatemo;

/**
 * 一条重复上行规则：匹配的上行（spid、渠道前缀、省、市）同一用户同一内容每天超过maxCount条后只做状态处理，
 * 第maxCount+1条回复mtContent。
 */
public class DuplicateRule {

	public String id = "";

	public String channel = "";

	public String mtContent = "";

	public String desc = "";

	public String prov = "";

	public String city = "";

	public String spid = "";

	public int maxCount;

	/**
	 * Rules are equal when every field is.
	 */
	public boolean equals(Object o) {
		if(!(o instanceof DuplicateRule)) return false;
		DuplicateRule r = (DuplicateRule)o;
		return maxCount == r.maxCount && eq(id, r.id) && eq(channel, r.channel) && eq(mtContent, r.mtContent)
				&& eq(desc, r.desc) && eq(prov, r.prov) && eq(city, r.city) && eq(spid, r.spid);
	}

	public int hashCode() {
		return (id == null ? 0 : id.hashCode()) * 31 + maxCount;
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public String toString() {
		return "[id:" + id + "] [channel:" + channel + "] [spid:" + spid + "] [prov:" + prov + "] [city:" + city
				+ "] [maxcount:" + maxCount + "] [mtcontent:" + mtContent + "] [desc:" + desc + "]";
	}
}
