// Stand-in for one step of LDLib2's scenario runner: what it does each frame until done, and how it reports.
package com.lowdragmc.lowdraglib2.uitest;

final class Step {
    enum Kind { ACTION, CHECK, WAIT, PAUSE, GROUP, END_GROUP, TAKE, END_TAKE, TEARDOWN }

    /** Runs once a frame from the step's start; true when the step is done. */
    interface Action {
        boolean frame(TestContext ctx, int frame) throws Exception;
    }

    final String label;
    final Kind kind;
    final Action action;
    /** Game time the runner lets pass after the step, or -1 for the scenario's default. */
    long settleMs = -1;
    /** How long a wait may take before the run stops, or -1 for the runner's default. */
    long timeoutMs = -1;

    Step(String label, Kind kind, Action action) {
        this.label = label;
        this.kind = kind;
        this.action = action;
    }
}
