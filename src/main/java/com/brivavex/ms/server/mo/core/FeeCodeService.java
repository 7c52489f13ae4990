package com.brivavex.ms.server.mo.core;

import com.brivavex.ms.message.MOMessage;

/**
 * 给MO消息引入feeCode的组件
 *
 */
public interface FeeCodeService {
    
    /**
     * 计费代码取得服务<br>
     * <b>返回值：</b>本方法返回执行状态<br> 
     */
    public boolean stampFeeCode(MOMessage mo);
}
