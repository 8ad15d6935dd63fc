package ru.rennezo.beat24.stubserver;

/** The stub server's calls for the payments: lists, details, create, scan, sign, withdraw (issue 8). */
final class Payments {

    private Payments() {
    }

    static void register() {
    }
}
