// Stand-in for KubeJS's data generation event: the JSON files a script writes into its virtual data pack, by id.
package dev.latvian.mods.kubejs.generator;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.Map;

public class KubeDataGenerator {
    public final Map<String, JsonElement> files = new LinkedHashMap<>();

    public void json(String id, JsonElement json) {
        files.put(id, json);
    }
}
