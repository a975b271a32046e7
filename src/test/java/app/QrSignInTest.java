package app;

import app.ui.frame.LoginUI;
import app.ui.frame.MainJFrame_new;
import app.ui.frame.loginui.QRLoginJPanel;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.swing.JLabel;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

/** J2: the QR page starts by itself, renews an expired code, and signs in once the phone confirms. */
public class QrSignInTest {

    @BeforeClass
    public static void start() throws Exception {
        Gui.startServer();
    }

    @Test
    public void expiredCodeIsRenewedAndAConfirmedCodeSignsIn() throws Exception {
        long ttl = Gui.server.signIn.qrTtlMillis;
        Gui.server.signIn.qrTtlMillis = 1000;
        LoginUI loginUI = Gui.startClient();
        final QRLoginJPanel qrView = Gui.all(loginUI, QRLoginJPanel.class).get(0);
        final String first = clientUuid(qrView);

        // the code expires: the panel says so and shows a new one
        Gui.waitShows("二维码过期，请重新扫描");
        Gui.server.signIn.qrTtlMillis = ttl;
        Gui.waitFor("a new QR code", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String now = (String) Gui.field(qrView, "QR_UUID");
                return now != null && !now.equals(first);
            }
        });
        String uuid = clientUuid(qrView);
        assertNotEquals(first, uuid);
        assertNotNull(((JLabel) Gui.field(qrView, "icon")).getIcon());

        // the phone scans and confirms it as bob
        HttpURLConnection phone = (HttpURLConnection) new URL(System.getProperty("app.server")
                + "/phone/confirm?uuid=" + uuid + "&user=bob&pwd=bob123").openConnection();
        assertEquals(200, phone.getResponseCode());
        InputStream in = phone.getInputStream();
        in.close();

        MainJFrame_new main = Gui.window(MainJFrame_new.class);
        assertEquals("李四", App.getInstance().getUserInfo().getData().getName());
        assertEquals(1002, App.getInstance().getUserInfo().getData().getId());
        assertFalse(loginUI.isDisplayable());
        assertEquals(main, App.getInstance().getMainWindow());
    }

    /** The uuid the panel polls, once it is the one the server issued last (no renewal under way). */
    private static String clientUuid(final QRLoginJPanel qrView) throws Exception {
        return Gui.waitFor("the QR code", new Callable<String>() {
            @Override
            public String call() throws Exception {
                String uuid = (String) Gui.field(qrView, "QR_UUID");
                return uuid != null && uuid.equals(Gui.server.lastQrUuid()) ? uuid : null;
            }
        });
    }
}
