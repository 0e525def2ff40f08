package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the game's download server: an HTTP server (the JDK's) on 127.0.0.1 that serves
 * the installer's master files. A master file is a zlib stream of the listed files back to back,
 * each exactly as long as its size table says. The files are placeholder data (their own name
 * repeated), except sounds.zip: a real zip with one placeholder .glsnd sound for each listed sound
 * name, padded to its listed size. A name that was not served answers 404.
 */
public class DownloadServer
{
	HttpServer mServer;
	String[] mFiles;
	String[] mSounds;
	Hashtable<String, int[]> mMasters = new Hashtable<String, int[]>();

	public DownloadServer(String[] files, String[] sounds) throws IOException
	{
		mFiles = files;
		mSounds = sounds;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/* Serves the master file "name" built with the given size table */
	public void serve(String name, int[] sizes)
	{
		mMasters.put("/" + name, sizes);
	}

	public String url()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop()
	{
		mServer.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException
	{
		int[] sizes = mMasters.get(exchange.getRequestURI().getPath());
		if(sizes == null)
		{
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, 0);
		try(OutputStream out = new DeflaterOutputStream(exchange.getResponseBody(), new Deflater(Deflater.BEST_SPEED), 1 << 16))
		{
			for(int i = 0; i < mFiles.length; i++)
				out.write(mFiles[i].equals("sounds.zip") ? soundsZip(sizes[i]) : placeholder(mFiles[i], sizes[i]));
		}
		catch(IOException e)
		{
			// the installer stopped reading
		}
		exchange.close();
	}

	static byte[] placeholder(String name, int size)
	{
		byte[] pattern = (name + "\n").getBytes();
		byte[] data = new byte[size];
		for(int i = 0; i < size; i++)
			data[i] = pattern[i % pattern.length];
		return data;
	}

	/* Stored entries, so the sounds share out exactly what the zip's own headers leave of size */
	byte[] soundsZip(int size) throws IOException
	{
		int left = size - soundsZip(0, 0).length;
		byte[] zip = soundsZip(left / mSounds.length, left % mSounds.length);
		if(zip.length != size)
			throw new IOException("sounds.zip can't be " + size + " bytes");
		return zip;
	}

	byte[] soundsZip(int each, int extra) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for(int i = 0; i < mSounds.length; i++)
		{
			byte[] sound = placeholder(mSounds[i], each + (i == 0 ? extra : 0));
			CRC32 crc = new CRC32();
			crc.update(sound);
			ZipEntry entry = new ZipEntry(mSounds[i] + ".glsnd");
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(sound.length);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(sound);
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}
}
