// Stand-in for pocketsphinx's SpeechRecognizer (in net.sf.jali:jali-cmusphinx it drives the native
// decoder, whose library is not served, and no served package recognises speech). Its microphone
// takes text: hear(words) is what is said. While a search listens, each said word that both the
// dictionary and that search's language model hold extends the utterance, and the listeners get the
// utterance so far as a partial hypothesis on the main thread; stop() ends it with a final result,
// cancel() drops it. The build's own classes come before that jar on the classpath, so this one is used.
package edu.cmu.pocketsphinx;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpeechRecognizer {
    private static final List<SpeechRecognizer> LISTENING = new CopyOnWriteArrayList<>();

    private final Set<String> dictionary;
    private final Map<String, Set<String>> searches = new HashMap<>();
    private final List<RecognitionListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final StringBuilder utterance = new StringBuilder();
    private String search;

    SpeechRecognizer(SpeechRecognizerSetup setup) throws IOException {
        if (setup.acousticModel == null || !setup.acousticModel.isDirectory()) {
            throw new IOException("no acoustic model folder: " + setup.acousticModel);
        }
        dictionary = words(setup.dictionary, false);
    }

    /** The words of a dictionary (first field of each line) or of an ARPA model's 1-grams (second field). */
    private static Set<String> words(File file, boolean languageModel) throws IOException {
        Set<String> words = new HashSet<>();
        boolean unigrams = !languageModel;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (line.startsWith("\\")) {
                unigrams = !languageModel || line.trim().equals("\\1-grams:");
            } else if (unigrams && fields.length > (languageModel ? 1 : 0) && !fields[0].isEmpty()) {
                words.add(fields[languageModel ? 1 : 0]);
            }
        }
        return words;
    }

    /** What is said to the microphone, heard by every recognizer that is listening. */
    public static void hear(String words) {
        for (SpeechRecognizer recognizer : LISTENING) {
            recognizer.heard(words.trim().split("\\s+"));
        }
    }

    private synchronized void heard(String[] words) {
        Set<String> model = searches.get(search);
        for (String word : words) {
            if (model != null && model.contains(word) && dictionary.contains(word)) {
                utterance.append(utterance.length() > 0 ? " " : "").append(word);
                final Hypothesis hypothesis = new Hypothesis(utterance.toString());
                for (final RecognitionListener listener : listeners) {
                    mainHandler.post(() -> listener.onPartialResult(hypothesis));
                }
            }
        }
    }

    public void addListener(RecognitionListener listener) {
        listeners.add(listener);
    }

    public void addNgramSearch(String name, File model) {
        try {
            searches.put(name, words(model, true));
        } catch (IOException e) {
            throw new RuntimeException("Decoder_setLmFile returned -1", e);
        }
    }

    public synchronized boolean startListening(String name) {
        if (search != null) {
            return false;
        }
        if (!searches.containsKey(name)) {
            throw new RuntimeException("Decoder_setSearch returned -1");
        }
        search = name;
        utterance.setLength(0);
        LISTENING.add(this);
        return true;
    }

    public synchronized boolean stop() {
        if (!cancel()) {
            return false;
        }
        final Hypothesis hypothesis = utterance.length() > 0 ? new Hypothesis(utterance.toString()) : null;
        for (final RecognitionListener listener : listeners) {
            mainHandler.post(() -> listener.onResult(hypothesis));
        }
        return true;
    }

    public synchronized boolean cancel() {
        boolean listening = search != null;
        search = null;
        LISTENING.remove(this);
        return listening;
    }

    public void shutdown() {
        cancel();
    }
}
