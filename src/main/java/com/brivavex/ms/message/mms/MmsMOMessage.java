/*
 * Holds an incoming multimedia message whose subject also serves as its text content, along with a
 * list of attachment data sources. The constructor maps the sender, link id, service code and
 * subject onto the base message and fills the other fields with fixed placeholders. Provisioning
 * flags are stored in the inherited string properties as "true" or "false".
 */
package com.brivavex.ms.message.mms;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.message.MOMessage;
import com.brivavex.ms.util.ByteArrayDataSource;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import javax.activation.DataSource;

public class MmsMOMessage extends MOMessage {
	private static final long serialVersionUID = 6835166518292085893L;
	
	protected String subject = "";
	protected ArrayList<DataSource> attachment = new ArrayList<DataSource>();
	
	public void addAttachments(DataSource[] fds) throws IOException{
		for(int i=0;i<fds.length;i++) addAttachment(fds[i]);
	}

	/**
	 * Returns early if the source is already listed, by identity or equals. A source that is not
	 * Serializable is rebuilt as a ByteArrayDataSource from its stream, content type and name, so
	 * its stream is opened here and this can throw IOException.
	 */
	public void addAttachment(DataSource fds) throws IOException{
		DataSource[] attachs = (DataSource[])attachment.toArray(new DataSource[0]);
		for(int i=0;i<attachs.length;i++){
			if(attachs[i]==fds || attachs[i].equals(fds)) return;
		}
		
		if(!(fds instanceof Serializable)){
			attachment.add(new ByteArrayDataSource(fds.getInputStream(),fds.getContentType(),fds.getName()));
		}else{
			attachment.add(fds);
		}
	}
	
	public DataSource[] getDataSources(){
		return (DataSource[])attachment.toArray(new DataSource[0]);
	}
	
	public void clearAttachement(){
		if(attachment.size()>0) {
			attachment.clear();
		}
	}
	
	/**
	 * A null subject passes an empty byte array to the base class and leaves the field at "".
	 */
	public MmsMOMessage(String companyCode,String spCodeAndToicp,MSISDN fromMobile,String linkId,String subject){
		super("",//msgId,
				"",//spid,
				fromMobile,
				"UNKNOWN_UNKNOWN_UNKNOWN",
				(String)null,
				linkId,
				false,
				"TEXT",
				"GBK",
				subject==null?new byte[0]:subject.getBytes(),
				null,
				spCodeAndToicp,
				null);
		this.companyCode = companyCode;
		if(subject!=null) this.subject = subject;
		smppFormat = 0;
	}
	
	/**
	 * Returns true only when the property holds exactly "true"; an unset property reads as
	 * "false".
	 */
	public boolean isProvisionMO(){
		return getProperty("provision.mo","false").equals("true");
	}
	
	public boolean isProvisionSubscribe(){		
		return getProperty("provision.sub","false").equals("true");
	}
	
	public void setProvisionMO(boolean provision,boolean subscribe){
		setProperty("provision.mo",""+provision);
		setProperty("provision.sub",""+subscribe);
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	@Override
	public String getContentAsString() {
		if(subject==null) return "";
		return subject;
	}
	
	
}
