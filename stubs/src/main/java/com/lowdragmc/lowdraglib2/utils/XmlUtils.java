// Stand-in for LDLib2's XML helpers: reads an XML resource of the client's resources into a DOM document.
package com.lowdragmc.lowdraglib2.utils;

import java.io.InputStream;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilderFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;

public final class XmlUtils {
    private XmlUtils() {
    }

    /** The parsed document, or null when the resource is missing or is not well-formed XML. */
    @Nullable
    public static Document loadXml(Identifier location) {
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(location);
        if (resource.isEmpty()) {
            return null;
        }
        try (InputStream in = resource.get().open()) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            return null;
        }
    }
}
