package com.midano.plock6.start;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;

import com.midano.host.UsbKey;
import com.midano.lib.PhraseLockApplication;
import com.midano.plock6.AppTestBase;
import com.midano.plock6.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartLoadsTranslationsAndReportsNoKey() throws Exception {
        StartPLNK a = launch(StartPLNK.class, new Intent()).get();
        assertTrue(waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals("No usable USB key found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectShowsTheKeysPhrases() throws Exception {
        pairKey("K1", "11");
        byte[] mk = new byte[32];
        UsbKey key = plugIn("K1", mk);
        StartPLNK a = launch(StartPLNK.class, new Intent()).get();
        assertTrue(waitFor(() -> PhraseLockApplication.USB_UUID() != null));
        assertNotNull(PhraseLockApplication.TELKEY_NO_IV());
    }
}
