package com.lowdragmc.lowdraglib2.uitest;

import dev.pellatec.kubejsstudio.Play;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;

/** A scenario of element trees and input from the start: every step and check is printed and passes. */
class UITestScenarioTest {

    @Test
    void treeListArrowPasses(@TempDir Path gameDir) {
        Play.boot(gameDir);
        String out = Play.in("uitest tree_list_arrow", "uitest no_such_scenario");
        Play.assertHas(out, "pass  check: A opened by the double click", "uitest tree_list_arrow: passed",
                "no UI scenario 'no_such_scenario'");
        assertFalse(out.contains("FAIL"), out);
    }
}
