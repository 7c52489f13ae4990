/*
 * Read-only view of a message record. The package-private constructor copies every field of an
 * SmcItem. table is the one field it leaves unset, so table stays null unless code in the same
 * package assigns it.
 */
package com.brivavex.ms.server.logic.smc;

import java.util.Date;

public class QueryItem{
		String mobile;
		String spid;
		String product;
		String channel;
		String feecode;
		java.util.Date sendtime;
		int status;
		int real;
		String table;
		
		public QueryItem(){
			super();
		}
		/**
		 * Copies references, so sendtime is the same Date object the source item holds.
		 */
		protected QueryItem(SmcItem si){
			super();
			this.mobile = si.mobile;
			this.spid = si.spid;
			this.product = si.product;
			this.channel = si.channel;
			this.feecode = si.feecode;
			this.sendtime = si.sendtime;
			this.status = si.status;
			this.real = si.real;
		}
		public int getReal() {
			return real;
		}

		public String getTable() {
			return table;
		}
		public String getSpid() {
			return spid;
		}
		public String getMobile() {
			return mobile;
		}
		public String getProduct(){
			return product;
		}
		public String getChannel(){
			return channel;
		}
		public String getFeecode(){
			return feecode;
		}
		public java.util.Date getSendtime(){
			return sendtime;
		}
		public int getStatus(){
			return status;
		}
}
