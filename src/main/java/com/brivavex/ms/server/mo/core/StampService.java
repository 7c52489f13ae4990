package com.brivavex.ms.server.mo.core;

import com.brivavex.ms.message.MOMessage;

/**
 * 给MO消息打上订购关系标志的组件
 *
 */
public interface StampService {
    
    /**
     * 取得订购关键字<br>
     * <b>返回值：</b>本方法返回执行状态<br> 
     */
    public boolean stamp(MOMessage mo);

}
