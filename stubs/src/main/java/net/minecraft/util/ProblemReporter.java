// Stand-in for the game's problem reporter: where reading saved data tells of what it could not read.
package net.minecraft.util;

import org.slf4j.Logger;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {
    };

    /** The reporter of one read, closed when the read is done. */
    class ScopedCollector implements ProblemReporter, AutoCloseable {
        private final Logger logger;

        public ScopedCollector(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void close() {
        }
    }
}
