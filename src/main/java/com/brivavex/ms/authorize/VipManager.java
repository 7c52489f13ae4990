/*
 * Decides whether a mobile number is a VIP, and also works as a command-line tool that reads
 * numbers from standard input. VIP status comes from the shared MobileClient lookup, and a
 * per-user bitmask of business lines is matched by the static isVipUser(int,int) rule. getInstance
 * returns the instance that init registered, so init must run before anything relies on
 * getInstance. main configures logging, parses the options, builds and registers an instance, then
 * handles each input line as a number, an optional type column and an optional description,
 * dispatching by the -opt value.
 */
package com.brivavex.ms.authorize;

import com.brivavex.tools.dbpool.ConnectionPool;
import com.brivavex.tools.dbpool.ConnectionPoolManager;
import com.brivavex.tools.query.net.MobileClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class VipManager {

	/**
	 * Each BUSINESS_TYPE_ value is a single bit, so several can be OR-ed into one mask; for
	 * example SMS|MMS = 2|4 = 6.
	 */
	public final static int BUSINESS_TYPE_GLOBE = (1<<0); //全网
	public final static int BUSINESS_TYPE_SMS = (1<<1); //短信
	public final static int BUSINESS_TYPE_MMS = (1<<2); //彩信
	public final static int BUSINESS_TYPE_IVR = (1<<3); //语音
	public final static int BUSINESS_TYPE_WAP = (1<<4); //WAP
	public final static int BUSINESS_TYPE_COLORRING = (1<<5); //彩铃
	public final static int BUSINESS_TYPE_KJAVA = (1<<6); //KJava
	public final static int BUSINESS_TYPE_XIAOHAO = (1<<7); //小号
	
	protected static Logger logger = Logger.getLogger(VipManager.class);
	private ConnectionPoolManager poolManager;
	private ConnectionPool pool;


	private final static String QUERY_VIP_SQL = "SELECT * FROM VIP_USER WHERE mobile= ?";
	private final static String INSERT_VIP_SQL = "INSERT INTO VIP_USER (mobile,businessType,description) VALUES(?,?,?) ";
	private final static String UPDATE_VIP_SQL = "UPDATE VIP_USER SET businessType=? ,description=? WHERE mobile = ?";
	
	private String driver = "";
	private String url = "";
	private String username = "";
	private String password = "";
	private int maxCon = 0;
	private int idleTimeout = 0;
	private int checkoutTimeout = 0;
	
	/**
	 * One client is created at class load and shared by every instance; the VIP answer comes from
	 * querySafe(mobile).isVip().
	 */
	private static MobileClient mc = MobileClient.getInstance();
	private static VipManager myself = null;

	/**
	 * 获取VipManager的实例
	 * @return
	 */
	public static VipManager getInstance() {
		// Returns null until some instance's init has run.
		return myself;
	}
	
	/**
	 * 初始化，目前只登记当前实例
	 * @throws Exception
	 */
	public void init() throws Exception {
		// A later init on another instance replaces the registered one.
		myself = this;
	}
	
	/**
	 * 判断用户是不是VIP用户
	 * @param mobile
	 * @param businessType 业务类型，请使用BUSINESS_TYPE_xxx 指定
	 * @return
	 */
	public boolean isVipUser(String mobile, int businessType) {
		// The result depends only on the client lookup for the number; businessType does not
		// change it.
		return mc.querySafe(mobile).isVip();
	}
	public boolean isVipUser(VipUser vu, int businessType) {
		// Both conditions must hold: the client lookup must say VIP, and the stored mask must
		// cover the requested type. Because of &&, the mask is checked only when the lookup is
		// true. A null vu throws NullPointerException.
		return mc.querySafe(vu.mobile).isVip() && isVipUser(vu.businessType, businessType);
	}
	/**
	 * 0x80 is the XIAOHAO bit and 0x01 is the GLOBE bit; either one grants every business type.
	 * Otherwise every requested bit must be set in vipType.
	 */
	public static boolean isVipUser(int vipType, int businessType){
		boolean ret = false;
		//如果是小号用户，直接返回true
		if((vipType & 0x80) == 0x80) {
			ret = true;
		}else if((vipType &0x01) == 0x01) { //如果是全网用户也直接返回true
			ret = true;
		} else {
			// Example: vipType 6 (SMS|MMS) with businessType 2 gives 6&2 = 2, so true; with 8 it
			// gives 0, so false. businessType 0 always passes here.
			ret = ((vipType & businessType) == businessType);
		}
		return ret;
	}
	/**
	 * 判断用户是不是VIP用户
	 * @param mobile
	 * @return
	 */
	public boolean isVipUser(String mobile) {
		// Delegates with GLOBE, so the answer is the same client lookup as the two-argument form.
		return isVipUser(mobile, BUSINESS_TYPE_GLOBE);
	}

	/**
	 * 增加一个VIP用户
	 * @param mobile 手机号
	 * @param businessType 业务类型
	 * @param description 增加说明
	 * @return
	 */
	public boolean addVipUser(String mobile, int businessType, String description) {
		
		return true;
	}
	public int getVipUserType(String mobile) {
		VipUser vipUser = getVipUser(mobile);
		// 0 means no business bits: it is returned when getVipUser finds no record.
		int type = 0;
		if(vipUser != null) {
			type = vipUser.businessType;
		}
		return type;
	}
	public VipUser getVipUser(String mobile) {
		
		return null;
		
	}

	/**
	 * 删除一个VIP用户的业务类型设置
	 * @param mobile
	 * @param businessType
	 * @param description
	 * @return
	 */
	public boolean deleteVipUser(String mobile, int businessType, String description) {
		return true;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Holds one user's number, business-type mask and description. It is a non-static inner class,
	 * so an instance needs an enclosing VipManager.
	 */
	class VipUser {
		/**手机号码**/
		public String mobile;
		/**业务类型**/
		public int businessType;
		/**描述**/
		public String description;
	}
	
	
	public static void printHelp() {
		System.out.println("Usage: cat vip.txt | vip.sh [options]");
		System.out.println("Author: Li Ming");
		System.out.println("Version: 1.0");
		System.out.println("Options:");
		System.out.println("        -opt import,verify   必填项, import导入和verify验证VIP用户");
		System.out.println("        -driver driver       选填项，VIP数据库驱动");
		System.out.println("        -url url             选填项，VIP数据库URL");
		System.out.println("        -user username       选填项，VIP数据库用户名");
		System.out.println("        -pwd password        选填项，VIP数据库密码");
		System.out.println("        -sep separator       选填项，准备导入VIP数据文件中每行数据的分隔符,默认情况为半角逗号,");
		System.out.println("        -type type           选填项，如果数据文件为一列，可以用type指定VIP的业务线，全网=1，短信=2，彩信=4");
		System.out.println("        -desp description    选填项,可以用desp指定VIP的原因描述");
	}
	public static void main(String[] args) {
		Properties props = new Properties();
		// Logging is set up in code: only ERROR and above go to the console, with a level and
		// timestamp prefix, so info and debug output from the classes used is dropped.
		props.setProperty("log4j.rootLogger", "ERROR,A");
		props.setProperty("log4j.appender.A", "org.apache.log4j.ConsoleAppender");
		props.setProperty("log4j.appender.A.layout","org.apache.log4j.PatternLayout");
		props.setProperty("log4j.appender.A.layout.ConversionPattern","[%p] %-d{yyyy-MM-dd HH:mm:ss} %m%n");
		PropertyConfigurator.configure(props);

		// With no arguments, prints help and exits with status 0.
		if(args.length == 0) {
			printHelp();
			System.exit(0);
		}
		String driver = "org.gjt.mm.mysql.Driver";
		String url = "jdbc:mysql://203.0.113.10:3306/vip";
		String username = "";
		String password = "";
		String separator = ",";
		int businessType = 0;
		String description = null;
		String opt = null;
		// Each option takes the next argument through ++i. The i < args.length - 1 guard means an
		// option in last position with no value is ignored, and unknown arguments are skipped. A
		// non-numeric -type value throws NumberFormatException out of main.
		for(int i=0; i<args.length; i++) {
			if (args[i].equals("-driver") && i < args.length - 1) {
				driver = args[++i];
			} else if (args[i].equals("-url") && i < args.length - 1) {
				url = args[++i];
			} else if (args[i].equals("-user") && i < args.length - 1) {
				username = args[++i];
			} else if (args[i].equals("-pwd") && i < args.length - 1) {
				password = args[++i];
			} else if (args[i].equals("-sep") && i < args.length - 1) {
				separator = args[++i];
			} else if (args[i].equals("-type") && i < args.length - 1) {
				businessType = Integer.parseInt(args[++i]);
			} else if (args[i].equals("-desp") && i < args.length - 1) {
				description = args[++i];
			} else if (args[i].equals("-opt") && i < args.length - 1) {
				opt = args[++i];
			} else if (args[i].equals("-help") || args[i].equals("-h")) {
				printHelp();
				System.exit(0);
			}
		}
		// -opt is required; without it the tool prints help and exits.
		if(opt == null) {
			printHelp();
			System.exit(0);
		}
		VipManager vm = new VipManager();
		vm.setDriver(driver);
		vm.setUrl(url);
		vm.setUsername(username);
		vm.setPassword(password);
		try {
			vm.init();
		}catch(Exception e) {
			e.printStackTrace();
			// A failed init prints the stack trace and exits with status 0.
			System.exit(0);
		}
		InputStream in = System.in;
		Reader reader = new InputStreamReader(in);
		BufferedReader br = new BufferedReader(reader);
		String line = null;
		String mobile = null;
		try {
			// Reads until end of input, one number per line.
			while ((line = br.readLine()) != null) {
				// Limit 3 keeps any further separators inside the description, so "138,2,a,b"
				// gives ["138","2","a,b"]. String.split treats the separator as a regular
				// expression. An empty line gives [""], so an empty number is processed.
				String[] temp = line.trim().split(separator, 3);
				// businessType and description are not reset per line. Fewer columns, or an
				// unparsable type column, keep the value from -type, -desp or an earlier line.
				if (temp.length == 1) {
					//从标准输入流读入的是一个号码
					mobile = temp[0];
				} else if (temp.length == 2) {
					//号码和业务类型，用分隔符分开
					mobile = temp[0];
					try{
						// A non-numeric type is ignored here and the previous businessType stays.
						businessType = Integer.parseInt(temp[1]);
					}catch(Exception e){
					}
				} else if (temp.length == 3) {
					//号码、业务类型和描述，用分隔符分开
					mobile = temp[0];
					try{
						businessType = Integer.parseInt(temp[1]);
					}catch(Exception e){
					}
					description = temp[2];
				}
				// Any -opt value other than import, verify or del reads the input but does nothing
				// with it.
				if("import".equals(opt)) {
					vm.addVipUser(mobile, businessType, description);
				}else if("verify".equals(opt)) {
					boolean b = vm.isVipUser(mobile,businessType);
					// Output is the original line prefixed with the result, for example
					// "false,13800000000,2" when the separator is a comma.
					line = b + separator + line;
					System.out.println(line);
				}else if("del".equals(opt)) {
					vm.deleteVipUser(mobile, businessType, description);
				}
				
			}
		}catch(Exception e) {
			// An I/O error ends the loop; the remaining input is not processed.
			e.printStackTrace();
		}
		
	}
	public int getMaxCon() {
		return maxCon;
	}

	public void setMaxCon(int maxCon) {
		this.maxCon = maxCon;
	}

	public int getIdleTimeout() {
		return idleTimeout;
	}

	public void setIdleTimeout(int idleTimeout) {
		this.idleTimeout = idleTimeout;
	}

	public int getCheckoutTimeout() {
		return checkoutTimeout;
	}

	public void setCheckoutTimeout(int checkoutTimeout) {
		this.checkoutTimeout = checkoutTimeout;
	}

}
