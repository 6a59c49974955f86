/*
 * Reads the first part of a multipart/x-mixed-replace HTTP response. The constructor rejects other
 * content types and builds the delimiter line from the Content-Type boundary. It then consumes the
 * first line, so readPacket starts at the first part's headers. readPacket skips headers up to the
 * blank CRLF line and collects raw lines until the next delimiter or end of stream.
 */
package org.valrimex.library;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;

public class HTTPMultipartReader {

	private final String boundryString;

	public HTTPMultipartReader(URLConnection connection) throws IOException {
		if (isMultipart(connection) == false) {
			throw new IOException("Not a Multipart File");
		}
		// Everything after "boundary=" to the end of the header is taken, e.g.
		// "multipart/x-mixed-replace; boundary=frame" gives "--frame".
		int startPosBoundry = connection.getContentType().indexOf("boundary=")
				+ "boundary=".length();
		// a delimiter line is two dashes and the boundary
		boundryString = "--" + connection.getContentType().substring(startPosBoundry);
		this.input = new BufferedInputStream(connection.getInputStream());
		readLineArray();
	}

	private BufferedInputStream input;

	/**
	 * Returns one line including its '\n' (and any '\r' before it), or null only when the stream
	 * ended before any byte was read.
	 */
	public byte[] readLineArray() throws IOException
	{
		int  d;
		
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		do {
			d = input.read();
			if (d == -1) {
				break;
			}
			stream.write((char) d);
		} while (d != '\n');

		if (stream.size() > 0) {
			return stream.toByteArray();
		}

		return null;
	}

  public byte[] readPacket() throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		byte[] lineArray;

    // Header lines are discarded until a line that is exactly CR LF; end of stream also stops the
    // loop.
    do
    {
      lineArray = readLineArray();
		} while (lineArray != null && !(lineArray.length == 2 && new String(lineArray).equals("\r\n")));
		

		while (true) {
			lineArray = readLineArray();

			// Body lines keep their endings, so the CR LF just before the delimiter stays in the
			// returned bytes.
			if (lineArray == null
					|| (lineArray.length == (2 + boundryString.length()) && new String(
							lineArray).equals(boundryString + "\r\n"))) {
				break;
			}

			stream.write(lineArray);
		}

		return stream.toByteArray();
	}

	public static boolean isMultipart(URLConnection connection){
		 try {
			// A null content type throws NullPointerException here, which is caught and reported
			// as not multipart.
			return connection.getContentType().contains("multipart/x-mixed-replace");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
}
