/*
 * Parses SMIL text into SmilImpl objects, serializes them back, and creates blank documents and
 * parts. buildSmil reads the whole stream, makes sure an XML declaration is present, parses it
 * with the shared configuration builder and hands the tree to SmilImpl.configure. exportSmil asks
 * the document for its configuration tree, serializes it, and strips the XML declaration before
 * writing. main runs this parse-then-export round trip on a file named by its first argument.
 */
package com.brivavex.ms.message.mms.smil.impl;

import com.brivavex.ms.util.ByteArrayDataSource;
import com.brivavex.ms.message.mms.smil.Meta;
import com.brivavex.ms.message.mms.smil.Par;
import com.brivavex.ms.message.mms.smil.Region;
import com.brivavex.ms.message.mms.smil.Smil;
import com.brivavex.ms.message.mms.smil.SmilManager;
import com.brivavex.ms.message.mms.smil.SmilRefData;
import com.brivavex.tools.configuration.ConfigurationException;
import com.brivavex.tools.configuration.DefaultConfigurationBuilder;
import com.brivavex.tools.configuration.DefaultConfigurationSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.activation.DataSource;

import org.xml.sax.SAXException;

public class SmilManagerImpl extends SmilManager{
	/**
	 * The builder and serializer are static, so every manager instance uses the same two objects.
	 */
	private static DefaultConfigurationBuilder builder = new DefaultConfigurationBuilder();
	private static DefaultConfigurationSerializer exporter = new DefaultConfigurationSerializer();

	/**
	 * These are the only type names newRefData accepts, compared case-sensitively, and they equal
	 * the names SmilImpl.getRefFiles reports.
	 */
	public final static String TYPE_IMAGE = "img";
	public final static String TYPE_TEXT = "text";
	public final static String TYPE_AUDIO = "audio";
	public final static String TYPE_REF = "ref";
	
	public Smil buildSmil(InputStream in) throws ConfigurationException, IOException, SAXException {
		Smil ret = new SmilImpl();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] bytes = new byte[1024];
		int n = 0;
		// read returns -1 at end of stream; the loop also stops on a read of 0 bytes.
		while((n = in.read(bytes))>0){
			bout.write(bytes,0,n);
		}
		// Bytes are decoded with the platform default charset and trimmed, so leading whitespace
		// before a declaration is dropped.
		String ss = new String(bout.toByteArray()).trim();
		// Any "<?xml" anywhere in the text counts as a declaration. Otherwise a declaration
		// naming the platform default charset is prepended.
		if(ss.matches("<\\?\\s*xml[^>]*\\?>") || ss.indexOf("<?xml") != -1){
			// already has an XML declaration
		}else{
			// The bytes re-encoded below also use the default charset, so the declared encoding
			// matches the bytes given to the builder.
			ss = "<?xml version=\"1.0\" encoding=\""+Charset.defaultCharset().name()+"\"?>\n"+ss;
		}
		bout.close();
		ByteArrayInputStream bin = new ByteArrayInputStream(ss.getBytes());
		ret.configure(builder.build(bin));
		bin.close();
		return ret;
	}
	public void exportSmil(Smil s, OutputStream out) throws ConfigurationException, IOException, SAXException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		exporter.serialize(bout,s.getConfig());
		String ss = new String(bout.toByteArray());
		bout.close();
		// A limit of 2 splits off only the first declaration; for example "<?xml
		// version="1.0"?>\n<smil>..." yields "<smil>..." after trimming.
		String[] smil = ss.split("<\\?\\s*xml[^>]*\\?>",2);
		if(smil.length > 1){
			out.write(smil[1].trim().getBytes());
		}else{
			out.write(smil[0].trim().getBytes());
		}
		// The stream is flushed but not closed; the caller still owns it.
		out.flush();
	}
	public DataSource exportSmil(Smil s) throws ConfigurationException, IOException, SAXException {
		 ByteArrayOutputStream baos = new ByteArrayOutputStream();		 
		 exportSmil(s, baos);
		 // Wraps the exported bytes with content type "application/smil" and name "untitled.smil".
		 ByteArrayDataSource bads = new ByteArrayDataSource(baos.toByteArray(), "application/smil", "untitled.smil");
		 return bads;
	}
	
	public static void main(String[] v){
		try{
			// The file path comes from v[0]; without an argument the resulting exception is caught
			// and printed.
			FileInputStream fis = new FileInputStream(v[0]);
			SmilManager sm = new SmilManagerImpl();
			Smil s = sm.buildSmil(fis);
			fis.close();
			sm.exportSmil(s, System.out);
			Hashtable files = s.getRefFiles();
			Enumeration NameEle = files.keys();
			while(NameEle.hasMoreElements())
			{
				String FName = (String)NameEle.nextElement();
				String Type = (String)files.get(FName);
			}
		}catch(Exception E){E.printStackTrace();}
	}
	
	public Smil buildSmil(DataSource in)  throws ConfigurationException, IOException, SAXException {
		return buildSmil(in.getInputStream());
	}
	/**
	 * Unlike the bare SmilImpl constructor, this gives a document whose body, layout and root
	 * layout already exist.
	 */
	public Smil newSmil() {
		SmilImpl ret = new SmilImpl();
		ret.TheBody = new BodyImpl();
		LayoutImpl LI = new LayoutImpl();
		ret.TheLayout = LI;
		LI.Root = new RootLayoutImpl();
		return ret;
	}
	public Meta newMeta(String Name) {
		Meta ret = new MetaImpl();
		ret.setName(Name);
		return ret;
	}
	public Par newPar() {
		Par ret = new ParImpl();
		return ret;
	}
	public Region newRegion(String Name) {
		Region ret = new RegionImpl();
		ret.setId(Name);
		return ret;
	}
	public SmilRefData newRefData(String Type, String FileID) {
		SmilRefData ret = null;
		// The four checks are independent, and only the one matching Type sets ret before the file
		// id is stored.
		if(Type.equals(TYPE_IMAGE)){
			ret = new SmilImage();
		}
		if(Type.equals(TYPE_AUDIO)){
			ret = new SmilAudio();
		}
		
		if(Type.equals(TYPE_TEXT)){
			ret = new SmilText();
		}
		
		if(Type.equals(TYPE_REF)){
			ret = new SmilRef();
		}
		ret.setFileID(FileID);
		return ret;
	}

}
