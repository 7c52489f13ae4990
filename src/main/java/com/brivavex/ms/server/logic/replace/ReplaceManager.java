package com.brivavex.ms.server.logic.replace;

/**
 * 补充计费替换的配置管理（DefaultReplaceManager）。No caller uses its methods through this type.
 */
public interface ReplaceManager {
}
