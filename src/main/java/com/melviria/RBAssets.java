/*
 * Builds an in-memory tree of Asset nodes from the entries of zip archives. Every node is also
 * kept in a TreeMap keyed by its slash-separated path, for direct lookup. The constructor creates
 * the root node, registers the classes with native code, then loads the package archive. add
 * merges further archives. addAsset creates any missing parent directory nodes as it walks each
 * path.
 */
package com.melviria;

import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RBAssets {
    private static final String asset_root = "assets/";
    private static final String TAG = "rb-app";

    private Asset root;
    private TreeMap<String, Asset> assets;

    //////////////////////////////////////////////////////////////
// Native methods
//////////////////////////////////////////////////////////////
    private native void NativeInit(Class root_cl, Class cl, Class reader_cl);

    public RBAssets(String root_package) {
        // An empty path has no '/', so dirOf returns an unnamed, non-zip directory that serves as
        // the root.
        root = dirOf("", false);
        NativeInit(this.getClass(), root.getClass(), Asset.Reader.class);
        assets = new TreeMap<>();
        // The root is stored under the empty path, so get("") returns it.
        assets.put("", root);
        // From the root package, only entries under "assets/" are taken, and "assets/" itself is the
        // root. add() takes every entry.
        addFS(root_package, true);
    }

    public Asset root() {
        return root;
    }

    /**
     * For the path "a/b/c.png" it looks up or creates "a" and then "a/b", each stored under its
     * full prefix, and attaches c.png to "a/b". A repeated path replaces the earlier map entry.
     */
    private void addAsset(Asset asset) {
        Asset dir = root;
        String path = asset.getPath();
        int len = 0;

        // Walk the path, creating missing parent directories
        for (int i; (i = path.indexOf('/', len)) != -1; len = i + 1) {
            String p = path.substring(len, i);
            Asset d = dir.get(p);
            if (d == null) {
                d = new Asset(path.substring(0, i), false);
                dir.attach(d);
                assets.put(path.substring(0, i), d);
            }
            dir = d;
        }

        dir.attach(asset);
        assets.put(path, asset);
    }

    private void addFS(String path, boolean inZip) {
        try {
            Log.i(TAG,"Add zip package to FS: " + path);
            ZipFile zip = new ZipFile(path);
            for (ZipEntry e : Collections.list(zip.entries())) {
                // && binds tighter than ||, so when inZip is false every entry passes.
                if (!inZip || e.getName().startsWith(asset_root) && !e.getName().equals(asset_root))
                    addAsset(new Asset(e, zip, inZip));
            }
            Log.i(TAG,"Add zip package to FS is completed");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Names the node after the text following the last '/'. Without a '/', the name is empty and
     * the zip flag is ignored.
     */
    private Asset dirOf(String path, boolean inZip) {
        int i = path.lastIndexOf('/');
        return (i == -1) ? new Asset("", false) : new Asset(path.substring(i + 1), inZip);
    }

    public void add(String root_package) {
        addFS(root_package, false);
    }

    public Asset get(String path) {
        return assets.get(path);
    }


    /**
     * For an unknown path get returns null, so list throws NullPointerException.
     */
    public String[] list(String path) {
        Asset asset = get(path);
        return asset.list();
    }
}
