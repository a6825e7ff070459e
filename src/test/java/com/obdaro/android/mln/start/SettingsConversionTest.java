/*
 * Parses a settings JSON and a content JSON into a ContentWarden, then checks how getSettingForKey
 * converts raw string values through a converter. A value the converter cannot read comes back
 * empty, the same as an absent key, and a nested object is returned as its JSON text.
 */
package com.obdaro.android.mln.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.mlndata.content.warden.ContentWarden;

import org.junit.Test;

public class SettingsConversionTest {

    @Test
    public void settingsConvertOrCountAsAbsent() {
        // The two categories differ only in the hidden flag, so the size of one asserted below
        // shows that the false argument keeps hidden ones out.
        ContentWarden warden = ContentWarden.parse(
                "{\"on\":\"1\",\"off\":\"false\",\"odd\":\"maybe\",\"lat\":\"39.5\",\"bad\":\"north\",\"cfg\":{\"a\":1}}",
                "{\"categories\":[{\"id\":\"c\",\"name\":\"C\",\"subcategories\":[]},"
                        + "{\"id\":\"h\",\"name\":\"H\",\"hidden\":true,\"subcategories\":[]}]}", false);

        // "1" reads as true, so the boolean conversion accepts more than the words true and false.
        assertEquals(true, warden.getSettingForKey("on", RxDataUtils.STRING_AS_BOOLEAN).get());
        assertEquals(false, warden.getSettingForKey("off", RxDataUtils.STRING_AS_BOOLEAN).get());
        // "maybe" is neither true nor false, so the result is empty rather than false or an
        // exception.
        assertFalse(warden.getSettingForKey("odd", RxDataUtils.STRING_AS_BOOLEAN).isPresent());
        // A delta of 0 demands the exact double 39.5.
        assertEquals(39.5, warden.getSettingForKey("lat", RxDataUtils.STRING_AS_DOUBLE).get(), 0);
        assertFalse(warden.getSettingForKey("bad", RxDataUtils.STRING_AS_DOUBLE).isPresent());
        assertFalse(warden.getSettingForKey("missing").isPresent());
        // a JSON-valued setting is kept as its JSON text
        assertEquals("{\"a\":1}", warden.getSettingForKey("cfg").get());
        // hidden content is dropped unless the tester asked for it
        assertEquals(1, warden.getCategories().size());
    }
}
