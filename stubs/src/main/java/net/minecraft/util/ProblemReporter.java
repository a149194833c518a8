// Stand-in for Minecraft's problem reporter: where loading and saving report what went wrong.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> {
    };

    void report(String problem);

    /** Collects the problems of one job and logs them, as one warning, when closed. */
    class ScopedCollector implements ProblemReporter, AutoCloseable {
        private final Logger logger;
        private final List<String> problems = new ArrayList<>();

        public ScopedCollector(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void report(String problem) {
            problems.add(problem);
        }

        @Override
        public void close() {
            if (!problems.isEmpty()) {
                logger.warn("Problems found: {}", String.join("; ", problems));
            }
        }
    }
}
