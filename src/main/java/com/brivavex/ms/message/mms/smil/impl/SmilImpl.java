/*
 * Holds one SMIL document as a table of meta entries keyed by name, an optional layout and an
 * optional body, and converts it to and from a configuration tree. configure reads a "smil" root's
 * head (meta and layout children) and its body, and getConfig writes them back with metas and
 * layout under a head element and the body beside it. getLayout and getBody create empty parts on
 * first access, so getRefFiles always has a body to scan. toString renders the document through
 * the shared manager's export.
 */
package com.brivavex.ms.message.mms.smil.impl;

import com.brivavex.ms.message.mms.smil.Body;
import com.brivavex.ms.message.mms.smil.Layout;
import com.brivavex.ms.message.mms.smil.Meta;
import com.brivavex.ms.message.mms.smil.Par;
import com.brivavex.ms.message.mms.smil.Smil;
import com.brivavex.ms.message.mms.smil.SmilManager;
import com.brivavex.ms.message.mms.smil.SmilRefData;
import com.brivavex.tools.configuration.Configuration;
import com.brivavex.tools.configuration.ConfigurationException;
import com.brivavex.tools.configuration.DefaultConfiguration;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class SmilImpl implements Smil{

	/**
	 * Metas are keyed by their name, so a meta with an existing name replaces the old one, and
	 * export order follows the Hashtable, not insertion order.
	 */
	protected Hashtable MetaTable = null;
	protected Body TheBody = null;
	protected Layout TheLayout = null;
	protected SmilImpl(){
		MetaTable = new Hashtable();
	}
	/**
	 * Builds a fresh tree on each call; head is always emitted even with no metas or layout, while
	 * body appears only when set.
	 */
	public Configuration getConfig() throws ConfigurationException {
		DefaultConfiguration ret = new DefaultConfiguration("smil","");
		ret.setAttribute("xmlns","http://www.w3.org/2000/SMIL20/CR/Language");
		DefaultConfiguration Head = new DefaultConfiguration("head","");
		Enumeration MetaEle = MetaTable.elements();
		ret.addChild(Head);
		while(MetaEle.hasMoreElements()){
			Meta m = (Meta)MetaEle.nextElement();
			Head.addChild(m.getConfig());
		}
		if(TheLayout != null){
			Head.addChild(TheLayout.getConfig());
		}
		if(TheBody != null){
			ret.addChild(TheBody.getConfig());
		}
		
		return ret;
	}
	public void configure(Configuration c) throws ConfigurationException {
		// The root name is compared case-insensitively, so a "SMIL" root is accepted too.
		if(!c.getName().toLowerCase().equals("smil")){
			throw new ConfigurationException("Not a smil file");
		}
		// Head is optional; without it no metas or layout are read.
		Configuration Head = c.getChild("head",false);
		if(Head != null){
			Configuration[] Metas = Head.getChildren("meta");
			// Fields are not cleared first, so configuring twice merges metas, and a meta name
			// seen twice keeps the last one.
			for(int x1=0;x1<Metas.length;x1++){
				Meta m = new MetaImpl();
				m.configure(Metas[x1]);
				String K = m.getName();
				MetaTable.put(K,m);
			}
			Configuration LayoutConf = Head.getChild("layout",false);
			if(LayoutConf != null){
				TheLayout = new LayoutImpl();
				TheLayout.configure(LayoutConf);
			}
		}
		 Configuration BodyConf = c.getChild("body",false);
		 if(BodyConf != null){
		 	TheBody = new BodyImpl();
		 	TheBody.configure(BodyConf);
		 }
	}
	
	/**
	 * One manager is shared by every instance and used only by toString.
	 */
	private static SmilManager manager = new SmilManagerImpl();
	
	/**
	 * The order matters: getRefFiles tests classes by index and maps index 0 to 3 onto "img",
	 * "text", "audio" and "ref".
	 */
	private static Class[] TestClasses = null;
	static{
		TestClasses = new Class[4];
		TestClasses[0] = SmilImage.class;
		TestClasses[1] = SmilText.class;
		TestClasses[2] = SmilAudio.class;
		TestClasses[3] = SmilRef.class;
	}
	
	/**
	 * If export fails, the stack trace is printed and Object's default string is returned instead.
	 */
	public String toString(){
		try{
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			manager.exportSmil(this,bo);
			byte[] b = bo.toByteArray();
			return new String(b,"ISO-8859-1");
		}catch(Exception E){E.printStackTrace();}
		return super.toString();
	}
	
	
	public Meta putMeta(Meta NewMeta) {
		return (Meta)MetaTable.put(NewMeta.getName(),NewMeta);
	}
	public Meta removeMeta(String Name) {
		return (Meta)MetaTable.remove(Name);
	}
	/**
	 * The array is sized from the table and then filled from its enumeration, so order follows the
	 * Hashtable.
	 */
	public Meta[] getMeta() {
		Meta[] ret = new Meta[MetaTable.size()];
		Enumeration MetaEle = MetaTable.elements();
		for(int x1 =0; x1< ret.length;x1++){
			ret[x1] = (Meta)MetaEle.nextElement();
		}
		return ret;
	}
	public Meta getMeta(String Name) {
		return (Meta)MetaTable.get(Name);
	}
	/**
	 * Lazy creation means callers never get null, but a layout created here is then emitted by
	 * getConfig even if left empty.
	 */
	public Layout getLayout() {
		if(TheLayout == null){
			TheLayout = new LayoutImpl();
		}
		return TheLayout;
	}
	public Body getBody() {
		if(TheBody == null){
			TheBody = new BodyImpl();
		}
		return TheBody;
	}
	/**
	 * Maps each referenced file id in every par of the body to a type name; a file id used twice
	 * keeps the type of its last occurrence.
	 */
	public Hashtable getRefFiles() {
		Par[] ParList = getBody().getPar();
		Class NewType = null;
		Hashtable ret = new Hashtable();
		for(int x1=0;x1<ParList.length;x1++){
			SmilRefData[] RefList = ParList[x1].getRefData();
			for(int x2=0;x2<RefList.length;x2++){
				SmilRefData s = RefList[x2];
				NewType = null;
				// Takes the first of the four classes that the element's runtime class is
				// assignable from; a SmilText element matches index 1 and yields "text", and no
				// match gives "unknow".
				for(int x3=0;x3<4;x3++){
					if(s.getClass().isAssignableFrom(TestClasses[x3])){
						NewType = TestClasses[x3];
						break;
					}
				}
				String Type;
				if(NewType == TestClasses[0]){
					Type = "img";
				}else if(NewType == TestClasses[1]){
					Type = "text";
				}else if(NewType == TestClasses[2]){
					Type = "audio";
				}else if(NewType == TestClasses[3]){
					Type = "ref";
				}else{
					Type = "unknow";
				}
				String FileName = s.getFileID();
				// Hashtable.put throws NullPointerException for a null key, so an element without
				// a file id stops the scan.
				ret.put(FileName,Type);
			}
		}
		return ret;
	}
}
