package com.draroza.screenshot.service;

import android.service.voice.VoiceInteractionService;

/**
 * Lets the system offer the app as the assistant. It does nothing itself: each long-press of home
 * opens a session of MyAssistantSessionService, named in res/xml/assistant_service.xml.
 */
public class MyAssistantService extends VoiceInteractionService {
}
