package my.com.selverex;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Host fix: Robolectric's AssetManager.list(dir) returns every asset path below dir at every depth
 * ("font/a.ttf"), where a device returns only dir's own children ("font"). This makes the host
 * answer as a device does, so SplashScreen's asset copy walks the tree as it would on a phone.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class DeviceAssetList extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] all = ShadowArscAssetManager10.nativeList(ptr, path);
        if (all == null) {
            return null;
        }
        Set<String> children = new LinkedHashSet<>();
        for (String name : all) {
            int slash = name.indexOf('/');
            children.add(slash < 0 ? name : name.substring(0, slash));
        }
        return children.toArray(new String[0]);
    }
}
