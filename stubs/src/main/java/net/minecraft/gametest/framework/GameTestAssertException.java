// Stand-in for Minecraft's game test failure: thrown to fail the running test with a message.
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
