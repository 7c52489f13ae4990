/*
 * Declares no methods, only the ROLE name string constant.
 */
package com.brivavex.ms.server.logic.provision.unicom;

/**
 * 退出反向接口。
 *
 */
public interface QuitReverse {

	public static final String ROLE = "sms.provision.unicom.QuitReverse";
}
