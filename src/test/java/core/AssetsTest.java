/*
 * Tests the asset tree that the core builds at startup. The shadowed NativeInit stores the real
 * RBAssets in CoreShadows.assets and records which reader class it was given, so tests can query
 * the tree without native code. Each test starts the launch activity to create the core, then
 * lists directories, fetches entries by slash path and reads them through Asset readers. Zip packs
 * made on the fly are layered on top, and a flag switches the core to the asset-manager path.
 */
package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvaza.hobbyfarmshow2.GoogleLaunchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import marketing.common.core.HCCoreApplication;

/** The game's assets: src/test/assets stands for the assets of the app's APK. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CoreShadows.ShadowHCCore.class, CoreShadows.ShadowRBAssets.class})
public class AssetsTest {

    // Shadow state is static and would carry over between tests, so it is cleared before each one.
    @Before
    public void reset() {
        CoreShadows.reset();
    }

    private HCCore startCore() {
        GoogleLaunchActivity activity = Robolectric.buildActivity(GoogleLaunchActivity.class).setup().get();
        return (HCCore) ((HCCoreApplication) activity.getApplication()).getCore();
    }

    // Reads the whole asset in one call sized by length(); the string uses only the count read
    // reports, so a short read yields a shorter string rather than trailing zero bytes.
    private static String read(Asset asset) throws IOException {
        Asset.ApkReader reader = asset.open();
        byte[] buffer = new byte[reader.length()];
        int read = reader.read(buffer, 0, buffer.length);
        reader.close();
        return new String(buffer, 0, read, StandardCharsets.UTF_8);
    }

    // Arguments alternate entry name and text, so an odd count throws
    // ArrayIndexOutOfBoundsException on the last name; names ending in / become directory entries.
    private static File zip(String... namesAndTexts) throws IOException {
        File file = File.createTempFile("pack", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void apkAssetsAndAddedPacksFormOneTree() throws IOException {
        HCCore core = startCore();
        RBAssets assets = CoreShadows.assets;
        // told[0] comes from NativeInit, and without Play Asset Delivery the reader class passed
        // is ApkReader.
        assertEquals("Assets ApkReader", CoreShadows.told.get(0));
        assertArrayEquals(new String[] {"data"}, assets.list(""));
        assertArrayEquals(new String[] {"hello.txt", "levels"}, assets.list("data"));
        // The test file data/levels/one.txt holds the 9 bytes "level one".
        assertEquals("level one", read(assets.get("data/levels/one.txt")));

        // A pack entry with the same path as an APK asset is expected to replace it, and its new
        // top folder, music, joins the root.
        core.addAssetsPack(zip("data/hello.txt", "hello again", "music/theme/intro.ogg", "la").getPath());
        assertEquals("hello again", read(assets.get("data/hello.txt")));
        // The root now lists both trees, data from the APK and music from the pack.
        assertArrayEquals(new String[] {"data", "music"}, assets.list(""));
        assertArrayEquals(new String[] {"intro.ogg"}, assets.list("music/theme"));
        // Walking the tree node by node reaches the same entry that the path lookup finds.
        assertEquals("intro.ogg", assets.root().get("music").get("theme").get("intro.ogg").getName());
    }

    @Test
    public void zipDirectoryEntriesJoinTheTreeUnderTheirOwnNames() throws IOException {
        startCore();
        // Built from a zip that stands in the APK's place: the leading assets/ folder is expected
        // to be dropped, so fonts sits at the root.
        RBAssets assets = new RBAssets(zip("assets/", "", "assets/fonts/", "", "assets/fonts/ui.ttf", "font").getPath(),
                false, RuntimeEnvironment.getApplication());
        assertArrayEquals(new String[] {"fonts"}, assets.list(""));
        assertArrayEquals(new String[] {"ui.ttf"}, assets.list("fonts"));
        // Directories are entries too, named by their last path segment.
        assertEquals("fonts", assets.get("fonts").getName());

        // The second zip has no assets/ prefix, and its music folder is expected beside fonts at
        // the root.
        assets.add(zip("music/", "", "music/intro.ogg", "la").getPath());
        assertArrayEquals(new String[] {"fonts", "music"}, assets.list(""));
        assertArrayEquals(new String[] {"intro.ogg"}, assets.list("music"));
    }

    @Test
    public void readerReadsSkipsResetsAndRefusesWhenClosed() throws IOException {
        startCore();
        Asset.ApkReader reader = CoreShadows.assets.get("data/levels/one.txt").open();
        // With 9 bytes, skip(6) lands just before "one", the next read takes those 3 bytes, and
        // reset returns to byte 0, so the following read gives "lev".
        assertEquals(9, reader.length());
        assertEquals(6, reader.skip(6));
        byte[] buffer = new byte[3];
        assertEquals(3, reader.read(buffer, 0, 3));
        assertEquals("one", new String(buffer, StandardCharsets.UTF_8));
        reader.reset();
        assertEquals(3, reader.read(buffer, 0, 3));
        assertEquals("lev", new String(buffer, StandardCharsets.UTF_8));
        // After close, any read must throw IOException rather than return data.
        reader.close();
        try {
            reader.read(buffer, 0, 3);
            fail("read a closed asset");
        } catch (IOException expected) {
        }
    }

    @Test
    public void directoriesRefuseOpenAndFilesRefuseList() throws IOException {
        startCore();
        RBAssets assets = CoreShadows.assets;
        try {
            // Opening a directory and listing a file each throw UnsupportedOperationException,
            // while an absent path gives null rather than an exception.
            assets.get("data").open();
            fail("opened a directory");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            assets.list("data/hello.txt");
            fail("listed a file");
        } catch (UnsupportedOperationException expected) {
        }
        assertNull(assets.get("data/missing.txt"));
    }

    @Test
    public void playAssetDeliveryBuildsTheTreeFromTheAssetManager() throws IOException {
        // Set before the core starts, so the shadowed needUsePlayAssetDelivery answers true while
        // the assets are built.
        CoreShadows.usePlayAssetDelivery = true;
        startCore();
        RBAssets assets = CoreShadows.assets;
        assertEquals("Assets BundleReader", CoreShadows.told.get(0));
        Asset one = assets.get("data/levels/one.txt");
        // Readers on this path are BundleReaders, yet length and content match what the APK path
        // gives.
        assertTrue(one.open() instanceof Asset.BundleReader);
        assertEquals(9, one.open().length());
        assertEquals("level one", read(one));
        assertArrayEquals(new String[] {"hello.txt", "levels"}, assets.list("data"));
    }
}
