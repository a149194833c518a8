// Stand-in for the loader's mod file: where its contents are.
package net.neoforged.neoforgespi.locating;

import net.neoforged.fml.jarcontents.JarContents;

public record IModFile(JarContents getContents) {
}
