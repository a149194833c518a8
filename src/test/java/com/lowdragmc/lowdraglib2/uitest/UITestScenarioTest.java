/*
 * Boots one game and runs five uitest commands in a single call, three naming real scenarios and
 * two that must be refused. The combined output is checked for chosen step lines and for no
 * failures.
 */
package com.lowdragmc.lowdraglib2.uitest;

import dev.pellatec.kubejsstudio.Play;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;

/** Scenarios from the start, found in their registries: every step and check is printed and passes. */
class UITestScenarioTest {

    @Test
    void treeListArrowTheUnwatchedSyncAndTheFormPass(@TempDir Path gameDir) {
        Play.boot(gameDir);
        // The last name differs from tree_list_arrow only in case and is expected to be reported
        // as unknown, so the scenario lookup is case-sensitive.
        String out = Play.in("uitest tree_list_arrow", "uitest mp_block_entity_unwatched_sync", "uitest demo_form",
                "uitest no_such_scenario", "uitest Tree_List_Arrow");
        Play.assertHas(out, "pass  check: A opened by the double click", "uitest tree_list_arrow: passed",
                "client B: connected", "pass  wait: sync: A gets the latest values",
                "uitest mp_block_entity_unwatched_sync: passed", "pass  finish take form",
                "pass  check: #name reads 'Alex the Builder'", "pass  check: the slider moved to about 80",
                "uitest demo_form: passed", "no UI scenario 'no_such_scenario'", "no UI scenario 'Tree_List_Arrow'");
        assertFalse(out.contains("FAIL"), out);
    }
}
