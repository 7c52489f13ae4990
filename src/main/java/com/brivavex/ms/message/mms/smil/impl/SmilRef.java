/*
 * Represents a SMIL ref element: media referenced by file name, with optional alt text. It
 * converts to and from a "ref" configuration node, and its src attribute serves as the file id. It
 * carries no region: setRegionName ignores its argument and getRegionName returns null.
 */
package com.brivavex.ms.message.mms.smil.impl;

import com.brivavex.ms.message.mms.smil.SmilRefData;
import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.ConfigurationException;
import com.brivavex.tools.configuration.DefaultConfiguration;

/**
 *用来定义媒体不能被识别的文件,即当phone不支持该换媒体类型的文件时就会显示改对象的文件名
 */
public class SmilRef implements SmilRefData{
    private String Alt = null;
    private String Src = null;

    /**
     * Protected, so instances come from inside the package, such as SmilManagerImpl.newRefData.
     */
    protected SmilRef() {

    }
    public Configuration getConfig() throws ConfigurationException {
           DefaultConfiguration ret = new DefaultConfiguration("ref","");
           if (Src != null) {
               ret.setAttribute("src", Src);
           }
           if (Alt != null) {
            ret.setAttribute("alt", Alt);
        }
           return ret;
    }

    /**
     * A missing alt is tolerated by swallowing the exception, while src has no catch, so any
     * failure reading it propagates.
     */
    public void configure(Configuration c) throws ConfigurationException {
        try{
              Alt = c.getAttribute("alt");
          }catch(ConfigurationException E){}
          Src = c.getAttribute("src");
    }


    public String getFileID() {
           return Src;
    }

    public String getAlt() {
           return Alt;
    }

    public void setFileID(String N) {
           Src = N;
    }

    public void setAlt(String N) {
           Alt = N;
    }

    public int getType() {
        // Type code for ref elements; SmilText returns 2.
        return 4;
    }
    public void setRegionName(String region) {

    }
    public String getRegionName(){
    	return null;
    }

}
