// Stand-in for the Curios API's slot context: which slot type and index.
package top.theillusivec4.curios.api;

public record SlotContext(String identifier, int index) {
}
