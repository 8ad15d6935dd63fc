package ru.rennezo.beat24.stubserver;

/** The stub server's calls for the chat with the bank: themes, messages, files, messagesHub (issue 5). */
final class Chat {

    private Chat() {
    }

    static void register() {
    }
}
