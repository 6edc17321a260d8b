// Stand-in for the IDE host's JSON-schema view of an array.
package com.jetbrains.jsonSchema.extension.adapters;

import java.util.List;

public interface JsonArrayValueAdapter extends JsonValueAdapter {
    List<JsonValueAdapter> getElements();
}
