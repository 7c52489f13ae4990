/*
 * Builds an outgoing multimedia message whose body is a SMIL text plus attachment data sources,
 * either set directly or loaded lazily from a URL. The URL constructor only records the address
 * and raises a flag. The first call to getDataSources or getSmilText then reads the archive
 * through MmsMessageSource, exports its SMIL to text and adds its files. Setting SMIL text, adding
 * an attachment or clearing attachments lowers the flag, so doing any of these before the first
 * read means the URL is never loaded. CP group and item are kept as string properties that default
 * to "UNKNOWN".
 */
package com.brivavex.ms.message.mms;

import com.brivavex.ms.authorize.MSISDN;
import com.brivavex.ms.message.MTMessage;
import com.brivavex.ms.message.mms.smil.SmilManager;
import com.brivavex.ms.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;

import javax.activation.DataSource;

public class MmsMTMessage extends MTMessage {
	private static final long serialVersionUID = 6835166518292085893L;
	public static final String CP_GROUP = "CP.GROUP";
	public static final String CP_ITEM = "CP.ITEM";
	public static final String URL_SOURCE = "URL_SOURCE";



	
	protected String subject = "";
	protected String smilText = "";
	protected ArrayList<DataSource> attachment = new ArrayList<DataSource>();
	
	
	/**
	 * Set only by the URL constructor; while it is true, the two getters load content from
	 * urlForReadData.
	 */
	protected boolean needReadDataFromURL = false;
	protected String urlForReadData;
	
	
	public MmsMTMessage(String spid,String toicp,MSISDN toMobile,MSISDN feeMobile,
			String product,String feeCategory,String subject){
		super(spid,
				toicp,
				8,
				toMobile,
				feeMobile,
				product,
				feeCategory,
				System.getProperty("file.encoding"),
				subject==null?new byte[0]:subject.getBytes(),
				null,
				null,
				"UNKNOWN_UNKNOWN_UNKNOWN");
		// This can store null, in which case getContentAsString returns "".
		this.subject = subject;
	}
	
	public MmsMTMessage(String spid,String toicp,MSISDN toMobile,MSISDN feeMobile,
			String product,String feeCategory,String subject,URL url) throws Exception{
		super(spid,
				toicp,
				8,
				toMobile,
				feeMobile,
				product,
				feeCategory,
				System.getProperty("file.encoding"),
				subject==null?new byte[0]:subject.getBytes(),
				null,
				null,
				"UNKNOWN_UNKNOWN_UNKNOWN");
		needReadDataFromURL = true;
		urlForReadData = url.toString();
		this.subject = subject;
	}
	
	
	/**
	 * setSmilText runs before addAttachments and already clears the flag. If the archive yields
	 * neither SMIL nor files, the flag stays set and the next getter reads the URL again. Any
	 * failure, including a malformed URL, is rethrown unchecked with the URL in the message.
	 */
	private void constructDataFromURL(){
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try{
			URL url = new URL(urlForReadData);
			MmsMessageSource mmsSource = new MmsMessageSource(url);
			SmilManager smilManager = SmilManager.getInstance();
			if(mmsSource.getSmil()!=null){
				out = new ByteArrayOutputStream();
				smilManager.exportSmil(mmsSource.getSmil(), out);
				// The exported SMIL bytes are decoded with the platform default charset.
				setSmilText(new String(out.toByteArray()));
			}
			addAttachments(mmsSource.getDataSources());
		}catch(Exception ex){
			throw new RuntimeException("construct mms from url["+urlForReadData+"] error",ex);
		}
	}

	public void addAttachments(DataSource[] fds) throws IOException{
		for(int i=0;i<fds.length;i++) addAttachment(fds[i]);
	}
	
	public String getCPGroup(){
		return getProperty(CP_GROUP, "UNKNOWN");
	}
	
	public String getCPItem(){
		return getProperty(CP_ITEM, "UNKNOWN");
	}
	
	public void setCPGroup(String cpGroup){
		setProperty(CP_GROUP, cpGroup);
	}
	
	public void setCPItem(String cpItem){
		setProperty(CP_ITEM,cpItem);
	}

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
		needReadDataFromURL = false;
	}
	
	public void clearAttachement(){
		needReadDataFromURL = false;
		if(attachment.size()>0) {
			attachment.clear();
		}
	}
	
	public DataSource[] getDataSources(){
		if(needReadDataFromURL){
			constructDataFromURL();
		}
		return (DataSource[])attachment.toArray(new DataSource[0]);
	}
	
	public void setSubject(String subject){
		this.subject = subject;
	}
	
	public String getSubject(){
		return subject;
	}

	public String getSmilText() {
		if(needReadDataFromURL){
			constructDataFromURL();
		}
		return smilText;
	}

	public void setSmilText(String smil) {
		this.smilText = smil;
		needReadDataFromURL = false;
	}

	@Override
	public String getContentType() {
		
		return "MMS-MESSAGE";
	}

	@Override
	public String getContentAsString() {
		if(subject==null) return "";
		return subject;
	}

	@Override
	public int getSmppFormat() {
		return 0;
	}

	/**
	 * The message is always sent as one unit: it is never split, and splitContent returns an empty
	 * array.
	 */
	@Override
	public boolean isNeedSplit() {
		return false;
	}

	@Override
	public byte[][] splitContent() {
		return new byte[0][];
	}

	
}
