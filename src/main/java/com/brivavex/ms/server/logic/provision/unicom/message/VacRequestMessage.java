package com.brivavex.ms.server.logic.provision.unicom.message;

/**
 * 联通VAC通知请求（VacServer的参数类型）。
 */
public class VacRequestMessage {
}
