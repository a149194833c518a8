// Stand-in for the loader's mod description: mod id and version.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

/**
 * Only a mod id and a version are held here; the loader's IModInfo declares far more and has no
 * such factory.
 */
public interface IModInfo {

    String getModId();

    ArtifactVersion getVersion();

    static IModInfo of(String modId, ArtifactVersion version) {
        return new Info(modId, version);
    }

    record Info(String modId, ArtifactVersion version) implements IModInfo {

        @Override
        public String getModId() {
            return modId;
        }

        @Override
        public ArtifactVersion getVersion() {
            return version;
        }
    }
}
