package ru.rennezo.beat24.stubserver;

/** The stub server's calls for the anonymous chat before log in: its messages and anonymousMessagesHub (issue 6). */
final class Anonymous {

    private Anonymous() {
    }

    static void register() {
    }
}
