/*
 * Command-line tool that loads a mobile handset configuration and prints handset details, looked
 * up by user agent or by provider. main first picks the configuration: either the first existing
 * file from a fixed search list, or a copy downloaded to a fixed local path. It then builds the
 * manager, whose constructor parses that file into three in-memory tables: music type name to
 * index, provider names, and handset entries in file order. The chosen option runs lookups over
 * those tables, and print writes each result as one space-separated line. If the configuration
 * cannot be found or parsed, the process ends before any lookup runs.
 */
package com.brivavex.ms.authorize;

import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.DefaultConfigurationBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

public class MobileTypeShellManager {
    // music type name -> Integer index
    protected Hashtable m_htMusicTypes = new Hashtable();

    ///////////ArrayList<String>
    protected ArrayList m_oProviderList = new ArrayList();

    /**
     * MobileType entries in configuration order. Lookups return the first match, so an earlier
     * entry wins over a later one that also matches.
     */
    protected LinkedList m_ArrListTable = new LinkedList();

    public static void main(String args[]) throws Exception {
        // printHelpAndExit ends the process, so the args[0] reads below never run on an empty
        // array.
        if (args.length == 0 || args[0].equalsIgnoreCase("-h")) {
            printHelpAndExit();
        }

        String filename = "";
        // The letter n anywhere in the first argument selects download mode; without it the local
        // candidates are tried in order, starting with the mt.xconf system property. For example
        // "-un ua" downloads first and still runs the -u lookup, because the option tests below
        // only check the prefix.
        if (args[0].indexOf("n") < 0) {
            filename = System.getProperty("mt.xconf", "/usr/local/component/conf/mt.xconf");
            File file = new File(filename);
            if (!file.exists()) {
                filename = "/usr/local/airinbox-album/conf/mt.xconf";
                file = new File(filename);
                if (!file.exists()) {
                    filename = "/usr/local/album/conf/mt.xconf";
                    file = new File(filename);
                    if (!file.exists()) {
                        filename = "/usr/local/submms/conf/mobiletype.xconf";
                        file = new File(filename);
                        if (!file.exists()) {
                            filename = "/usr/local/airinbox-service/conf/mt.xconf";
                            file = new File(filename);
                            if (!file.exists()) {
                                filename = "/usr/local/bin/mt.xconf";
                                file = new File(filename);
                                if (!file.exists()) {
                                    filename = "/usr/local/waphome/conf/mt.xconf";
                                    file = new File(filename);
                                    if (!file.exists()) {
                                        filename = "/usr/local/mmschat/conf/mt.xconf";
                                        file = new File(filename);
                                        if (!file.exists()) {
                                            // Exits with status 0 when none of the candidates
                                            // exists, so no manager is built.
                                            printMessageAndExit("无法找到手机型号的配置文件，请使用-h参数，查询帮助");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // In download mode the response body is written to this fixed path, replacing any
            // earlier copy, and that path is then loaded like a local file.
            filename = "/.mt.xconf";
            File file = new File(filename);
            // The source address comes from the mt.xconf.url system property, with the built-in
            // default used only when the property is unset.
            URL url = new URL(System.getProperty("mt.xconf.url", "http://mobiletypes.example/YOUR_ACCESS_TOKEN/mt.jsp"));
            URLConnection connection = url.openConnection();
            InputStream is = connection.getInputStream();
            try {
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    int n = 0;
                    byte[] xml = new byte[1024];
                    // Copies in chunks of up to 1024 bytes until read reports end of stream.
                    while ((n = is.read(xml)) > 0) {
                        fos.write(xml, 0, n);
                    }
                } finally {
                    // The nested finally blocks close both the file and the network stream, even
                    // when the copy fails part way.
                    fos.close();
                }
            } finally {
                is.close();
            }
        }

        // The constructor ends the process with status 1 if the file cannot be loaded, so the code
        // below always has loaded tables.
        MobileTypeShellManager mtsm = new MobileTypeShellManager(filename);
        // Options match by prefix (indexOf(...) == 0), so any first argument starting with "-u" is
        // handled as -u.
        if (args[0].indexOf("-u") == 0) {
            if (args.length == 1) printMessageAndExit("参数不对，请用-h查询帮助");
            MobileType mt = mtsm.getMobileTypeByUserAgent(args[1]);
            // Arguments from index 2 onward are echoed at the end of the output line, after the
            // seven columns.
            print(args[1], mt, args, 2);
        } else if (args[0].indexOf("-U") == 0) {
            BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
            String s = null;
            while ((s = r.readLine()) != null) {
                // Splits each input line at the first space only: k[0] is the user agent and k[1],
                // if present, is echoed unchanged. For example "UA1 a b" gives k = {"UA1", "a b"}.
                String[] k = s.split(" ", 2);
                MobileType mt = mtsm.getMobileTypeByUserAgent(k[0]);
                print(k[0], mt, k, 1);
            }
        } else if (args[0].indexOf("-A") == 0) {
            MobileType[] mts = mtsm.getMobileTypes();
            for (int i = 0; i < mts.length; i++) {
                // Each configured entry is printed with its own user agent as the input column,
                // followed by args from index 1 onward.
                print(mts[i].getUserAgent(), mts[i], args, 1);
            }
        } else if (args[0].indexOf("-p") == 0) {
            if (args.length == 1) printMessageAndExit("参数不对，请用-h查询帮助");
            // An entry matches only when its provider is exactly equal to the argument, case
            // included; no match prints nothing.
            MobileType[] mts = mtsm.getMobileTypesByProvider(args[1]);
            for (int i = 0; i < mts.length; i++) {
                print(mts[i].getUserAgent(), mts[i], args, 2);
            }
        } else if (args[0].indexOf("-P") == 0) {
            BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
            String s = null;
            while ((s = r.readLine()) != null) {
                String[] k = s.split(" ", 2);
                MobileType[] mts = mtsm.getMobileTypesByProvider(k[0]);
                for (int i = 0; i < mts.length; i++) {
                    print(mts[i].getUserAgent(), mts[i], k, 1);
                }
            }
        } else if (args[0].indexOf("-h") == 0) {
            printHelpAndExit();
        } else {
            // Any first argument that matches no option prefix ends the process with a message
            // naming it.
            printMessageAndExit("不能识别的参数[" + args[0] + "]，请用-h参数查询使用方法");
        }
    }

    /**
     * Prints the message and exits with status 0, including when it reports bad arguments.
     */
    public static void printMessageAndExit(String message) {
        System.out.println(message);
        System.exit(0);
    }

    public static void printHelpAndExit() {
        System.out.println("Usage: mtsm [options]");
        System.out.println("Author: Alan Brook(abrook@mail.example) Cora Lind(clind@mail.example)");
        System.out.println("Version: 1.0");
        System.out.println("Options:");
        System.out.println("        -u useragent       ;列出给定的手机型号的信息");
        System.out.println("        -U                 ;从输入流读入数据列出给定的手机型号的信息,数据格式为useragent，以行分隔");
        System.out.println("        -A                 ;列出所有手机型号的信息");
        System.out.println("        -p provider        ;列出给定的手机厂商的所有的手机型号的信息");
        System.out.println("        -P                 ;从输入流读入数据列出给定的手机厂商的所有的手机型号的信息,数据格式为provider，以行分隔");
        System.out.println("        -h                 ;输出这个帮助");
        System.out.println("结果输出的格式:");
        System.out.println("    输入的型号 手机型号索引 手机型号名称 厂商名称 是否支持彩信 是否支持GRPS 是否支持JAVA 其他输入值");
        System.out.println("手机型号配置文件搜索路径:");
        System.out.println("    系统属性mt.xconf");
        System.out.println("    /usr/local/component/conf/mt.xconf");
        System.out.println("    /usr/local/airinbox-album/conf/mt.xconf");
        System.out.println("    /usr/local/album/conf/mt.xconf");
        System.out.println("    /usr/local/submms/conf/mobiletype.xconf");
        System.out.println("    /usr/local/airinbox-service/conf/mt.xconf");
        System.out.println("    /usr/local/bin/mt.xconf");
        System.out.println("    /usr/local/waphome/conf/mt.xconf");
        System.out.println("    /usr/local/mmschat/conf/mt.xconf");
        System.exit(0);
    }

    /**
     * Same column layout as the array overload below, but the trailing text is appended after one
     * space as a single string.
     */
    public static void print(String useragent, MobileType mt, String other) {
        if (mt != null) {

            System.out.println(useragent + " " + mt.getName() + " " + mt.getDisplayName() + " " + mt.getMobileProvider() + " " + (mt.isMmsSupport() ? "支持彩信" : "反对彩信") + " " + (mt.isGprsSupport() ? "支持GPRS" : "反对GPRS") + " " + (mt.isJavaSupport() ? "支持JAVA" : "反对JAVA") + " " + other);
        } else {
            System.out.println(useragent + " " + "不知道" + " " + "不知道" + " " + "不知道" + " " + "不知道" + " " + "不知道" + " " + "不知道" + " " + other);

        }
    }

    /**
     * Joins other[start..] with a space before each item and appends the result after the columns.
     * For example other = {"-u", "UA", "x", "y"} with start 2 gives " x y". When mt is null the
     * six detail columns are filled with the "unknown" placeholder, so every line has seven
     * columns.
     */
    public static void print(String useragent, MobileType mt, String[] other, int start) {
        StringBuffer others = new StringBuffer();
        for (int i = start; i < other.length; i++) {
            others.append(" " + other[i]);
        }

        if (mt != null) {

            System.out.println(useragent + " " + mt.getName() + " " + mt.getDisplayName() + " " + mt.getMobileProvider() + " " + (mt.isMmsSupport() ? "支持彩信" : "反对彩信") + " " + (mt.isGprsSupport() ? "支持GPRS" : "反对GPRS") + " " + (mt.isJavaSupport() ? "支持JAVA" : "反对JAVA") + others);
        } else {
            System.out.println(useragent + " " + "不知道" + " " + "不知道" + " " + "不知道" + " " + "不知道" + " " + "不知道" + " " + "不知道" + others);

        }
    }

    /**
     * Any load failure exits with status 1, so an instance only exists after one successful parse.
     */
    protected MobileTypeShellManager(String filename) {
        File file = new File(filename);
        boolean b = updateData(file);
        if (!b) {
            System.exit(1);
        }
    }

    /**
     * Loads music types, then providers, then handset entries, clearing each table just before
     * refilling it. Returns false for a missing path, a path that is not a regular file, or any
     * Throwable during parsing. A failure after a table was cleared leaves that table partly
     * filled.
     */
    protected boolean updateData(File MobileConfFile) {
        try {
            if (MobileConfFile == null || !MobileConfFile.exists() || !MobileConfFile.isFile()) {
                System.err.println("指定手机型号配置文件不存在");
                return false;
            }
            DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();

            Configuration c = builder.buildFromFile(MobileConfFile);

            ////////////////////load music types
            Configuration[] cc = c.getChild("music-types").getChildren("music-type");
            m_htMusicTypes.clear();
            // A null children array is treated as empty, so a missing section yields an empty
            // table.
            int iLength = (cc == null ? 0 : cc.length);
            for (int i = 0; i < iLength; i++) {
                String strName = cc[i].getAttribute("name", "").trim();
                int iValue = cc[i].getAttributeAsInteger("value", -1);
                // Entries with a blank name or a missing or negative value (default -1) are
                // skipped. For example name=" mp3 " with value="3" is stored as "mp3" with 3.
                if (strName.length() > 0 && iValue >= 0) {
                    m_htMusicTypes.put(strName, new Integer(iValue));
                }
            }
            ////////////////////load mobile provider
            m_oProviderList.clear();

            cc = c.getChild("mobile-providers").getChildren("mobile-provider");
            iLength = (cc == null ? 0 : cc.length);
            for (int i = 0; i < iLength; i++) {
                m_oProviderList.add(cc[i].getAttribute("name", "").trim());
            }
            ////////////////////load mobile types
            cc = c.getChild("mobile-types").getChildren("mobile-type");
            m_ArrListTable.clear();
            iLength = (cc == null ? 0 : cc.length);
            for (int i = 0; i < iLength; i++) {
                // Each MobileType reads its own fields from its configuration element.
                MobileType mt = new MobileType(cc[i]);
                m_ArrListTable.add(mt);
            }

            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns -1 for a null key or an unknown name. Stored values are never negative, so -1 cannot
     * be mistaken for a real index.
     */
    public int getMusicTypeIndex(String key) {
        if (key == null) return -1;
        Integer oInt = (Integer) m_htMusicTypes.get(key);
        if (oInt != null) {
            return oInt.intValue();
        }
        return -1;
    }

    public MobileType getMobileTypeByName(String name) {
        if (name == null) return null;

        // Linear scan that returns the first entry whose name is exactly equal, or null if none
        // matches.
        for (int i = 0; i < m_ArrListTable.size(); i++) {
            MobileType oType = (MobileType) m_ArrListTable.get(i);
            if (oType.getName().equals(name)) {
                return oType;
            }
        }
        return null;
    }

    public MobileType getMobileTypeByUserAgent(String useragent) {
        if (useragent == null) return null;

        for (int i = 0; i < m_ArrListTable.size(); i++) {
            MobileType oType = (MobileType) m_ArrListTable.get(i);
            // Returns the first entry in configuration order whose matchesUA accepts the string,
            // or null if none does.
            if (oType.matchesUA(useragent)) {
                return oType;
            }
        }
        return null;
    }

    /**
     * 返回所有的手机型号
     *
     * @return MobileType[]
     */
    public MobileType[] getMobileTypes() {
        return (MobileType[]) m_ArrListTable.toArray(new MobileType[0]);
    }

    /**
     * 返回所有支持的MusicType，第一个数据 为type 的名称列表，第二个数据为 对应的id 集合
     *
     * @return String[][]
     */
    public String[][] getMusicTypeList() {
        // Parallel rows: row 0 holds the names and row 1 the values as decimal strings at the same
        // positions. For example {"mp3"=3} gives {{"mp3"}, {"3"}}. The order is the Hashtable's
        // iteration order, not file order.
        String strRetArr[][] = new String[2][];
        strRetArr[0] = (String[]) m_htMusicTypes.keySet().toArray(new String[0]);
        int iLength = (strRetArr[0] == null ? 0 : strRetArr[0].length);
        strRetArr[1] = new String[iLength];
        for (int i = 0; i < iLength; i++) {
            strRetArr[1][i] = ((Integer) m_htMusicTypes.get(strRetArr[0][i])).toString();
        }
        return strRetArr;
    }

    /**
     * Returns the same names as row 0 of getMusicTypeList, gathered through the key enumeration
     * instead.
     */
    public String[] getMusicTypes() {
        ArrayList mulist = new ArrayList();
        Enumeration e = m_htMusicTypes.keys();
        while (e.hasMoreElements()) {
            String strKey = (String) e.nextElement();
            mulist.add(strKey);
        }
        return (String[]) mulist.toArray(new String[0]);
    }

    /**
     * 返回所有的手机厂商列表
     *
     * @return String[]
     */
    public String[] getMobileTypeProviders() {
        // A new array is built on each call from the current provider list.
        return (String[]) m_oProviderList.toArray(new String[0]);
    }

    /**
     * 返回指定手机厂商的所有的手机型号
     *
     * @param strProvider String
     * @return MobileType[]
     */
    public MobileType[] getMobileTypesByProvider(String strProvider) {

        // A null provider gives an empty array rather than null, so callers can loop over the
        // result without a check.
        if (strProvider == null) {
            return new MobileType[0];
        }

        ArrayList arrtmpMT = new ArrayList();
        for (int i = 0; i < m_ArrListTable.size(); i++) {
            MobileType oType = (MobileType) m_ArrListTable.get(i);
            if (oType.getMobileProvider().equals(strProvider)) {
                arrtmpMT.add(oType);
            }
        }
        return (MobileType[]) arrtmpMT.toArray(new MobileType[0]);

    }
}
