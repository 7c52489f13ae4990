/*
 * Holds one duplicate-MO rule as public fields, with value equality over all of them and a
 * one-line text form for logs.
 */
package com.brivavex.ms.server.logic.duplicatemo;

import java.util.Objects;

/**
 * 一条重复上行规则：匹配的上行（spid、渠道前缀、省、市）同一用户同一内容每天超过maxCount条后只做状态处理，
 * 第maxCount+1条回复mtContent。
 */
public class DuplicateRule {

	/**
	 * The string fields start as "", so a rule built without setting them still compares and
	 * prints without nulls.
	 */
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
		return maxCount == r.maxCount && Objects.equals(id, r.id) && Objects.equals(channel, r.channel) && Objects.equals(mtContent, r.mtContent)
				&& Objects.equals(desc, r.desc) && Objects.equals(prov, r.prov) && Objects.equals(city, r.city) && Objects.equals(spid, r.spid);
	}

	public int hashCode() {
		// Only id and maxCount are hashed; rules that are equal share both, so the hash stays
		// consistent with equals.
		return Objects.hashCode(id) * 31 + maxCount;
	}

	public String toString() {
		return "[id:" + id + "] [channel:" + channel + "] [spid:" + spid + "] [prov:" + prov + "] [city:" + city
				+ "] [maxcount:" + maxCount + "] [mtcontent:" + mtContent + "] [desc:" + desc + "]";
	}
}
