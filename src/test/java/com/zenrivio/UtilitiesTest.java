/*
 * Checks small utilities one at a time: a path cache with parent lookup, a sorted list without
 * duplicates, and a weakly held collection keyed by identity. It also covers a write-once
 * key-value store, a Handler that carries on after a message throws, and the mapping from
 * telephony data or locale to a country calling code. Each test builds its own object. The
 * telephony test changes Robolectric's shadow TelephonyManager step by step, and also changes the
 * JVM's default locale.
 */
package com.zenrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The utilities that callers use directly. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fileNameHashCacheIgnoresTrailingSlashesAndFindsParents() {
        FileNameHashCache cache = new FileNameHashCache(context);
        // Trailing slashes, even several, are dropped, so the entry matches the bare path.
        cache.add("/sdcard/Download///");
        assertTrue(cache.contains("/sdcard/Download"));
        // containsParent looks for any cached ancestor of the given path.
        assertTrue(cache.containsParent("/sdcard/Download/app.apk"));
        assertFalse(cache.containsParent("/sdcard/Music/song.mp3"));
        // With the root cached, every absolute path has a cached parent.
        cache.add("/");
        assertTrue(cache.containsParent("/anything"));
        cache.clear();
        assertFalse(cache.contains("/sdcard/Download"));
    }

    @Test
    public void sortedUniqueListSortsDropsDuplicatesAndSnapshots() {
        SortedUniqueList<String> list = new SortedUniqueList<String>(new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return a.compareTo(b);
            }
        });
        list.add("c");
        list.add("a");
        // add returns the size afterwards: adding "a" again leaves it at 2.
        assertEquals(2, list.add("a"));
        // The snapshot keeps its content when the list changes later.
        Collection<String> before = list.snapshot();
        list.add("b");
        assertEquals("[a, c]", new ArrayList<String>(before).toString());
        assertEquals("[a, b, c]", new ArrayList<String>(list.snapshot()).toString());
        // remove also returns the new size: three items minus "b" leaves 2.
        assertEquals(2, list.remove("b"));
    }

    @Test
    public void weakItemCollectionAddsByIdentityAndPrunesCollectedItems() {
        WeakItemCollection<String> items = new WeakItemCollection<String>();
        // new String makes a distinct object, so an equal string still counts as a separate item
        // by identity.
        String kept = new String("x");
        items.add(kept);
        assertEquals(2, items.add(new String("x")));
        // Adding the same object again leaves the size at 2.
        assertEquals(2, items.add(kept));
        // Only kept is strongly referenced; up to ten gc calls let the other item be collected and
        // pruned.
        for (int i = 0; i < 10 && items.size() > 1; i++) {
            System.gc();
        }
        assertEquals(1, items.size());
        // remove returns the number of items left.
        assertEquals(0, items.remove(kept));
    }

    @Test
    public void valueStoreNeverOverwrites() {
        ValueStore store = new ValueStore() {
        };
        // A null value still claims the key, so a later add is refused and the value stays null.
        assertTrue(store.addValue("k", null));
        assertFalse(store.addValue("k", "v"));
        assertNull(store.getValue("k"));
        assertTrue(store.addValue("j", "first"));
        assertFalse(store.addValue("j", "second"));
        assertEquals("first", store.getValue("j"));
        // Only removeValue frees a key for a new value.
        assertTrue(store.removeValue("j"));
        assertTrue(store.addValue("j", "second"));
        assertEquals("second", store.getValue("j"));
    }

    @Test
    public void measurableHandlerSurvivesAFailingMessage() {
        final List<String> handled = new ArrayList<String>();
        // The handler runs on the main looper, which idle drains below.
        MeasurableHandler handler = new MeasurableHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == 1) {
                    // Message 1 throws; the assertion shows that message 2 is still handled.
                    throw new IllegalStateException("broken message");
                }
                handled.add("message " + message.what);
            }
        };
        handler.sendEmptyMessage(1);
        handler.sendEmptyMessage(2);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("message 2"), handled);
    }

    @Test
    public void countryCallingCodeFromOperatorImsiLocaleOrDefault() {
        Shadows.shadowOf(context.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ShadowTelephonyManager phone = Shadows.shadowOf(
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // The first three digits of an operator code are its mobile country code; this one gives
        // +91.
        phone.setSimOperator("40410");
        assertEquals("+91", DeviceUtils.getCountryCallingCode(context));

        phone.setSimOperator("");
        phone.setNetworkOperator("");
        // With both operator codes empty, the leading digits of the IMSI decide: +44.
        phone.setSubscriberId("234150123456789");
        assertEquals("+44", DeviceUtils.getCountryCallingCode(context));

        phone.setSubscriberId(null);
        // With no IMSI, the default locale decides, and US gives +1. The change lasts for the rest
        // of the JVM.
        Locale.setDefault(Locale.US);
        assertEquals("+1", DeviceUtils.getCountryCallingCode(context));

        // A SIM operator again takes precedence over the locale: +224.
        phone.setSimOperator("61101");
        assertEquals("+224", DeviceUtils.getCountryCallingCode(context));

        // This operator yields +65, not the US locale's +1.
        phone.setSimOperator("99901");
        assertEquals("+65", DeviceUtils.getCountryCallingCode(context));
    }
}
