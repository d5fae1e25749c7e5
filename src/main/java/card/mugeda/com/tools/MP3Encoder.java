/*
 * Wraps the native mp3lame library, loaded when the class is initialised, exposing static calls to
 * set up an encoder, convert recorded PCM or TTS WAV files to MP3, and release it.
 */
package card.mugeda.com.tools;

public class MP3Encoder {

    static {
        System.loadLibrary("mp3lame");
    }

    public static native int initEncoder(int format, int sampleRate, int start_frequency, int end_frequency, int minErrThreshold);
    public static native int encodeRecordAudioFile(String pcmFilePath, String mp3FilePath);
    public static native int encodeTTSAudioFile(String wavFilePath, String mp3FilePath);
    public static native void destroyEncoder();
}
