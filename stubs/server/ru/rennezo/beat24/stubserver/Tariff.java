package ru.rennezo.beat24.stubserver;

/** The stub server's calls for my tariff and push messages (issue 10). */
final class Tariff {

    private Tariff() {
    }

    static void register() {
    }
}
