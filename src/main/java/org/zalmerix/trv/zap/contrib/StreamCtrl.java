package org.zalmerix.trv.zap.contrib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Strings are framed as a 4-byte big-endian length followed by that many bytes in the platform
 * default charset. Writer and reader must share that charset.
 */
public class StreamCtrl {
	public static final int BUFFER_SIZE = 1024;
	
	public static String readStringFromStream(DataInputStream dataIn) throws IOException {
		int i;
		i = dataIn.readInt();
		// A zero or negative length reads as "". The writer sends 0 for null, so null comes back
		// as "".
		if (i > 0) {
			byte[] bytes = new byte[i];
			dataIn.readFully(bytes);
			return new String(bytes);
		}
		else
			return "";
	}

	public static void writeStringToStream(String aString, DataOutputStream dataOut) throws IOException {
		if (aString == null || aString.length() == 0)
			dataOut.writeInt(0);
		else {
			// The length prefix counts encoded bytes, not characters.
			byte[] bytes = aString.getBytes();
			dataOut.writeInt(bytes.length);
			dataOut.write(bytes, 0, bytes.length);
		}
	}
	
	/*
	 * Save content as file.
	 * @param content - stream to save
	 * @param filePath - file name to save stream
	 */
	public static void saveContentToFile(java.io.InputStream content, String filePath) throws java.io.IOException {
		saveContentToFile(content, filePath, -1);
	}

	/*
	 * Save content as file.
	 * @param content - stream to save
	 * @param filePath - file name to save stream
	 * @param contentSize - size of the stream in bytes ( may be -1 if size unknown)
	 */
	public static void saveContentToFile(java.io.InputStream content, String filePath, long contentSize) throws java.io.IOException {
		FileOutputStream out = null;
		// With a null filePath the content is read and discarded.
		if (filePath != null)
			out = new FileOutputStream(filePath);
		try {
			writeContentToStream(content, out, contentSize);
			if (out != null)
				out.flush();
		} finally {
			forceClose(out);
		}
	}

	public static void writeContentToStream(java.io.InputStream content, java.io.OutputStream out, long contentSize) throws java.io.IOException {
		byte[] bBuffer = new byte[BUFFER_SIZE];
		int bytesRead;
		long bytesTotal = 0;

        do { 
            // A known size reads no more than what is left of it.
            bytesRead = content.read(bBuffer, 0, contentSize < 0 ? BUFFER_SIZE : (int) Math.min(BUFFER_SIZE, contentSize - bytesTotal));
            if (bytesRead > 0) {
                if (out != null) 
                	out.write(bBuffer,0, bytesRead);
                bytesTotal += bytesRead;
            }
        } while ((contentSize < 0 || bytesTotal < contentSize) && bytesRead > 0);

        if (out != null)
        	out.flush();
	}
	
	public static void writeContentToStream(java.io.InputStream content, java.io.OutputStream out) throws java.io.IOException {
		writeContentToStream(content, out, -1);
	}

	
	/**
	 * A null stream is ignored and errors from close are swallowed.
	 */
	public static void forceClose(java.io.InputStream stream) {
		if (stream != null)
			try {stream.close();} catch(Throwable e) {}
	}

	public static void forceClose(java.io.OutputStream stream) {
		if (stream != null)
			try {stream.close();} catch(Throwable e) {}
	}

	public static void forceClose(Socket socket) {
		if (socket != null)
			try {socket.close();} catch(Throwable e) {}
	}

}
