package ru.rennezo.beat24.stubserver;

/** The stub server's calls for the ATMs: nearest, inside bounds, metro (issue 9). */
final class Atms {

    private Atms() {
    }

    static void register() {
    }
}
