/*
 * Immutable value for one attribute modifier whose fields are all unparsed strings. Each with
 * method returns a copy with one field replaced and leaves the original unchanged.
 */
package dev.pellatec.kubejsstudio.core.op;

/** One attribute modifier row, with every value kept as a string. */
public record AttributeMod(String attribute, String id, String amount,
                            String operation, String slot) {

    public AttributeMod withAmount(String value) {
        return new AttributeMod(attribute, id, value, operation, slot);
    }

    public AttributeMod withOperation(String value) {
        return new AttributeMod(attribute, id, amount, value, slot);
    }

    public AttributeMod withSlot(String value) {
        return new AttributeMod(attribute, id, amount, operation, value);
    }
}
