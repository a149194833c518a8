package dev.pellatec.embersquesting.quest;

/**
 * One thing wrong with the quest data, found while loading or checking it.
 *
 * @param file    the file the problem is in, as the author knows it
 * @param message what is wrong
 */
public record Problem(String file, String message) {
    @Override
    public String toString() {
        return file + ": " + message;
    }
}
