package ru.rennezo.beat24.stubserver;

/** The stub server's calls for the dashboard: income info, activities feed, dashboard accounts, all transactions (issue 4). */
final class Dashboard {

    private Dashboard() {
    }

    static void register() {
    }
}
