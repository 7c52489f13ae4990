/*
 * Unpacks a zipped multimedia package, read from a URL or from a given stream, into a SMIL
 * presentation and an array of data sources. Both constructors do all the work at once through
 * buildFromFile, so the getters return what was already built. An entry named mms.conf is parsed
 * as a key=value frame description and turned into SMIL through SmilManager. Every other entry
 * becomes an in-memory data source typed by its file extension.
 */
package com.brivavex.ms.message.mms;

import com.brivavex.ms.message.mms.smil.Body;
import com.brivavex.ms.util.ByteArrayDataSource;
import com.brivavex.ms.message.mms.smil.Par;
import com.brivavex.ms.message.mms.smil.Region;
import com.brivavex.ms.message.mms.smil.Smil;
import com.brivavex.ms.message.mms.smil.SmilManager;
import com.brivavex.ms.message.mms.smil.SmilRefData;
import com.brivavex.ms.message.mms.smil.impl.SmilAudio;
import com.brivavex.ms.message.mms.smil.impl.SmilImage;
import com.brivavex.ms.message.mms.smil.impl.SmilText;
import com.brivavex.tools.text.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.activation.DataSource;
import javax.activation.FileTypeMap;
import javax.activation.MimetypesFileTypeMap;

import org.apache.log4j.Logger;

public class MmsMessageSource {
	
	protected static Logger logger = Logger.getLogger(MmsMessageSource.class);
	private InputStream mmsFile = null;
	private URL url = null;
	private Smil smil = null;

	private DataSource[] dataSources;
	
	public MmsMessageSource(URL url) throws Exception{
		this.url = url;
		buildFromFile();
	}
	
	public MmsMessageSource(InputStream mmsFile) throws Exception{
		this.mmsFile = mmsFile;
		buildFromFile();
	}

	/**
	 * The input stream is closed in the finally block in every case, including a stream passed to
	 * the stream constructor, so callers cannot reuse it afterwards.
	 */
	private void buildFromFile() throws Exception{

		ZipInputStream zipStream = null;
		ArrayList<DataSource> dataList = new ArrayList<DataSource>();
		ZipEntry zipEntry = null;

		try {
			FileTypeMap mftm = MimetypesFileTypeMap.getDefaultFileTypeMap();

			byte[] buffer = new byte[1024];

			if(url!=null){
				mmsFile = url.openStream();
			}

			zipStream = new ZipInputStream(mmsFile);

			while((zipEntry = zipStream.getNextEntry())!=null){
				String ename = zipEntry.getName().trim();

				int n = 0;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Each entry is read fully into memory before the next getNextEntry call; read
				// returns -1 at the end of the current entry.
				while((n=zipStream.read(buffer))!=-1){
					out.write(buffer, 0, n);
				}

				// If the archive has no mms.conf entry, smil stays null and no debug line is
				// logged.
				if(ename.equalsIgnoreCase("mms.conf")){
					smil = buildSmil(new String(out.toByteArray()));
				}else{
					// The lookup uses the lowercased name against the default MIME table. Unknown
					// extensions fall back to "application/ostream", while the data source keeps
					// the trimmed name in its original case.
					String contentType = mftm.getContentType(ename.toLowerCase());
					if(contentType==null){
						contentType = "application/ostream";
					}

					dataList.add(new ByteArrayDataSource(out.toByteArray(),contentType,ename));
				}


			}

			dataSources = (DataSource[])dataList.toArray(new DataSource[0]);

			if(smil!=null)
			{
				logger.debug("[success] ["+this.url+"] ["+dataSources.length+"] ["+StringUtil.replace(getSmilAsString(), "\n", "")+"]");


			}
			
		} catch (Exception e) {
			logger.error("[error] ["+this.url+"]",e);
			throw e;
		}finally{
			if(zipStream!=null){
				try {
					zipStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			
			if(this.mmsFile != null){
				try {
					this.mmsFile.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}








	/**
	 * Lines without "=" are ignored. The keys text, music and pic append "key:value%" to the entry
	 * for their frame index, and frameTimer gives per-frame durations in seconds as a
	 * comma-separated list.
	 */
	private Smil buildSmil(String smilContent) throws Exception{
		String[] parId = null;
		String[] parDuring = null;
		HashMap parHash = new HashMap();
		BufferedReader confReader = null;
		String lineStr = null;
		try {
			confReader = new BufferedReader(new StringReader(smilContent));
			while((lineStr = confReader.readLine())!=null){
				if(lineStr.indexOf("=")!=-1){
					String[] ss = lineStr.split("=");
					if(ss[0].equals("text")||ss[0].equals("music")||ss[0].equals("pic")){
						// The frame index is the value with its last five characters removed, so
						// "3.jpeg" gives frame 3, and "pic=3.jpeg" stores "pic:3.jpeg%" under key
						// 3.
						int index = Integer.parseInt(ss[1].substring(0, ss[1].length()-5));
						String parElem = (String)parHash.get(new Integer(index));
						if(parElem==null){
							parElem = "";
						}
						parElem += ss[0]+":"+ss[1]+"%";
						parHash.put(new Integer(index), parElem);
					}else{

						if(ss[0].equalsIgnoreCase("frameTimer")){
							parDuring = ss[1].split(",");

						}else if(ss[0].equalsIgnoreCase("frameId")){
							parId = ss[1].split(",");
						}
					}
				}
			}
			confReader.close();

		} catch (Exception e) {
			throw e;
		}

		SmilManager sm = SmilManager.getInstance();
		Smil newsmil = sm.newSmil();
		int parTime = 5;
		// Frames are fetched by index from 0 up to the map size minus one, so the conf must number
		// its frames contiguously from 0.
		for(int i=0;i<parHash.size();i++){
			Par newpar = sm.newPar();
			// frames without a configured timer default to 5 seconds
			if(parDuring==null || i>=parDuring.length){
				parTime = 5;
			}else{
				parTime = Integer.parseInt(parDuring[i]);
			}
			// With frameTimer=3,8 and three frames, the durations are 3000, 8000 and 5000 ms.
			newpar.setDurMill(parTime*1000);
			String parElem = (String)parHash.get(new Integer(i));
			String[] elem = parElem.split("%");
			for(int j=0;j<elem.length;j++){
				// Text items are also placed in the Image region, which is added to the layout the
				// first time any text or picture needs it; audio uses the Audio region without
				// adding a layout entry.
				if(elem[j].startsWith("text")){
					SmilRefData sdata = sm.newRefData("text", elem[j].split(":")[1]);
					String r_name = "Image";
					((SmilText)sdata).setRegionName(r_name);
					newpar.setRefData(sdata);
					if(newsmil.getLayout().getRegion(r_name,false)==null){
						Region region = sm.newRegion(r_name);
						newsmil.getLayout().putRegion(region);
					}

				}
				if(elem[j].startsWith("music")){
					SmilRefData sdata = sm.newRefData("audio", elem[j].split(":")[1]);
					((SmilAudio)sdata).setRegionName("Audio");
					newpar.setRefData(sdata);
				}
				if(elem[j].startsWith("pic")){
					SmilRefData sdata = sm.newRefData("img", elem[j].split(":")[1]);
					((SmilImage)sdata).setRegionName("Image");
					newpar.setRefData(sdata);
					if(newsmil.getLayout().getRegion("Image",false)==null){
						Region region = sm.newRegion("Image");
						newsmil.getLayout().putRegion(region);
					}
				}
			}

			Body b = newsmil.getBody();
			// Appending at the current length keeps the frames in index order.
			b.addPar(b.getPar().length, newpar);
		}
		return newsmil;
	}

	public DataSource[] getDataSources() {
		return dataSources;
	}

	public void setDataSources(DataSource[] dataSources) {
		this.dataSources = dataSources;
	}

	public InputStream getMmsFile() {
		return mmsFile;
	}

	public void setMmsFile(InputStream mmsFile) {
		this.mmsFile = mmsFile;
	}

	public String getSmilAsString() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SmilManager smilManager = SmilManager.getInstance();
		smilManager.exportSmil(smil, out);
		return new String(out.toByteArray());
	}

	public Smil getSmil() {
		return smil;
	}

	public void setSmil(Smil smil) {
		this.smil = smil;
	}

}
