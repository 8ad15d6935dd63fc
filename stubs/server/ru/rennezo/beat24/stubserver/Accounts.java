package ru.rennezo.beat24.stubserver;

/** The stub server's calls for the accounts: list, details, requisites (issue 7). */
final class Accounts {

    private Accounts() {
    }

    static void register() {
    }
}
