// Stand-in for Embers Text API's markup parser; callers only test that the class is there.
package net.pellatec.emberstextapi.immersivemessages.api;

public final class MarkupParser {
    private MarkupParser() {
    }
}
