/*
 * Stand-in for the outside lookup sites the authorize tools read. The three number-region sites
 * answer in their own format (GBK), computed from the region file named by the setting
 * mobile.region.file (default conf.dir/mobile-region-file.txt): hn.chinamobile ascription.do
 * (MobileRegionUtil), 123cha /ip/ (MobileRegionUtil2), ip138 search.asp (MobileRegionUtilIp138).
 * mt.jsp serves the handset-type file named by mobile.types.file (default conf.dir/mobile-types.xml)
 * for MobileTypeShellManager's download.
 */
package standin;

import com.brivavex.ms.authorize.MobileRegionManager;
import com.brivavex.ms.authorize.MobileRegionManager.RegionItem;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

public class LookupPages {

	private static MobileRegionManager regions;

	static String conf(String key, String name) {
		return OperatorGatewayStandIn.setting(key, OperatorGatewayStandIn.setting("conf.dir", "src/main/webapp/WEB-INF/conf") + "/" + name);
	}

	static synchronized RegionItem region(String mobile) throws IOException {
		try {
			if (regions == null) {
				MobileRegionManager m = new MobileRegionManager();
				m.setConfigFileName(conf("mobile.region.file", "mobile-region-file.txt"));
				m.init();
				regions = m;
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		return mobile == null ? null : regions.findRegion(mobile);
	}

	static Map<String, String> form(HttpExchange ex) throws IOException {
		return HttpSide.query(new String(ex.getRequestBody().readAllBytes(), "GBK"));
	}

	/** POST queryno=: "number&province&city", empty for an unknown number */
	static void hn(HttpExchange ex) throws IOException {
		String m = form(ex).get("queryno");
		RegionItem r = region(m);
		HttpSide.reply(ex, 200, (r == null ? "" : m + "&" + r.getProvince() + "&" + r.getCity()).getBytes("GBK"));
	}

	/** GET ?q=: a list with the number's region and 卡原始类型 */
	static void cha123(HttpExchange ex) throws IOException {
		String m = HttpSide.query(ex.getRequestURI().getRawQuery()).get("q");
		RegionItem r = region(m);
		HttpSide.reply(ex, 200, ("<html><body><ul><li>您查询的号码：" + m + "</li>" + (r == null ? "<li>没有找到该号码</li>"
				: "<li>卡号归属地：" + r.getProvince() + " " + r.getCity() + "</li><li>卡原始类型：" + r.getType() + "</li>")
				+ "</ul></body></html>").getBytes("GBK"));
	}

	/** POST action=mobile&mobile=: the result table (number, province&nbsp;city, card type, area code, postcode) */
	static void ip138(HttpExchange ex) throws IOException {
		String m = form(ex).get("mobile");
		RegionItem r = region(m);
		String td = "<TD width=* align=\"center\" class=tdc2>", td2 = "<TD align=\"center\" class=tdc2>";
		HttpSide.reply(ex, 200, ("<html><body>" + (r == null ? "验证手机号有误" : "<table>"
				+ "<tr><td>您查询的手机号码段</td>" + td + m + "</TD></tr>"
				+ "<tr><td>卡号归属地</td>" + td + r.getProvince() + "&nbsp;" + r.getCity() + "</TD></tr>"
				+ "<tr><td>卡&nbsp;类&nbsp;型</td>" + td + r.getProvince() + r.getType() + "卡</TD></tr>"
				+ "<tr><td>区 号</td>" + td2 + "</TD></tr>"
				+ "<tr><td>邮 编</td>" + td2 + "<a href=\"/post/\">邮编查询</a></TD></tr></table>") + "</body></html>").getBytes("GBK"));
	}

	static void mobileTypes(HttpExchange ex) throws IOException {
		HttpSide.reply(ex, 200, Files.readAllBytes(Paths.get(conf("mobile.types.file", "mobile-types.xml"))));
	}
}
