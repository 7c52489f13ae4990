/*
 * Keeps two lowercase word lists read from classpath text files and uses them to check messages or
 * mask words in them. getInstance creates one shared instance. Its constructor loads each file
 * once and registers a watchdog listener that reloads that file when it changes. One list drives
 * detection and the other drives masking with "*". Each list also serves as its own lock: readers
 * and load synchronize on the list object, so a check sees either the whole old content or the
 * whole new content.
 */
package com.brivavex.ms.authorize;

import com.brivavex.tools.text.StringUtil;
import com.brivavex.tools.watchdog.ConfigFileChangedAdapter;
import com.brivavex.tools.watchdog.ConfigFileChangedListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 用于进行过滤
 *
 */
public class ProhibitWordManager {

    protected static Logger logger = Logger.getLogger(ProhibitWordManager.class);

    /**
     * volatile so that the unlocked first check in getInstance sees a fully constructed instance.
     */
    private static volatile ProhibitWordManager myself = null;
    
    private final static String PROHIBIT_FILE_PATH = "prohibitword.txt";
    private final static String PROHIBIT_REPLACE_FILE_PATH = "prohibitword_replace.txt";
    
    private final static String REPLACE_WORLD = "*";

    /**
     * Each list is guarded by synchronizing on the list itself; load swaps in new contents under
     * that same lock.
     */
    private List<String> prohibitWordList = new ArrayList<String>(2000);
    private List<String> prohibitWordReplaceList = new ArrayList<String>(2000);

    private ConfigFileChangedListener cclProhibit;
    private ConfigFileChangedListener cclProhibitReplace;
    
    /**
     * The second check inside the lock stops two threads from both constructing an instance, which
     * would register the file listeners twice.
     */
    public static ProhibitWordManager getInstance(){
        if(null != myself) {
            return myself;
        }
        synchronized (ProhibitWordManager.class) {
            if(null != myself) {
                return myself;
            }
            myself = new ProhibitWordManager();
        }
        return myself;
    }
    
    public boolean hasProhibitWord(String message){
        // A null message is reported as containing a prohibited word.
        if (message == null)
            return true;
                
        // load stores words in lowercase, so lowercasing the message makes the match ignore case.
        // For example "ABC" matches a stored "abc".
        message = message.toLowerCase();
        synchronized (prohibitWordList) {
            for(int i=0; i<prohibitWordList.size() ; i++ ) {
                String word = prohibitWordList.get(i);
                if(message.indexOf(word) != -1) {
                    if (logger.isDebugEnabled())
                        logger.debug("[ProhibitWordManager] [ProhibitWord] [" 
                                + message + "] [" 
                                + word + "]");
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Stops at the first matching word and sets resultCode 1 with that word; otherwise the result
     * stays at 0 and "". resultWord is the original message, not lowercased, and stays null for a
     * null input.
     */
    public ProhibitResult hasProhibitWordEx(String message){
        String tmpmsg = (message == null)?"":message.toLowerCase();
        
        ProhibitResult pr = new ProhibitResult();
        synchronized (prohibitWordList) {
            for(int i=0; i<prohibitWordList.size() ; i++ ) {
                String word = prohibitWordList.get(i);
                if(tmpmsg.indexOf(word) != -1) {
                    pr.setResultCode(1);
                    pr.setProhibitWord(word);
                    break;
                }
            }
        }
        pr.setResultWord(message);
        return pr;
    }
    
    /**
     * The message is not lowercased here, while the stored words are. Words are applied in file
     * order, each one to the output of the previous replacement.
     */
    public String replaceProhibitWord(String message){
        if (message == null)
            return message;
        
        synchronized (prohibitWordReplaceList) {
            for(int i=0; i<prohibitWordReplaceList.size() ; i++ ) {
                String word = prohibitWordReplaceList.get(i);
                System.out.println(word);
                message = StringUtil.replace(message, word, REPLACE_WORLD);            
            }
        }
        return message;
    }
    
    public ProhibitResult replaceProhibitWordEx(String message){
        if (message == null)
            message = "";
        
        ProhibitResult pr = new ProhibitResult();
        synchronized (prohibitWordReplaceList) {
            for(int i=0; i<prohibitWordReplaceList.size() ; i++ ) {
                String word = prohibitWordReplaceList.get(i);
                // Each hit appends "," plus the word, starting from "", so hits "ab" then "cd"
                // give ",ab,cd". Later words are searched in text that earlier words have already
                // masked.
                if(message.indexOf(word) != -1) {
                    pr.setResultCode(1);
                    pr.setProhibitWord(pr.getProhibitWord()+","+word);
                    message = StringUtil.replace(message, word, REPLACE_WORLD);
                }
            }
        }
        // resultWord holds the masked text; resultCode stays 0 when no word was found.
        pr.setResultWord(message);
        return pr;
    }
    
    /**
     * Result of a check: resultCode 1 means a word was hit, prohibitWord names the hit or hits,
     * and resultWord carries the message text.
     */
    public static class ProhibitResult {
        private int resultCode = 0; //0正确,非0其他
        private String prohibitWord = ""; //命中违禁词汇
        private String resultWord;

        public int getResultCode() {
            return resultCode;
        }

        public void setResultCode(int resultCode) {
            this.resultCode = resultCode;
        }

        public String getProhibitWord() {
            return prohibitWord;
        }

        public void setProhibitWord(String prohibitWord) {
            this.prohibitWord = prohibitWord;
        }

        public String getResultWord() {
            return resultWord;
        }

        public void setResultWord(String resultWord) {
            this.resultWord = resultWord;
        }
    }
    
    private ProhibitWordManager(){
        init();
    }
    
    /**
     * For each file: find it through the class loader, register a reload listener with the
     * watchdog adapter, then load it once right away. If the resource is missing, a warning is
     * logged and the list stays empty, so detection finds nothing and masking returns the text
     * unchanged.
     */
    private void init(){
        ConfigFileChangedAdapter watchdogAdapter = ConfigFileChangedAdapter.getInstance();
        URL url = null;
        url = getClass().getClassLoader().getResource(PROHIBIT_FILE_PATH);
        if(null != url) {
            File file = new File(url.getPath());
            cclProhibit = new ConfigFileChangedListener(){
                public void fileChanged(File file) {
                    load(file,prohibitWordList);
                }
            };
            watchdogAdapter.addListener(file, cclProhibit);
            load(file,prohibitWordList);
        }else {
            logger.warn("[warn] [ProhibitWordManager] [load ProhibitWord error] [cannot find " + PROHIBIT_FILE_PATH + " in classpath]");
        }
        
        url = getClass().getClassLoader().getResource(PROHIBIT_REPLACE_FILE_PATH);
        if(null != url) {
            File file = new File(url.getPath());
            cclProhibitReplace = new ConfigFileChangedListener(){
                public void fileChanged(File file) {
                    load(file,prohibitWordReplaceList);
                }
            };
            watchdogAdapter.addListener(file, cclProhibitReplace);
            load(file,prohibitWordReplaceList);
        }else {
            logger.warn("[warn] [ProhibitWordManager] [load ProhibitWordManager error] [cannot find " + PROHIBIT_REPLACE_FILE_PATH + " in classpath]");
        }
        
    }
    
    /**
     * Reads one word per line, trimmed and lowercased, and skips blank lines. i counts the kept
     * lines and is logged with the elapsed milliseconds and the new list size.
     */
    private void load(File configFile,List<String> list) {    
        long now = System.currentTimeMillis();
        logger.info("[ProhibitWordManager load file] [begin]");
        FileReader fr = null;
        BufferedReader in = null;
        int i = 0;
        // The list is replaced after reading, so a read error leaves only the lines read before
        // the failure.
        List<String> loaded = new ArrayList<String>();
        try {
            fr = new FileReader(configFile);
            in = new BufferedReader(fr);                
            String line = null;
            while((line = in.readLine())!=null){
                line = line.trim().toLowerCase();
                if (("").equals(line))
                    continue;                
                loaded.add(line);
                i++;
            }
        }catch (Exception e) {
            logger.error("[ProhibitWordManager load file] [error]", e);
            e.printStackTrace(System.err);
        }finally{
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error("[ProhibitWordManager close BufferedReader][error]", e);
                    e.printStackTrace(System.err);
                }
            }
            if(fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    logger.error("[ProhibitWordManager close FileReader][error]", e);
                    e.printStackTrace(System.err);
                }
            }
        }
        // A file that cannot be opened gives an empty list after the swap.
        synchronized (list) {
            list.clear();
            list.addAll(loaded);
        }
        now = System.currentTimeMillis() - now;
        logger.info("[ProhibitWordManager load file] [end][" + i + "]["+ now + "ms] [size:" + list.size() + "]");     
    }

    /**
     * Builds the instance, which loads both files, and prints the masking result for a sample
     * message.
     */
    public static void main(String[] args) {
        ProhibitWordManager pwm = getInstance();
        System.out.println(pwm.replaceProhibitWordEx("欢迎进入本机拇指世界,请您回复数字进入:11、劲爆铃音库，16、哈哈乐园。北韩"));
    }

}
