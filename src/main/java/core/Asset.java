/*
 * Nodes are read through ApkReader, which streams a zip entry, or BundleReader, which opens the
 * path through the context's AssetManager; open() picks one by whether a context was given.
 * Directory nodes grow through attach and are queried with get and list. Directory-only and
 * file-only calls throw UnsupportedOperationException on the wrong kind of node after logging the
 * reason. A reader holds one stream from construction until close; reset reopens it, and finalize
 * logs readers that were never closed.
 */
package core;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Node of a tree built from entries of a zip archive, or from the AssetManager's paths. Directory
 * nodes hold children keyed by name; file nodes keep the zip and entry, or the context, so they can
 * be opened. Equality and hash use only the path.
 */
public class Asset {
	
	private static final String TAG = "rb-app";
	private static final String asset_root = "assets/";
	
	private final ZipFile zip;
	private final ZipEntry zentry;
	private final String path;
	private final boolean isDirectory;
	
	/**
	 * TreeMap keeps children sorted by name, so list returns names in ascending order.
	 */
	private TreeMap<String, Asset> childs = new TreeMap<String, Asset>();
	private final String name;
	/**
	 * Set only by the Context constructor; open() uses it to choose BundleReader.
	 */
	private Context context = null;
	
	public class ApkReader {
		
		private static final String TAG = "rb-app";
		
		private InputStream stream = null;
		private final ZipEntry zentry;
		private final ZipFile zip;
		private final String path;
		
		public ApkReader(String path, ZipFile zip, ZipEntry zentry) throws IOException {
			this.path = path;
			this.zentry = zentry; this.zip = zip;
			
			// The stream opens in the constructor, so BundleReader's openStream override runs
			// here, before its own constructor body; it uses only the enclosing Asset's path and
			// context.
			stream = openStream();
		}

		protected InputStream openStream() throws IOException {
			return zip.getInputStream(zentry);
		}

		public void close() throws IOException {
			stream.close();
			// A null stream marks the reader closed; read and skip check for it.
			stream = null;
		}
		
		@Override protected void finalize() throws Throwable {
			if (stream != null)
				Log.e(TAG, "Finalize opened asset reader: " + toString());
			super.finalize();
		}

		@Override
		public int hashCode() {
			return this.path.hashCode();
		}

		public int length() {
			// The uncompressed size from the zip entry, or -1 when the archive doesn't record it.
			return (int) zentry.getSize();
		}

		public int read(byte[] out_buff, int off, int req_len) throws IOException {
	        if (stream == null) {
	        	String msg = "Can't read closed asset: " + toString();
	        	Log.e(TAG, msg);
	        	throw new IOException(msg);
	        }
	        
	        // Returns the bytes read, or -1 at the end of the entry.
	        return stream.read(out_buff, off, req_len);
		}

		public void reset() throws IOException {
			stream.close();
			// Reopening the entry starts reading again from offset 0.
			stream = openStream();
		}

		public int skip(int offset) throws IOException {
			if (stream == null) {
	        	String msg = "Can't skip in closed asset: " + toString();
	        	Log.e(TAG, msg);
	        	throw new IOException(msg);
	        }
	        
	        // May skip fewer bytes than requested; the result is the count actually skipped.
	        return (int) stream.skip(offset);
		}
		
		@Override public String toString() {
			return "[" + path + "]";
		}
	}
	
	/**
	 * Reader of an asset that the AssetManager serves (Play Asset Delivery), with the members of
	 * ApkReader.
	 */
	public class BundleReader extends ApkReader {

		public BundleReader(String path) throws IOException {
			super(path, null, null);
		}

		@Override
		protected InputStream openStream() throws IOException {
			return context.getAssets().open(Asset.this.path);
		}

		@Override
		public int length() {
			// Opens a second stream only to measure it and returns its available() count, or -1 if
			// the asset can't be opened.
			try (InputStream in = openStream()) {
				return in.available();
			} catch (IOException e) {
				return -1;
			}
		}
	}
	
	public void attach(Asset a) throws UnsupportedOperationException {
		if (!isDirectory) {
			String msg = "Can't attach asset to nondirectory asset: " + toString();
        	Log.e(TAG, msg);
        	throw new UnsupportedOperationException(msg);
		}
		
		// A file always replaces a child of the same name, but a directory is added only when the
		// name is free. An existing directory node therefore keeps the children already attached
		// to it.
		if (!a.isDirectory() || !childs.containsKey(a.name))
			childs.put(a.name, a);
	}
	
	/**
	 * Directory node built from a path. For example, "assets/sfx/ui" with is_asset_root gives path
	 * "sfx/ui" and name "ui".
	 */
	public Asset(String unpacked_path, boolean is_asset_root) {
		zentry = null; zip = null; isDirectory = true;
		
        if (is_asset_root)
        	this.path = unpacked_path.substring(asset_root.length());
        else
        	this.path = unpacked_path;
        
        int i = this.path.lastIndexOf('/');
        if (i == -1)
        	name = this.path;
        else
        	name = this.path.substring(i+1);
	}
	
	/**
	 * Directory entries keep no zip reference, so open() refuses them, and lose the slash that ends
	 * their names. For example, "assets/sfx/hit.ogg" as an asset-root file gives path "sfx/hit.ogg"
	 * and name "hit.ogg"; "assets/sfx/" gives path and name "sfx".
	 */
	public Asset(ZipEntry zentry, ZipFile zip, boolean is_asset_root) {
		if (zentry.isDirectory()) {
			this.zentry = null; this.zip = null;
			this.isDirectory = true;
		}
		else
		{
			this.zip = zip; this.zentry = zentry;
			this.isDirectory = false;
		}
		
		// Drops the trailing slash of directory entries, so "sfx/" becomes "sfx".
		int end = zentry.getName().length() - (zentry.isDirectory() ? 1 : 0);
		if (is_asset_root)
			this.path = zentry.getName().substring(asset_root.length(), end);
		else
			this.path = zentry.getName().substring(0, end);
		
		int i = this.path.lastIndexOf('/');
		if (i == -1)
			name = this.path;
		else
			name = this.path.substring(i+1);
	}
	
	/**
	 * File node read through the context's AssetManager; path is the asset's path, such as
	 * "sfx/hit.ogg".
	 */
	public Asset(String path, Context context) {
		zentry = null; zip = null; isDirectory = false;
		this.path = path;
		this.context = context;
		// With no slash, lastIndexOf gives -1 and the name is the whole path.
		name = path.substring(path.lastIndexOf('/') + 1);
	}
	
	@Override
	public boolean equals(Object other) {
		boolean res = true;
		if (this != other) {
			if (!(other instanceof Asset)) {
				res = false;
			}
			else
				if (!this.path.equals(((Asset) other).path)) {
					res = false;
				}
		}
		
		return res;
	}
	
	public Asset get(String name) throws UnsupportedOperationException {
		if (!isDirectory) {
			String msg = "Can't get from nondirectory asset: " + toString();
        	Log.e(TAG, msg);
        	throw new UnsupportedOperationException(msg);
		}
		
		// Null when no child has that name.
		return childs.get(name);
	}
	
	public String getName() {
		return name;
	}
	
	public String getPath() {
		return path;
	}
	
	@Override
	public int hashCode() {
		return path.hashCode();
	}
	
	public boolean isDirectory() {
		return isDirectory;
	}
	
	public String[] list() throws UnsupportedOperationException {
		if (!isDirectory) {
			String msg = "Can't list nondirectory asset: " + toString();
        	Log.e(TAG, msg);
        	throw new UnsupportedOperationException(msg);
		}
		
		String[] res = new String[childs.size()];
		int i = 0;
		for (String name : childs.keySet()) {
			res[i] = name;
			i++;
		}
		
		return res;
	}
	
	public ApkReader open() throws UnsupportedOperationException, IOException {
        if (isDirectory) {
        	String msg = "Can't open directory asset: " + toString();
        	Log.e(TAG, msg);
        	throw new UnsupportedOperationException(msg);
        }
        
        // A node made from a context reads through the AssetManager; any other file node reads its
        // zip entry.
        return context != null ? new BundleReader(path) : new ApkReader(path, zip, zentry);
	}
	
	@Override
	public String toString() {
		// Directories print with a trailing slash, such as "[sfx/]".
		return "[" + path + (isDirectory ? "/]" : "]");
	}
}
