/*
 * Builds an in-memory directory tree of the app's assets, indexed by full path in a TreeMap that
 * serves get and list. Entries come either from the base APK's zip entries under "assets/" or,
 * when Play Asset Delivery is used, from a recursive walk of the AssetManager. More zip packs can
 * be merged later through add. NativeInit first passes native code the reader class that backs
 * each Asset. Missing parent entries are created on insertion, so every parent path of a stored
 * path is in the map.
 */
package core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RBAssets
{
    private static final String TAG = "rb-app";
    private TreeMap<String,Asset> assets = null;
    private static final String asset_root = "assets/";
    private Asset root = null;
    private native void NativeInit(Class assets_class, Class asset_class, Class bundle_class);
    public RBAssets(String base_file, boolean needUsePAD, Context context)
    {
        if(needUsePAD)
        {
            // The reader class registered here matches the source scanned further down.
            NativeInit(getClass(), Asset.class, Asset.BundleReader.class);
        }
        else
        {
            NativeInit(getClass(), Asset.class, Asset.ApkReader.class);
        }

        assets = new TreeMap<>();
        // The root has the empty path, so list("") lists the top level.
        root = new Asset("",false);
        assets.put("", root);

        if(needUsePAD)
        {
            try
            {
                // A package context for the app's own package supplies the AssetManager for the
                // walk. If it cannot be created, the tree holds only the root.
                AssetManager assetManager = context.createPackageContext(context.getPackageName(), 0).getAssets();
                addBundleFS(assetManager, "","", context);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            addApkFS(base_file,true);
        }
    }

    private void addBundleFS(AssetManager am , String parent_dir, String assets_dir, Context context)
    {
        try
        {
            // A '/' is added only when parent_dir is non-empty, so top-level paths have no leading
            // slash. For example, parent "" with name "fonts" gives "fonts", and the next level
            // gives "fonts/a.ttf".
            parent_dir += parent_dir.isEmpty() ? "" : "/";
            if (isDirectory(am, parent_dir + assets_dir))
            {
                for (String str : am.list(parent_dir + assets_dir))
                {
                    addBundleFS(am, parent_dir + assets_dir, str, context);
                }
            }
            else
            {
                Log.i(TAG, "Add \"" + parent_dir + assets_dir + "\" to FS");
                Asset a = new Asset(parent_dir + assets_dir,context);
                addAsset(a);
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private boolean isDirectory(AssetManager am , String dirPath)
    {
        try
        {
            // Any path with a non-empty listing counts as a directory, so empty directories and
            // unreadable paths are added as files.
            String[] filesList = am.list(dirPath);
            if (filesList.length > 0)
            {
                return true;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return false;
    }

    public Asset root()
    {
        return root;
    }
    public void add(String apk_file)
    {
        addApkFS(apk_file, false);
    }
    public Asset get(String path)
    {
        return assets.get(path);
    }
    public String[] list(String path)
    {
        // path must already be in the tree, because get returns null for an unknown path.
        return get(path).list();
    }

    private void addApkFS(String apk_file, boolean assets)
    {
        try
        {
            Log.i(TAG, "Add zip package to FS: " + apk_file);
            ZipFile zip = new ZipFile(apk_file);
            for (ZipEntry e : Collections.list(zip.entries()))
            {
                // From the base APK only entries under "assets/" are added, and "assets/" itself is
                // the root; packs added through add() contribute every entry.
                if (!assets || e.getName().startsWith(asset_root) && !e.getName().equals(asset_root))
                {
                    Asset a = new Asset(e, zip, assets);
                    addAsset(a);
                }
            }
            Log.i(TAG, "Add zip package to FS is completed");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    private void addAsset(Asset a)
    {
        // Walks each '/'-separated segment from the root, looking children up by segment name but
        // storing them under the full prefix. For example, "a/b/c.png" creates and registers "a"
        // and "a/b" if they are missing, then attaches the file under "a/b".
        Asset root = this.root;
        String path = a.getPath();
        int pos = 0, left = 0;
        while ((pos = path.indexOf('/', left)) != -1)
        {
            Asset top = root.get(path.substring(left, pos));
            if (top == null)
            {
                top = new Asset(path.substring(0,pos),false);
                root.attach(top);
                assets.put(path.substring(0,pos), top);
            }
            root = top;
            left = pos + 1;
        }
        root.attach(a);
        assets.put(path, a);
    }
}
