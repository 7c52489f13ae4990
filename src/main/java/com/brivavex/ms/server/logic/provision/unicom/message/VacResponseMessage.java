package com.brivavex.ms.server.logic.provision.unicom.message;

/**
 * 联通VAC通知响应（VacServer的返回类型）。
 */
public class VacResponseMessage {
}
