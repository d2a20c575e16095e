/*
 * Static and instance helpers for streams and strings. They copy an input stream into an output
 * stream in fixed chunks, produce a hex MD5 digest of text, and escape single quotes; the methods
 * share no state.
 */
package br.com.ixderel.funcoes;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
	  /**
	   * Reads up to 1024 bytes at a time and writes only the count read, stopping when read
	   * returns -1; any exception ends the copy silently.
	   */
	  public static void CopyStream(InputStream is, OutputStream os)
	    {
	    	try {
			       final int buffer_size=1024;
			        byte[] bytes=new byte[buffer_size];
			        for(;;)
			          {
			            int count=is.read(bytes, 0, buffer_size);
			            if(count==-1)
			                break;
			            os.write(bytes, 0, count);
			          }
	    	} catch(Exception e) {}
	    }
	  public String md5(String in) {
		    MessageDigest digest;
		    try {
		        digest = MessageDigest.getInstance("MD5");
		    } catch (NoSuchAlgorithmException e) {
		        e.printStackTrace();
		        digest = null;
		    }
		    digest.update(in.getBytes(Charset.forName("UTF-8")));
		    // The digest is read as a positive number and printed in base 16, which drops leading
		    // zeros, so the loop pads to 32 digits; e.g. a first byte of 0x0a yields 31 digits
		    // before padding.
		    String hash = new BigInteger(1, digest.digest()).toString(16);
		    while(hash.length() < 32)
		    	hash = "0" + hash;
		    return hash;
		}  
	  
	  public String addSlashes(String text) {
		  if(text == null) {
			  return "";
		  }
		  StringBuffer result = new StringBuffer(text);

		  for (int i = 0; i < result.length(); i++) 
		        if (result.charAt(i) == '\'') 
		            result.insert(i++, '\\');
		  
		  return result.toString();
	  } 
}
