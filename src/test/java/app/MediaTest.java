/*
 * Drives the running chat client through picture, file and voice messages against an in-process
 * server, with a second participant on a raw socket whose send answers the message key and whose
 * await answers the fields of a received message with the given command. Setup signs in, makes a
 * temp folder and opens the conversation once, so every test shares that open conversation, the
 * temp folder and the server's file store. Outgoing media go through the UI (file chooser, paste,
 * 发送) and are checked on the server and at the peer. Incoming media are put on the server with
 * serve and announced by the peer, then checked in the transcript bubble, the local caches and the
 * database. Two tests lower the server's upload limit by reflection inside try/finally, so later
 * tests get the normal limit back.
 */
package app;

import app.dalbeTor.IconUtils;
import app.telvivel.bean.Chat;
import app.telvivel.command.BaseChatItemWidget.ChatItemFileView;
import app.telvivel.command.BaseChatItemWidget.ChatItemVoiceView;
import app.telvivel.command.basechatitem.BaseChatItemView;
import app.telvivel.command.basechatitem.ChatItemLeftViewDoc;
import app.telvivel.command.basechatitem.ChatItemLeftViewImg;
import app.telvivel.command.basechatitem.ChatItemLeftViewVoice;
import app.telvivel.command.basechatitem.ChatItemRightViewDoc;
import app.telvivel.command.basechatitem.ChatItemRightViewImg;
import app.telvivel.sqlite.dao.BaseDao;
import app.ui.widget.ChatImagePanel;
import app.ui.widget.SendButton;
import app.utils.FileCacheUtils;
import app.utils.VoiceUtils;
import it.sauronsoftware.jave.AudioAttributes;
import it.sauronsoftware.jave.EncodingAttributes;
import it.sauronsoftware.jave.IgnoreErrorEncoder;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * J15 pictures, J16 files, J17 voice messages: alice's client in a conversation with bob, whose
 * side is a raw socket (Peer); uploads and downloads go through the in-process replacement server.
 */
public class MediaTest {

    /**
     * Text of the notice the client shows when 保存 targets a file that already exists; saveChecks
     * waits for it to appear.
     */
    private static final String EXISTS = "文件名已经存在";
    private static Peer bob;
    private static File dir;

    @BeforeClass
    public static void start() throws Exception {
        // The server must be up before signing in, since the client connects to it.
        Gui.startServer();
        Gui.signIn("alice", "alice123");
        dir = Files.createTempDirectory("media").toFile();
        // Peer "1002" is bob's socket; it is created after alice is signed in so his first message
        // reaches her.
        bob = new Peer("1002");
        // bob writes first, so the conversation is in alice's list; she opens it
        bob.send("command", "chat", "sendto", "oa:1001", "message", "文件在这里");
        Gui.waitPreview("oa:1001_oa:1002chat_", "文件在这里");
        Gui.selectConversation("oa:1001_oa:1002chat_");
        Gui.waitChat("李四");
    }

    @AfterClass
    public static void stop() {
        // Null when start failed before the peer was created, so there is nothing to close.
        if (bob != null) {
            bob.close();
        }
    }

    // ------------------------------------------------------------------ J15 pictures

    @Test
    public void pictureFromTheFileButtonAndFromThePasteGoesOutAsImg() throws Exception {
        final JTextPane edit = Gui.edit();

        // the file button: a readable picture goes into the editor, 发送 uploads it and sends img
        File pic = new File(dir, "pic.png");
        // A solid 200×150 blue PNG, so any pixel of the upload can be compared against one colour.
        Files.write(pic.toPath(), png(200, 150, Color.BLUE));
        choose(fileButton(), pic);
        assertTrue(Gui.onEdt(new Callable<String>() {
            @Override
            public String call() {
                return edit.getText();
            }
        }).startsWith("<image>"));
        Gui.click(Gui.all(Gui.chatPanel(), SendButton.class).get(0));
        Map<String, String> img = bob.await("img");
        // The size travels in msgContent as "width*height", so 200×150 becomes "200*150".
        assertEquals("200*150", new JSONObject(img.get("msgContent")).getString("size"));
        // served maps the sent URL back to the bytes the server stored, proving the upload arrived
        // intact.
        BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(served(img.get("message"))));
        assertEquals(200, uploaded.getWidth());
        // Pixel (100,75) is the centre of the 200×150 image; both sides are built from packed ARGB
        // ints, so equal means the same opaque blue.
        assertEquals(new Color(Color.BLUE.getRGB()), new Color(uploaded.getRGB(100, 75)));
        assertNotNull("the upload is copied into the picture cache", IconUtils.getImageCache(img.get("message")));
        assertTrue(view(img.get("messagekey")) instanceof ChatItemRightViewImg);
        // The database row for this message key must hold the same URL that bob received.
        assertEquals(img.get("message"), stored(img.get("messagekey")).message);

        // Ctrl+V with a picture on the clipboard, then 发送: one the server refuses is not sent (the
        // client logs it); the next one is
        final String logged = "EditJTextPane:";
        // Counted before the failing paste, so the wait below sees only the new log line.
        final int failures = logCount(logged);
        // A 10-byte limit makes the server refuse any PNG.
        setMaxUpload(10);
        try {
            paste(edit, 70, 50);
            Gui.click(Gui.all(Gui.chatPanel(), SendButton.class).get(0));
            Gui.waitFor("the logged failure", new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return logCount(logged) > failures;
                }
            });
        } finally {
            // 20L << 20 is 20,971,520 bytes (20 MiB), the limit restored for every later step and
            // test.
            setMaxUpload(20L << 20);
        }
        // With the normal limit back, a 60×40 paste must go through and arrive as "60*40".
        paste(edit, 60, 40);
        Gui.click(Gui.all(Gui.chatPanel(), SendButton.class).get(0));
        assertEquals("60*40", new JSONObject(bob.await("img").get("msgContent")).getString("size"));
    }

    @Test
    public void receivedPictureShowsInItsBubbleAndIsSavedOnlyUnderANewName() throws Exception {
        byte[] bytes = png(90, 60, Color.RED);
        // A random name keeps this picture apart from files earlier tests left in the shared
        // store.
        String url = serve("pic_" + UUID.randomUUID() + ".png", bytes);
        String mk = bob.send("command", "img", "sendto", "oa:1001", "message", url, "msgContent", "{\"size\":\"90*60\"}");
        final BaseChatItemView bubble = view(mk);
        assertTrue(bubble instanceof ChatItemLeftViewImg);
        final ChatImagePanel panel = Gui.all(bubble, ChatImagePanel.class).get(0);
        // The panel's private img field stays null until the download has been decoded, so polling
        // it waits for the picture.
        Gui.waitFor("the downloaded picture in the bubble", new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return Gui.field(panel, "img");
            }
        });
        // The cached copy must be byte for byte what the server served.
        assertArrayEquals(bytes, Files.readAllBytes(IconUtils.getImageCache(url).toPath()));

        // Uses the .png suffix so both the refused and the fresh save target look like the
        // picture.
        saveChecks(bubble, ".png", bytes);

        // a URL whose name has no suffix (while the host has dots) is cached too
        final String plain = serve("pic_" + UUID.randomUUID(), bytes);
        view(bob.send("command", "img", "sendto", "oa:1001", "message", plain, "msgContent", "{\"size\":\"90*60\"}"));
        // Polls the picture cache until an entry for the suffix-less URL exists.
        Gui.waitFor("the cached picture of " + plain, new Callable<File>() {
            @Override
            public File call() {
                return IconUtils.getImageCache(plain);
            }
        });
    }

    // ------------------------------------------------------------------ J16 files

    @Test
    public void fileIsUploadedAndSentAndAfterARefusalResent() throws Exception {
        File notes = new File(dir, "notes.txt");
        // UTF-8 text: four CJK characters at 3 bytes each plus " notes\n" make 19 bytes, which the
        // size field must report.
        Files.write(notes.toPath(), "项目说明 notes\n".getBytes("UTF-8"));
        choose(fileButton(), notes);
        Map<String, String> file = bob.await("file");
        JSONObject content = new JSONObject(file.get("msgContent"));
        assertEquals("notes.txt", content.getString("filename"));
        assertEquals(String.valueOf(notes.length()), content.getString("size"));
        assertEquals("text/plain", content.getString("mimetype"));
        assertArrayEquals(Files.readAllBytes(notes.toPath()), served(file.get("message")));
        // The card is looked up first and then its status polled, since the upload finishes after
        // bob already got the message.
        final ChatItemFileView card = Gui.all(view(file.get("messagekey")), ChatItemFileView.class).get(0);
        assertTrue(view(file.get("messagekey")) instanceof ChatItemRightViewDoc);
        waitText(card.status, "已发送");
        assertEquals(file.get("message"), stored(file.get("messagekey")).message);

        // refused by the server: 上传失败 and the resend icon; resend sends it
        File report = new File(dir, "report.pdf");
        Files.write(report.toPath(), "%PDF-1.1\n%%EOF\n".getBytes("UTF-8"));
        final ChatItemFileView refused;
        // 10 bytes is below the 15-byte PDF body written above, so the upload is refused.
        setMaxUpload(10);
        try {
            choose(fileButton(), report);
            // No message reaches bob on a refusal, so the card is found by its title among all
            // file cards in the chat panel.
            refused = Gui.waitFor("the card of report.pdf", new Callable<ChatItemFileView>() {
                @Override
                public ChatItemFileView call() throws Exception {
                    for (ChatItemFileView v : Gui.all(Gui.chatPanel(), ChatItemFileView.class)) {
                        if ("report.pdf".equals(v.title.getText())) {
                            return v;
                        }
                    }
                    return null;
                }
            });
            waitText(refused.status, "上传失败");
        } finally {
            setMaxUpload(20L << 20);
        }
        // reSend is private, hence read by reflection; it carries the resend icon only while the
        // card is in a failed state.
        final JLabel resend = (JLabel) Gui.field(refused, "reSend");
        assertNotNull("the resend icon", resend.getIcon());
        Gui.click(resend);
        // The limit is back to 20 MiB here, so the resend upload succeeds.
        file = bob.await("file");
        assertEquals("report.pdf", new JSONObject(file.get("msgContent")).getString("filename"));
        assertArrayEquals(Files.readAllBytes(report.toPath()), served(file.get("message")));
        waitText(refused.status, "已发送");
        // A successful resend clears the icon, which the null check confirms.
        assertNull(resend.getIcon());
    }

    @Test
    public void receivedFileIsDownloadedIntoTheCacheRetriedAfterAFailureAndSaved() throws Exception {
        byte[] bytes = "第一季度报告 report\n".getBytes("UTF-8");
        String name = "doc_" + UUID.randomUUID() + ".txt";
        // Built by hand rather than with serve, so the URL points at a name the server does not
        // hold yet.
        String url = Gui.server.store.base + "/files/" + name;
        String content = "{\"filename\":\"报告.txt\",\"mimetype\":\"text/plain\",\"size\":\"" + bytes.length + "\"}";

        // not on the server yet: 下载失败 with the resend icon
        String mk = bob.send("command", "file", "sendto", "oa:1001", "message", url, "msgContent", content);
        BaseChatItemView bubble = view(mk);
        assertTrue(bubble instanceof ChatItemLeftViewDoc);
        ChatItemFileView card = Gui.all(bubble, ChatItemFileView.class).get(0);
        waitText(card.status, "下载失败");
        // A failed download leaves no cache entry for the chat.
        assertNull(FileCacheUtils.getFileCache(card.chat));

        // now it is: resend downloads it
        serve(name, bytes);
        Gui.click((JLabel) Gui.field(card, "reSend"));
        waitText(card.status, "已下载完成");
        File cached = FileCacheUtils.getFileCache(card.chat);
        // The cached file name ends with the filename from msgContent, not with the name in the
        // URL.
        assertTrue(cached.getName().endsWith("_报告.txt"));
        assertArrayEquals(bytes, Files.readAllBytes(cached.toPath()));

        saveChecks(bubble, ".txt", bytes);
    }

    @Test
    public void receivedFileShowsItsSizeWhenSentAsANumberOrOverTwoGigabytes() throws Exception {
        String url = Gui.server.store.base + "/files/doc_" + UUID.randomUUID() + ".txt";
        String mk = bob.send("command", "file", "sendto", "oa:1001", "message", url, "msgContent", "{\"filename\":\"a.txt\",\"size\":2048}");
        // A numeric size of 2048 bytes shows as 2048/1024 = 2 k.
        assertEquals("文件大小： 2 k", Gui.all(view(mk), ChatItemFileView.class).get(0).lsize.getText());
        mk = bob.send("command", "file", "sendto", "oa:1001", "message", url, "msgContent", "{\"filename\":\"b.txt\",\"size\":\"3000000000\"}");
        // 3,000,000,000 is above the int range (2,147,483,647), and 3,000,000,000/1024 =
        // 2,929,687.5 shows truncated as 2929687 k.
        assertEquals("文件大小： 2929687 k", Gui.all(view(mk), ChatItemFileView.class).get(0).lsize.getText());
    }

    // ------------------------------------------------------------------ J17 voice

    @Test
    public void voiceIsConvertedToMp3ShowsItsSecondsAndPlayDecodesIt() throws Exception {
        // Three seconds of AMR, so the converted MP3 can be checked against a known length.
        String url = serve("voice_" + UUID.randomUUID() + ".amr", amr(3));
        // The message joins URL, a middle field and the seconds with semicolons; the last field,
        // 3, is what the bubble shows.
        String mk = bob.send("command", "voice", "sendto", "oa:1001", "message", url + ";x;3");
        BaseChatItemView bubble = view(mk);
        assertTrue(bubble instanceof ChatItemLeftViewVoice);
        assertEquals("3\"", bubble.sendFail.getText());
        final Chat chat = stored(mk);
        final File mp3 = VoiceUtils.getVoiceLocalFileByChat(chat);
        // Both sides are canonicalised so a relative and an absolute path to the same folder
        // compare equal.
        assertEquals(new File("oscache/msg/voice").getCanonicalFile(), mp3.getParentFile().getCanonicalFile());

        // the MP3 decodes (mp3spi) to the PCM that VoiceUtils plays: about three seconds
        final AudioFormat[] pcm = new AudioFormat[1];
        double seconds = Gui.waitFor("the converted MP3", new Callable<Double>() {
            @Override
            public Double call() {
                try {
                    AudioInputStream in = AudioSystem.getAudioInputStream(mp3);
                    AudioFormat base = in.getFormat();
                    // Same rate and channels as the MP3, 16-bit little-endian signed PCM: frame
                    // size is channels × 2 bytes and frame rate equals the sample rate.
                    pcm[0] = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, base.getSampleRate(), 16,
                            base.getChannels(), base.getChannels() * 2, base.getSampleRate(), false);
                    AudioInputStream decoded = AudioSystem.getAudioInputStream(pcm[0], in);
                    long bytes = 0;
                    byte[] buf = new byte[8192];
                    for (int n; (n = decoded.read(buf)) > 0; ) {
                        bytes += n;
                    }
                    decoded.close();
                    // Duration is bytes / frame size / frame rate; for 8000 Hz mono, 48,000 bytes
                    // / 2 / 8000 = 3 s.
                    double s = bytes / (double) pcm[0].getFrameSize() / pcm[0].getFrameRate();
                    // Below 2.5 s the MP3 may still be written, so null tells the wait to poll
                    // again.
                    return s > 2.5 ? s : null;
                } catch (Exception e) {
                    return null; // not there or not complete yet
                }
            }
        });
        // Lower bound 2.5 s above, upper bound 3.6 s here, leaving room for encoder padding around
        // the 3 s tone.
        assertTrue("decoded " + seconds + " s", seconds < 3.6);

        // a click plays it, a second click stops it; without an output line the play thread ends there
        final ChatItemVoiceView voice = Gui.all(bubble, ChatItemVoiceView.class).get(0);
        Gui.click(voice);
        assertNotNull("the animation runs", voice.timer);
        // mediaThread is private and static, so it is read by reflection; it is the thread started
        // by the first click.
        final Thread player = (Thread) staticField(VoiceUtils.class, "mediaThread");
        assertNotNull(player);
        Gui.click(voice);
        assertNull("a second click stops", voice.timer);
        // Waits at most 10 s for the stopped player to end before checking it is dead.
        player.join(10000);
        assertFalse(player.isAlive());
        // Only on a machine with no output line for this PCM format is the static line expected to
        // stay null.
        if (!AudioSystem.isLineSupported(new DataLine.Info(SourceDataLine.class, pcm[0]))) {
            assertNull("no output line on this machine", staticField(VoiceUtils.class, "line"));
        }

        // a voice message whose file is gone: shown with its seconds, no MP3, nothing to play
        String gone = Gui.server.store.base + "/files/gone_" + UUID.randomUUID() + ".amr";
        mk = bob.send("command", "voice", "sendto", "oa:1001", "message", gone + ";x;5");
        BaseChatItemView missing = view(mk);
        assertEquals("5\"", missing.sendFail.getText());
        // The download runs on the application's pool; waiting until no task is active covers it,
        // along with any other pool work.
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) App.getInstance().gettPools();
        Gui.waitFor("the failed download to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pool.getActiveCount() == 0;
            }
        });
        assertFalse(VoiceUtils.getVoiceLocalFileByChat(stored(mk)).exists());
        Gui.click(Gui.all(missing, ChatItemVoiceView.class).get(0));
        // Identity comparison: clicking a voice message with no local MP3 must leave the earlier
        // mediaThread in place.
        assertTrue("no new play thread", player == staticField(VoiceUtils.class, "mediaThread"));
    }

    // ------------------------------------------------------------------ helpers

    /** The file button: the label after the emoji label in the input area. */
    private static JLabel fileButton() throws Exception {
        // Relies on component order: index 1 among the JLabels of the private sendAndEditJPanel.
        return Gui.all((JPanel) Gui.field(Gui.chatPanel(), "sendAndEditJPanel"), JLabel.class).get(1);
    }

    /** The bubble of this message in the open conversation. */
    private static BaseChatItemView view(final String messagekey) throws Exception {
        // The transcript pane is fetched once and then searched on each poll until the bubble for
        // this key is rendered.
        final JTextPane box = Gui.transcript();
        return Gui.waitFor("the bubble of " + messagekey, new Callable<BaseChatItemView>() {
            @Override
            public BaseChatItemView call() {
                return app.utils.ChatJTextPaneUtils.getChatView(box, messagekey);
            }
        });
    }

    /**
     * Polls the chat DAO for the row with this message key; an empty result gives null so the wait
     * retries until the message is stored.
     */
    private static Chat stored(final String messagekey) throws Exception {
        return Gui.waitFor("the stored message " + messagekey, new Callable<Chat>() {
            @Override
            public Chat call() {
                Map<String, String> where = new HashMap<String, String>();
                where.put("messagekey", messagekey);
                List<Chat> rows = BaseDao.getChatDao().getChatMessage(where);
                return rows.isEmpty() ? null : rows.get(0);
            }
        });
    }

    /** Presses the component (off the test thread, as it opens a modal chooser) and picks the file. */
    private static void choose(final Component trigger, File file) throws Exception {
        // The click runs on its own thread because the modal chooser would block the caller until
        // closed.
        Thread press = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Gui.click(trigger);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        press.start();
        // Selection and approval are made on the EDT, as Swing components require.
        final JFileChooser chooser = Gui.waitShowing(JFileChooser.class);
        final File f = file;
        Gui.onEdt(new Runnable() {
            @Override
            public void run() {
                chooser.setSelectedFile(f);
                chooser.approveSelection();
            }
        });
        // Bounded join of 20 s so a dialog that never closes cannot hang the test forever.
        press.join(20000);
    }

    /** Right click on the bubble, 保存, then the file in the save dialog. */
    private static void saveAs(BaseChatItemView bubble, File target) throws Exception {
        // Opens the bubble's context menu so the 保存 item exists for choose to press.
        Gui.menuOf(bubble);
        choose(Gui.menuItem("保存"), target);
    }

    /** 保存 onto an existing file is refused and leaves it as it was; onto a new one writes bytes. */
    private static void saveChecks(BaseChatItemView bubble, String suffix, byte[] bytes) throws Exception {
        File taken = new File(dir, "taken" + suffix);
        // Three marker bytes that the refused save must leave untouched.
        Files.write(taken.toPath(), new byte[]{1, 2, 3});
        saveAs(bubble, taken);
        Gui.waitShows(EXISTS);
        assertArrayEquals("an existing file is left as it was", new byte[]{1, 2, 3}, Files.readAllBytes(taken.toPath()));

        File fresh = new File(dir, "fresh" + suffix);
        saveAs(bubble, fresh);
        // The save may still be writing after the dialog closes, so the length is polled before
        // comparing contents.
        waitForLength(fresh, bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(fresh.toPath()));
    }

    private static void paste(final JTextPane edit, int w, int h) throws Exception {
        // A fresh TYPE_INT_RGB image has all pixels zero, so the paste is a black w×h picture.
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // The Transferable offers only imageFlavor and answers the image for any flavor asked; the
        // owner is null since no lost-ownership callback is needed.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DataFlavor.imageFlavor};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) {
                return image;
            }
        }, null);
        // Ctrl+V sent to the editor; the check below expects the client to turn the clipboard
        // image into an <image> entry.
        Gui.key(edit, KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
        assertTrue(Gui.onEdt(new Callable<String>() {
            @Override
            public String call() {
                return edit.getText();
            }
        }).startsWith("<image>"));
    }

    private static byte[] png(int w, int h, Color color) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encoding into memory gives the exact bytes later compared with what the server and
        // caches hold.
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** An AMR-NB file (8000 Hz mono) of a tone, made with JAVE's ffmpeg from a WAV. */
    private static byte[] amr(int seconds) throws Exception {
        int rate = 8000;
        // 16-bit mono: 8000 Hz × seconds × 2 bytes, 48,000 bytes for three seconds.
        byte[] pcm = new byte[rate * seconds * 2];
        for (int i = 0; i < rate * seconds; i++) {
            // A 440 Hz sine at amplitude 8000, well inside the signed 16-bit range of ±32767.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
            // Little-endian order: low byte first, then high, matching the false big-endian flag
            // in the format below.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        File wav = new File(dir, "tone.wav");
        File amr = new File(dir, "tone.amr");
        AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
        // The stream length is given in frames, rate × seconds, not in bytes.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, rate * seconds),
                AudioFileFormat.Type.WAVE, wav);
        AudioAttributes audio = new AudioAttributes();
        audio.setCodec("libopencore_amrnb");
        audio.setChannels(1);
        audio.setSamplingRate(rate);
        // 12,200 bit/s is one of the AMR-NB bit rates; at that rate 3 s is about 4,575 bytes.
        audio.setBitRate(12200);
        EncodingAttributes attributes = new EncodingAttributes();
        attributes.setFormat("amr");
        attributes.setAudioAttributes(audio);
        new IgnoreErrorEncoder().encode(wav, amr, attributes);
        byte[] bytes = Files.readAllBytes(amr.toPath());
        // The file must begin with the six-byte AMR magic and be over 1000 bytes per second, so a
        // failed encode is caught here and not later in the client.
        assertTrue(new String(bytes, 0, 6, "ISO-8859-1").equals("#!AMR\n") && bytes.length > 1000 * seconds);
        return bytes;
    }

    /** Puts the bytes on the server as /files/name and answers its URL. */
    private static String serve(String name, byte[] bytes) {
        // Guards the file map with the store's monitor, the same lock served takes.
        synchronized (Gui.server.store) {
            Gui.server.store.files.put(name, bytes);
            return Gui.server.store.base + "/files/" + name;
        }
    }

    private static byte[] served(String url) {
        synchronized (Gui.server.store) {
            // The key is the text after the last '/', so ".../files/pic_x.png" looks up
            // "pic_x.png"; an unknown name gives null.
            return Gui.server.store.files.get(url.substring(url.lastIndexOf('/') + 1));
        }
    }

    /** The server's upload size limit (media.maxUpload). */
    private static void setMaxUpload(long bytes) throws Exception {
        // media is a private field of the server, and maxUpload a private long in it; both are
        // reached by reflection.
        Object media = Gui.field(Gui.server, "media");
        Field f = media.getClass().getDeclaredField("maxUpload");
        f.setAccessible(true);
        f.setLong(media, bytes);
    }

    /** How often the client's log files (log/ in the working folder) hold this ASCII text. */
    private static int logCount(String text) throws Exception {
        int count = 0;
        // listFiles gives null when log/ does not exist, which counts as zero matches.
        File[] logs = new File("log").listFiles();
        for (File log : logs == null ? new File[0] : logs) {
            // ISO-8859-1 maps every byte to one char, so any log decodes without errors and ASCII
            // text still matches.
            String all = new String(Files.readAllBytes(log.toPath()), "ISO-8859-1");
            // With limit -1 trailing empty pieces are kept, so pieces − 1 is the match count:
            // "aXbX" split on X gives three pieces, two matches.
            count += all.split(java.util.regex.Pattern.quote(text), -1).length - 1;
        }
        return count;
    }

    private static Object staticField(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // The null receiver works because only static fields are read this way.
        return f.get(null);
    }

    private static void waitText(final JLabel label, final String text) throws Exception {
        // The description captures the label's text at the start, so a timeout shows where it
        // began and what was expected.
        Gui.waitFor(label.getText() + " → " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(label.getText());
            }
        });
    }

    private static void waitForLength(final File f, final long atLeast) throws Exception {
        Gui.waitFor(f + " written", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // At least, not equal: it only waits for writing to reach the expected size, and
                // the exact bytes are compared afterwards.
                return f.length() >= atLeast;
            }
        });
    }
}
