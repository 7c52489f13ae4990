/*
 * Mutable record of one message to send. The importer fills it through package-private fields, and
 * it also offers setters and getters. QueryItem copies it field by field.
 */
package com.brivavex.ms.server.logic.smc;

import java.util.Date;

public class SmcItem{
	    String mobile;
	    String spid;
	    String product;
	    String channel;
	    String feecode;
	    java.util.Date sendtime;
	    int status;
	    int real;
		public void setSpid(String spid) {
			this.spid = spid;
		}
		public String getSpid() {
			return spid;
		}
		public void setMobile(String mobile) {
			this.mobile = mobile;
		}
		public String getMobile() {
			return mobile;
		}
		public void setProduct(String product) {
			this.product = product;
		}
		public String getProudct(){
			return product;
		}
		public void setChannel(String channel){
			this.channel = channel;
		}
		public String getChannel(){
			return channel;
		}
		public void setFeecode(String feecode){
			this.feecode = feecode;
		}
		public String getFeecode(){
			return feecode;
		}

		public void setSendtime(java.util.Date sendtime){
			this.sendtime = sendtime;
		}
		public java.util.Date getSendtime(){
			return sendtime;
		}
		public void setStatus(int status){
			this.status = status;
		}
		public int getStatus(){
			return status;
		}
		/**
		 * setIsreal is the only setter for real; the importer sets it to 1 for a real record and 0
		 * otherwise.
		 */
		public void setIsreal(int real){
			this.real = real;
		}
		public int getReal() {
			return real;
		}
		/**
		 * Joins the fields with commas for logging; real is left out, and null fields print as
		 * "null".
		 */
		public String toString() {
			return (mobile+","+spid+","+product+","+channel+","+feecode+","+this.sendtime+","+this.status);
		}
}
