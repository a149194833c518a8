package dev.pellatec.kubejsstudio.core.serializer;

import dev.pellatec.kubejsstudio.core.op.Backend;
import dev.pellatec.kubejsstudio.core.op.Operation;

/** Renders operations to the files of one output backend. */
public interface Serializer {

    /** The backend this serializer writes for. */
    Backend backend();

    /** Whether this serializer can render the operation. */
    boolean supports(Operation op);

    /** The file that the operation becomes, relative to the backend's root. */
    GeneratedFile serialize(Operation op);
}
