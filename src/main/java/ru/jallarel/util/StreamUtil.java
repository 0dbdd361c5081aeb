/*
 * Reads a whole byte stream into a String, decoding with UTF-8 unless a charset is given, and
 * closes the stream even when reading fails.
 */
package ru.jallarel.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;

public class StreamUtil {
	
	public static String readStreamAsStringAndClose(InputStream is)
			throws IOException{
		return readStreamAsStringAndClose(is, Charset.forName("UTF-8"));
	}
	
	public static String readStreamAsStringAndClose(InputStream is, Charset charset)
		throws IOException{
		// Chunks of up to 2048 chars are appended until read returns -1. Closing the reader also
		// closes the underlying stream.
		StringWriter sw = new StringWriter(10000);
		char[] buf = new char[2048];
		InputStreamReader isr = new InputStreamReader(is, charset);
		try{
			int count;
			while((count=isr.read(buf))!=-1){
				sw.write(buf, 0, count);
			}
		}finally{
			isr.close();
		}
		return sw.toString();
	}


}
