package com.draroza.screenshot.service;

import android.content.Intent;
import android.os.RemoteException;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

/**
 * The recognizer the system requires every assistant to name. The app recognizes no speech, so
 * each request ends at once with no match.
 */
public class MyAssistantRecognitionService extends RecognitionService {
    @Override
    public void onStartListening(Intent recognizerIntent, Callback listener) {
        try {
            listener.error(SpeechRecognizer.ERROR_NO_MATCH);
        } catch (RemoteException ignored) {
        }
    }

    @Override
    public void onCancel(Callback listener) {
    }

    @Override
    public void onStopListening(Callback listener) {
    }
}
