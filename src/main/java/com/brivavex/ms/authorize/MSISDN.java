/*
 * Represents a mobile number with a type code and an optional pseudo code. Construction normalizes
 * the number: it trims, drops a leading +86 or 86, cuts at the first NUL character, and removes
 * hyphens and spaces. check then rejects empty or non-digit numbers and any type code other than
 * the four constants. The number and type setters re-run check. equals compares number, type and
 * pseudo code, while hashCode uses only number and type.
 */
package com.brivavex.ms.authorize;

import java.io.Serializable;

/**
 * 手机号码实体，标志号码是真实的还是虚拟的。
 */
public final class MSISDN implements Serializable {
	private static final long serialVersionUID = -6518436751538885499L;
	/**
	 * 此号码为真实号码
	 */
	public static final int CMPP_USER_MOBILE_TYPE_REAL = 0;
	/**
	 * 非真实号码
	 */
	public static final int CMPP_USER_MOBILE_TYPE_UNREAL = 1;
	/**
	 * 此号码为虚拟号码
	 */
	public static final int CMPP_USER_MOBILE_TYPE_VIRTUAL = 2;
	/**
	 * 此号码同时代表真实号码和虚拟号码
	 */
	public static final int CMPP_USER_MOBILE_TYPE_BOTH_REAL_AND_PSEUDO = 4;

	private String userMobile;
	private int userMobileType;
	private String pseudoCode;

	/**
	 * 去掉首尾空白和开头的+86或86，并截断到第一个空字符
	 * @param mobileNumber 手机号码
	 * @return  手机号码
	 */
	public static String normalizeMobile(String mobileNumber)
	{
		// A null argument throws NullPointerException here.
		mobileNumber = mobileNumber.trim();
		if(mobileNumber.startsWith("+86"))
			mobileNumber = mobileNumber.substring(3);
		else if(mobileNumber.startsWith("86"))
			mobileNumber = mobileNumber.substring(2);
		
		char[] chars = mobileNumber.toCharArray();
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<chars.length;i++)
		{
			if(chars[i] == 0)
				break;
			sb.append(chars[i]);
		}
		return sb.toString();
	}

	public MSISDN(String userMobile) {
		this(userMobile, CMPP_USER_MOBILE_TYPE_REAL);
	}

	/**
	 * Prefix stripping runs in normalizeMobile, again here and again in check, so a repeated
	 * prefix can go more than once: "8686123" loses one 86 in normalizeMobile and another here,
	 * giving "123". Likewise "+86 12-34" becomes "1234".
	 */
	public MSISDN(String userMobile, int userMobileType) {
		this.userMobileType = userMobileType;

		// 去掉+86等国家代码前缀
		this.userMobile = normalizeMobile(userMobile);

		if (this.userMobile != null) {
			this.userMobile = this.userMobile.trim();
			if (this.userMobile.startsWith("+86"))
				this.userMobile = this.userMobile.substring("+86".length());
			else if (this.userMobile.startsWith("86"))
				this.userMobile = this.userMobile.substring("86".length());

			if (this.userMobile.indexOf('-') != -1) {
				this.userMobile = this.userMobile.replace("-", "");
			}
			
			if (this.userMobile.indexOf(' ') != -1) {
				this.userMobile = this.userMobile.replace(" ", "");
			}
		}
		check();
	}

	private void check() {
		if (userMobile != null) {
			userMobile = userMobile.trim();
			if (userMobile.startsWith("+86"))
				userMobile = userMobile.substring("+86".length());
			else if (userMobile.startsWith("86"))
				userMobile = userMobile.substring("86".length());

			if (userMobile.indexOf('-') != -1) {
				userMobile = userMobile.replace("-", "");
			}
			
			if (userMobile.indexOf(' ') != -1) {
				userMobile = userMobile.replace(" ", "");
			}
		}
		
		// A number that is empty after normalization, such as the input "+86", is rejected here.
		if (userMobile == null || userMobile.trim().length() == 0) {
			throw new IllegalArgumentException("user mobile is empty!");
		}

		char[] chars = userMobile.toCharArray();

		for (int i = 0; i < chars.length; i++) {
			// Character.isDigit accepts any Unicode decimal digit, not only ASCII 0-9.
			if (!Character.isDigit(chars[i])) {
				throw new IllegalArgumentException(
						"user mobile contains non-digit character at index ["
								+ i + "] for [" + userMobile + "]");
			}
		}

		// Allowed type codes are 0, 1, 2 and 4; 3 and every other value throw.
		if (userMobileType != CMPP_USER_MOBILE_TYPE_REAL
				&& userMobileType != CMPP_USER_MOBILE_TYPE_UNREAL
				&& userMobileType != CMPP_USER_MOBILE_TYPE_VIRTUAL
				&& userMobileType != CMPP_USER_MOBILE_TYPE_BOTH_REAL_AND_PSEUDO) {
			throw new IllegalArgumentException("user mobile type ["
					+ userMobileType + "] is invalid. please see MSISDN doc.");
		}
	}

	public String getUserMobile() {
		return userMobile;
	}

	public void setUserMobile(String userMobile) {
		this.userMobile = userMobile;
		check();
	}

	public int getUserMobileType() {
		return userMobileType;
	}

	public void setUserMobileType(int userMobileType) {
		this.userMobileType = userMobileType;
		check();
	}

	public String getPseudoCode() {
		return pseudoCode;
	}

	public void setPseudoCode(String pseudoCode) {
		this.pseudoCode = pseudoCode;
	}
	
	public boolean isRealMobile()
	{
		return getUserMobileType() == MSISDN.CMPP_USER_MOBILE_TYPE_REAL;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MSISDN))
			return false;
		MSISDN objmessage = (MSISDN) obj;
		if (!this.getUserMobile().equals(objmessage.getUserMobile()))
			return false;

		if (this.getUserMobileType() != objmessage.getUserMobileType())
			return false;
		
		// Two null pseudo codes match; one null and one non-null do not.
		if(this.getPseudoCode() != null && objmessage.getPseudoCode() == null)
			return false;
		if(this.getPseudoCode() == null && objmessage.getPseudoCode() != null)
			return false;
		if(this.getPseudoCode() != null && objmessage.getPseudoCode() != null && !this.getPseudoCode().equals(objmessage.getPseudoCode()))
			return false;

		return true;
	}

	@Override
	public String toString()
	{
		return this.getUserMobile();
	}

	@Override
	public int hashCode() {
		// Concatenates the number and type as text, so "1234" with type 2 hashes "12342". Leaving
		// out the pseudo code still gives equal objects equal hashes, because equals requires the
		// same number and type.
		return ((this.getUserMobile() + this.getUserMobileType())).hashCode();
	}

}
