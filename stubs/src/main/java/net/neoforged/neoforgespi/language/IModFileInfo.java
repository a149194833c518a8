// Stand-in for the loader's description of a mod file: the version it declares and the file itself.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

public record IModFileInfo(String versionString, IModFile getFile) {
}
