/*
 * Package-private subclass of WrapField that adds no members of its own.
 */
package dev.pellatec.kubejsstudio.client.ui.kit;

final class RawWrapField extends WrapField {}
