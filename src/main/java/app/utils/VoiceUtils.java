/*
 * Downloads chat voice messages, converts them to MP3 in a local cache, and plays one at a time.
 * DownloadVoiceAndConvertCoding runs on the app's thread pool. It fetches the URL before the first
 * ';' of the message into a temp file, converts it with JAVE into the cache file named by
 * getVoiceLocalFileByChat, then deletes the temp file. playVoice stops any current playback and
 * starts a thread that decodes the file to 16-bit PCM and streams it to an audio line. The static
 * playing flag and mediaThread field, accessed under the class lock, let stopPlayVoice and
 * isPlaying act on that thread.
 */
package app.utils;

import app.App;
import app.ixvoVo.OSCache;
import app.telvivel.bean.Chat;

import it.sauronsoftware.jave.AudioAttributes;
import it.sauronsoftware.jave.Encoder;
import it.sauronsoftware.jave.EncodingAttributes;
import it.sauronsoftware.jave.IgnoreErrorEncoder;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/****
 *
 * @Description 语音文件转码 播放  停止 等
 */

public class VoiceUtils {

    public static void DownloadVoiceAndConvertCoding(final Chat chat){
        App.getInstance().gettPools().execute(new Runnable() {
            @Override
            public void run() {
            try {
                String[] split = chat.message.split(";");
                String url = split[0];
                // The temp file keeps the remote file's extension, the text from the last dot on.
                // A URL with no dot makes substring throw.
                File tempFile = File.createTempFile("voice_", url.substring(url.lastIndexOf(".")));
                try {
                    int i = Utils.downloadDataFromNet(url, tempFile);
                    // A result of 0 from the download is treated as failure and skips conversion;
                    // the finally block still deletes the temp file.
                    if (i == 0) {
                        return;
                    }
                    File target = getVoiceLocalFileByChat(chat);
                    VoiceUtils.convertAmr2mp3(tempFile, target);
                } finally {
                    tempFile.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            }
        });
    }

    public static boolean convertAmr2mp3(File source, File target){
        try {
            AudioAttributes attributes = new AudioAttributes();
            // Output is MP3 through libmp3lame at 96 kbit/s, two channels and 44.1 kHz.
            attributes.setCodec("libmp3lame");
            EncodingAttributes encodingAttributes = new EncodingAttributes();
            encodingAttributes.setFormat("mp3");
            attributes.setBitRate(new Integer(96000));
            attributes.setChannels(new Integer(2));
            attributes.setSamplingRate(new Integer(44100));
            encodingAttributes.setAudioAttributes(attributes);
            Encoder encoder = new IgnoreErrorEncoder();
            // Any exception is printed and reported as false; the download path above ignores this
            // result.
            encoder.encode(source, target, encodingAttributes);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    public static File getVoiceLocalFileByChat(Chat chat){
        String[] split = chat.message.split(";");
        String url = split[0];
        // The name starts with the '/' itself, because substring begins at that index. For a URL
        // ending in "/v1.amr" it is "/v1", giving the cache path + separator + "/v1.mp3". Download
        // and playback both use this method, so their file names match.
        String filename = url.substring(url.lastIndexOf("/"), url.lastIndexOf("."));
        String voice_cache_path = OSCache.getChat_voice_cache_path();
        return new File(voice_cache_path + File.separator + filename + ".mp3");
    }

    public static void playVoice(Chat chat){
        File file = getVoiceLocalFileByChat(chat);
        // Plays only a non-empty cached file; a voice that has not been downloaded and converted
        // yet is skipped without notice.
        if (file != null && file.exists() && file.isFile() && file.length() > 0){
            playVoice(file);
        }
    }

    /**
     * Body of one playback thread; it holds the file it plays and runs until the data ends, a
     * stop, or a newer thread replaces it.
     */
    static class VoicePlayRunnable implements Runnable{

        File source;
        public VoicePlayRunnable(File source){
            this.source = source;
        }

        @Override
        public void run() {
            try {
                // Set as soon as the thread runs, so isPlaying reports true from then on.
                playing = true;
                AudioInputStream in = AudioSystem.getAudioInputStream(source);
                AudioFormat baseFormat = in.getFormat();
                // Signed little-endian 16-bit PCM with the source rate and channel count; a frame
                // is 2 bytes per channel, e.g. 4 for stereo.
                AudioFormat decodedFormat = new AudioFormat(
                        AudioFormat.Encoding.PCM_SIGNED,
                        baseFormat.getSampleRate(),
                        16,
                        baseFormat.getChannels(),
                        baseFormat.getChannels() * 2,
                        baseFormat.getSampleRate(),
                        false);
                AudioInputStream din = AudioSystem.getAudioInputStream(decodedFormat, in);
                DataLine.Info info = new DataLine.Info(SourceDataLine.class, decodedFormat);
                // This thread keeps its own line, so a newer voice's thread can't close it.
                SourceDataLine line = VoiceUtils.line = (SourceDataLine) AudioSystem.getLine(info);

                if (line != null){

                    line.open(decodedFormat);
                    line.start();

                    byte[] data = new byte[4096];
                    int nBytesRead = 0;

                    // The stop flag is checked once per 4096-byte chunk, so stopping takes effect
                    // after the current chunk has been written. A newer voice's thread sets the
                    // flag again, so this thread also ends once it is no longer mediaThread.
                    while (nBytesRead != -1 && playing && mediaThread == Thread.currentThread()) {
                        nBytesRead = din.read(data, 0, data.length);
                        if (nBytesRead != -1){
                            line.write(data, 0, nBytesRead);
                        }
                    }
                    // drain blocks until the queued audio has played, and only then is the line
                    // stopped and closed.
                    line.drain();
                    line.stop();
                    line.close();
                    din.close();
                }
                // The source stream is closed even when no line was obtained.
                in.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cleared by stopPlayVoice and set by every playback thread when it starts, so it is shared by
     * old and new threads.
     */
    private static volatile boolean playing = false;
    private static volatile SourceDataLine line;
    /**
     * The most recently started playback thread; it is replaced on every playVoice call.
     */
    private static volatile Thread mediaThread;

    public synchronized static void stopPlayVoice(){
        // Does nothing when no thread was started or it has already ended; otherwise it clears the
        // flag and interrupts the thread.
        if (mediaThread != null && mediaThread.isAlive()) {
            playing = false;
            try {
                mediaThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized static boolean isPlaying(){
        if (mediaThread != null){
            // True only while the current thread is alive and the flag is still set.
            return mediaThread.isAlive() && playing;
        }else{
            return false;
        }
    }

    public synchronized static void playVoice(File file){
        // Stopping the previous voice under the same lock, before the new thread starts, means at
        // most one thread is treated as current.
        stopPlayVoice();
        mediaThread = new Thread(new VoicePlayRunnable(file), "voiceThread");
        mediaThread.start();
    }

    public  static void main(String[] strings) throws Exception {
        String url = "D:\\back\\target.mp3";
        // Manual check: starts a file, prints isPlaying after 500 ms, then stops it.
        playVoice(new File(url));
        try {
            Thread.sleep(500);
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println(isPlaying());
        stopPlayVoice();
    }

}
