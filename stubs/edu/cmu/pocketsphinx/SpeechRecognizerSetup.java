// Stand-in for pocketsphinx's recogniser set-up (edu.cmu.pocketsphinx.SpeechRecognizerSetup of
// net.sf.jali:jali-cmusphinx, which loads the native decoder library; that library is not served).
// Keeps the model folder and dictionary the app names and builds the stand-in SpeechRecognizer.
// The build's own classes come before that jar on the classpath, so this one is used.
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;

public class SpeechRecognizerSetup {
    File acousticModel;
    File dictionary;
    File rawLogDir;

    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    public SpeechRecognizerSetup setAcousticModel(File dir) {
        acousticModel = dir;
        return this;
    }

    public SpeechRecognizerSetup setDictionary(File file) {
        dictionary = file;
        return this;
    }

    public SpeechRecognizerSetup setRawLogDir(File dir) {
        // Only kept here; pocketsphinx's set-up gives it to the decoder as -rawlogdir.
        rawLogDir = dir;
        return this;
    }

    public SpeechRecognizer getRecognizer() throws IOException {
        return new SpeechRecognizer(this);
    }
}
