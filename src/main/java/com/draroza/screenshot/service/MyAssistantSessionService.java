/*
 * Service the system binds when this app serves as the assistant. Every new session it requests is
 * a VoiceScreenshotSession tied to this service.
 */
package com.draroza.screenshot.service;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

import app.control.VoiceScreenshotSession;

public class MyAssistantSessionService extends VoiceInteractionSessionService {
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public VoiceInteractionSession onNewSession(Bundle args) {
        return new VoiceScreenshotSession(this);
    }
}
