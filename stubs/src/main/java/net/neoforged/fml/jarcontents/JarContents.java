// Stand-in for the loader's view of a mod file's contents: the folders (or jars) it is read from.
package net.neoforged.fml.jarcontents;

import java.nio.file.Path;
import java.util.List;

public record JarContents(List<Path> getContentRoots) {
}
