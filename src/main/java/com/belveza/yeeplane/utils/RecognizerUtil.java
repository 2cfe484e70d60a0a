/*
 * Wraps a PocketSphinx recognizer that turns spoken flight words into calls on a CommandListener.
 * The constructor copies the bundled model assets and builds the recognizer on a background
 * AsyncTask, so startRecognize and stopRecognize do nothing to the recognizer until that setup has
 * finished and recognizer is non-null. Partial hypotheses arrive through onPartialResult, which
 * drops them unless listening is on and a listener is set, keeps only the last word, maps it to a
 * command code and dispatches it. lastStr and isListening are shared between the start/stop calls
 * and the recognizer callbacks.
 */
package com.belveza.yeeplane.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class RecognizerUtil implements RecognitionListener {
    /**
     * The search is registered under this name in setupRecognizer and started by the same name in
     * startRecognize, so both places must use this one constant.
     */
    private static final String SEARCH_NAME = "plean";
    public CommandListener commandListener = null;
    Context context;
    /**
     * Last partial hypothesis already handled; start and stop reset it to null so the same phrase
     * is dispatched again after a restart.
     */
    String lastStr = null;
    private SpeechRecognizer recognizer;
    /**
     * Set only when startRecognize finds a built recognizer; while false, every partial result is
     * dropped.
     */
    boolean isListening;

    public RecognizerUtil(final Context context) {
        this.context = context;
        // Asset syncing and recognizer setup run off the main thread; on failure the exception is
        // only logged in onPostExecute and recognizer stays null, so later start calls do nothing.
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    Assets assets = new Assets(context);
                    File assetDir = assets.syncAssets();
                    setupRecognizer(assetDir);
                } catch (Exception e) {
                    e.printStackTrace();
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception result) {
                if (result != null) {
                    Log.d("RecognizerUtil", "result=" + result);
                }
            }
        }.execute();
    }

    public void setCommandListener(CommandListener commandListener) {
        this.commandListener = commandListener;
    }

    private void setupRecognizer(File assetsDir) throws IOException {
        // The language picks one asset subfolder holding the acoustic model, text.dic and text.lm;
        // a Chinese locale, for example, reads assetsDir/zh/text.dic.
        String lang = "en";
        if (isZh(context)) {
            lang = "zh";
        }
        Log.d("RecognizerUtil", "setDictionary=" + (new File(assetsDir, "/" + lang + "/text.dic")).getAbsolutePath());

        recognizer = SpeechRecognizerSetup.defaultSetup()
                .setAcousticModel(new File(assetsDir,lang))
                .setDictionary(new File(assetsDir, "/" + lang + "/text.dic"))
                .setRawLogDir(assetsDir).getRecognizer();
        recognizer.addListener(this);
        File model = new File(assetsDir, "/" + lang + "/text.lm");

        recognizer.addNgramSearch(SEARCH_NAME, model);
    }

    private boolean isZh(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // Only the language code is checked, so both zh_CN and zh_TW select the Chinese models and
        // every other language falls back to English.
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }

    public void startRecognize() {
        if (recognizer != null) {
            Log.d("RecognizerUtil", "startRecognize");
            // If setup has not finished yet, this branch is skipped and isListening stays false,
            // so no commands are dispatched.
            recognizer.startListening(SEARCH_NAME);
            isListening = true;
        }
        lastStr = null;
    }

    public void stopRecognize() {
        if (recognizer != null) {
            Log.d("RecognizerUtil", "stopRecognize");
            // stop runs on a separate thread so this call returns at once; isListening is cleared
            // immediately below, so partial results that still arrive are dropped.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    recognizer.stop();
                }
            }).start();

        }
        isListening = false;
        lastStr = null;
    }

    public void exitRecognize() {
        Log.d("RecognizerUtil", "exitRecognize");
        if (recognizer != null) {
            // cancel ends any utterance in progress without a final result before shutdown
            // releases the recognizer; the field still holds the reference afterwards.
            recognizer.cancel();
            recognizer.shutdown();
        }
    }

    @Override
    public void onBeginningOfSpeech() {

        Log.d("RecognizerUtil", "-----onBeginningOfSpeech-----");
    }

    @Override
    public void onEndOfSpeech() {
        Log.d("RecognizerUtil", "-----onEndOfSpeech-----");
    }

    @Override
    public void onPartialResult(Hypothesis hypothesis) {
        if (hypothesis == null) {
            Log.e("RecognizerUtil", "hypothesis == null");
            return;
        }
        // Checks run in order: no hypothesis, not listening, no listener, no text, then the same
        // text as last time; any of these ends the call without dispatching.
        String hypstr = hypothesis.getHypstr();

        if (!isListening){
            Log.e("RecognizerUtil", "!isListening");
            return;
        }
        if (commandListener == null) {
            Log.e("RecognizerUtil", "commandListener == null");
            return;
        }
        if (hypstr == null) {
            Log.e("RecognizerUtil", "hypstr == null");
            return;
        }
        // A hypothesis string repeated in successive callbacks is dispatched only once.
        if (hypstr.equals(lastStr)) {
            Log.e("RecognizerUtil", "hypstr.equals(lastStr)");
            return;
        }
        lastStr = hypstr;
        // only the last recognized word is taken as the command
        int start = hypstr.lastIndexOf(" ");
        String cmd = hypstr;
        // For "TAKEOFF FORWARD" the space is at index 7, so cmd becomes "FORWARD"; a single word
        // is used as it is.
        if (start != -1) {
            cmd = hypstr.substring(start + 1);
        }


        Log.d("RecognizerUtil", "onPartialResults: " + cmd);
        // -1 stays when the word matches neither the Chinese nor the English phrase, and the
        // second switch then makes no call.
        int command = -1;
        switch (cmd) {
            case "向前进":
            case "FORWARD":
                command = 0;//飞机向前进
                break;
            case "向后退":
            case "BACKWARD":
                command = 1;
                break;
            case "左侧飞":
            case "TURNLEFT":
                command = 2;
                break;
            case "右侧飞":
            case "TURNRIGHT":
                command = 3;
                break;
            case "起飞":
            case "TAKEOFF":
                command = 4;
                break;
            case "下降":
            case "LAND":
                command = 5;
                break;
        }

        // Codes 0 to 3 become flyTo with a direction constant, 4 becomes flyUp and 5 flyDown; the
        // matched word is passed along each time.
        switch (command) {
            case 0:
                commandListener.flyTo(CommandListener.front,cmd);
                break;
            case 1:
                commandListener.flyTo(CommandListener.back,cmd);
                break;
            case 2:
                commandListener.flyTo(CommandListener.left,cmd);
                break;
            case 3:
                commandListener.flyTo(CommandListener.right,cmd);
                break;
            case 4:
                commandListener.flyUp(cmd);
                break;
            case 5:
                commandListener.flyDown(cmd);
                break;
        }


    }

    @Override
    public void onResult(Hypothesis hypothesis) {
        // Final results are only logged; commands come solely from partial results.
        Log.d("RecognizerUtil", "-----onResult-----");
    }

    @Override
    public void onError(Exception e) {

        Log.d("RecognizerUtil", "-----Exception-e----");
    }

    @Override
    public void onTimeout() {

        Log.d("RecognizerUtil", "-----onTimeout-----");
    }


}
