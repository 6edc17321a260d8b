// Stand-in for the IDE host's JSON-schema view of an object.
package com.jetbrains.jsonSchema.extension.adapters;

import java.util.List;

public interface JsonObjectValueAdapter extends JsonValueAdapter {
    List<JsonPropertyAdapter> getPropertyList();
}
