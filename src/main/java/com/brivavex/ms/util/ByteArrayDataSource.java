/*
 * Wraps bytes in a read-only javax.activation DataSource, built from a whole InputStream, an
 * existing array or a string. Each getInputStream call returns a new stream over the same array,
 * so the content can be read again and again, while getOutputStream always throws.
 */
package com.brivavex.ms.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import javax.activation.DataSource;
import javax.activation.MimeType;

public class ByteArrayDataSource implements DataSource, Serializable{
	
	private static final long serialVersionUID = 8208974264873673531L;
	/**
	 * The byte-array constructor keeps the caller's array itself, so later changes to that array
	 * show through.
	 */
	private byte[] data;
	private String type;
	private String name;
	public ByteArrayDataSource (InputStream is,String type,String name) throws IOException
	{
		this.type = type;
		this.name = name;
		try {
			ByteArrayOutputStream os= new ByteArrayOutputStream ();
			// Copies the stream in 512-byte chunks until read returns -1, and leaves the stream
			// open for the caller.
			byte[] bytes = new byte[512];
			int n = 0;
			while ( (n = is.read(bytes))!=-1) {
				os.write(bytes,0,n);
			}
			data= os.toByteArray();
		} catch (IOException ioex) {
			ioex.printStackTrace();
			throw ioex;
		}
	}
	public ByteArrayDataSource(byte[] data, String type, String name) 
	{
		this.name = name;
		this.data = data;
		this.type = type;
	}
	public ByteArrayDataSource(String data, String type) {
		this.name = "";
		// Encodes with the platform default charset.
		this.data = data.getBytes();
		this.type = type;
	}
	public ByteArrayDataSource(String data, String type, String name) {
		this.name = name;
		this.data = data.getBytes();
		this.type = type;
	}
	public InputStream getInputStream() throws IOException {
		if (data == null) {
			throw new IOException("no data");
		}
		return new ByteArrayInputStream(data);
	}

	public OutputStream getOutputStream() throws IOException {
		throw new IOException("cannot do this");
	}

	public String getContentType() {
		return type;
	}

	public String getName() {
		// A null or blank name is replaced once and then kept: type "text/html" gives
		// "untitled.html", and a type MimeType cannot parse gives "untitled.exp".
		if(name == null || name.trim().length() == 0) {
			try {
				MimeType mt = new MimeType(type);
				name = "untitled." + mt.getSubType();
			}catch(Exception e) {
				name = "untitled.exp";
			}
		}
		return name;
	}
}
