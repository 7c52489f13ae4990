/*
 * Contract for the promotion rule store. It offers add, get, update, delete and list operations
 * for four record kinds: product groups, operations, general items and spec items. It adds lookups
 * of general items by product group, by province and by many criteria. promotionDo takes an
 * MTMessage, returns an MTMessage and may throw MSException.
 */
package com.brivavex.ms.server.logic.promotion;

import com.brivavex.ms.exception.MSException;
import com.brivavex.ms.message.MTMessage;

/**
 * 推广规则的接口
 * 
 *
 */
public interface PromotionManager {
        
    public ProductGroupItem addProductGroupItem(ProductGroupItem pgitem);
    public ProductGroupItem getProductGroupItem(String pgid);
    public ProductGroupItem updateProductGroupItem(ProductGroupItem pgitem);
    public boolean delProductGroupItem(String pgid);
    public ProductGroupItem[] getProductGroupItems();
    
    public OperationItem addOperationItem(OperationItem operitem);
    public OperationItem getOperationItem(String oiid);
    public OperationItem updateOperationItem(OperationItem operitem);
    public boolean delOperationItem(String oiid);
    public OperationItem[] getOperationItems();
    
    public GeneralItem addGeneralItem(GeneralItem genitem);
    public GeneralItem getGeneralItem(String giid);
    public GeneralItem updateGeneralItem(GeneralItem genitem);
    public boolean delGeneralItem(String giid);
    public GeneralItem[] getGeneralItems();
    public GeneralItem[] getGeneralItemsByPG(String pgid);
    public GeneralItem[] getGeneralItemsByProv(String province);
    /**
     * Takes twelve criteria named after fields of PromotionItem and GeneralItem, in that order.
     * How empty or null criteria match is left to each implementation.
     */
    public GeneralItem[] getGeneralItemsByMulti(String product, String spId,String province,String city,String channelcategroy,String channelgroup,String channelitem,String toicp,String actiontype,String actionitem,String operationitem,String feecategory);
    
    
    public SpecItem addSpecItem(SpecItem specitem);
    public SpecItem getSpecItem(String siid);
    public SpecItem updateSpecItem(SpecItem specitem);
    public boolean delSpecItem(String siid);
    public SpecItem[] getSpecItems();
    
    
    public MTMessage promotionDo(MTMessage msg)throws MSException;
}
