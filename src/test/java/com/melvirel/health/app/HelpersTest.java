/*
 * Checks small helpers against fixed values: session account storage, one-decimal formatting,
 * SugarBLEModule's send packet layout and checksum, dialog window geometry, patch and app version
 * reading, and the custom toast.
 */
package com.melvirel.health.app;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.melvirel.ble.module.util.StringUtil;
import com.melvirel.ble.module.util.ZHexUtil;
import com.melvirel.health.app.base.constant.Constants;
import com.melvirel.health.app.base.tools.DialogUtils;
import com.melvirel.health.app.base.tools.SessionUtils;
import com.melvirel.health.app.base.tools.SystemUtils;
import com.melvirel.health.app.base.tools.ToastUtils;
import com.melvirel.health.app.react.SugarBLEModule;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The helpers the app uses, and the rules the meters' packets rest on. */
public class HelpersTest extends AppTestBase {

    @Test
    public void sessionKeepsTheUserAccount() {
        // A fresh session gives an empty account string, not null.
        assertEquals("", SessionUtils.getUserAccount());
        SessionUtils.putUserAccount("13800000000");
        assertEquals("13800000000", SessionUtils.getUserAccount());
    }

    @Test
    public void formatTo1RoundsTheDecimalValue() {
        // 0.15 must round up to 0.2 at one decimal.
        assertEquals("0.2", StringUtil.formatTo1(0.15));
    }

    @Test
    public void sendHexIsTheTimePacketWithItsChecksum() {
        String hex = SugarBLEModule.getSendHex(1);
        byte[] packet = ZHexUtil.hexStringToBytes(hex);
        // The checksum is 2 plus the first nine bytes, kept to its low 8 bits by the byte cast;
        // the tenth byte must equal it.
        int sum = 2;
        for (int i = 0; i < 9; i++) {
            sum += packet[i];
        }
        assertEquals(20, hex.length());
        assertEquals("5A0A01", hex.substring(0, 6));
        assertEquals((byte) sum, packet[9]);
        // Re-encoding the parsed packet must reproduce the hex in lowercase, so the two hex
        // helpers round-trip.
        assertEquals(hex.toLowerCase(), ZHexUtil.encodeHexStr(packet));
    }

    @Test
    public void dialogWindowTakesMostOfTheScreenWidthOnTheRight() {
        Dialog dialog = DialogUtils.createDialog(startMain(), R.style.Dialog_Common);
        DialogUtils.setDialogWindowAttr(dialog, app);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        assertEquals(Gravity.RIGHT, lp.gravity);
        // The width is 85% of the screen width, truncated, with the window pinned to the right at
        // full height.
        assertEquals((int) (0.85 * app.getResources().getDisplayMetrics().widthPixels), lp.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp.height);
    }

    @Test
    public void systemAndToastHelpers() throws Exception {
        new File(Constants.BUNDLE_FOLDER_PATH).mkdirs();
        Files.write(new File(Constants.BUNDLE_VERSION_FILE_PATH).toPath(), "1.0.2".getBytes(StandardCharsets.UTF_8));
        // A patch version file holding 1.0.2 reads back as 102, with the dots dropped.
        assertEquals("102", SystemUtils.getPatchVersion());
        assertEquals("1", SystemUtils.getAppVersionCode(app));
        ToastUtils.custom("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}
