/*
 * For one platform value only, records the ids in the first non-empty list seen after opened() or
 * clear() as a baseline. Each later list returns only comment entries whose ids are outside that
 * baseline, while other platforms get the list unchanged.
 */
package com.galvavia.post.shell;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class PreviewCommentGate {
  private final LinkedHashSet<String> baselineIds = new LinkedHashSet<>();
  private boolean baselinePending = true;

  void opened() {
    baselinePending = true;
  }

  void clear() {
    baselineIds.clear();
    baselinePending = true;
  }

  boolean pending() {
    return baselinePending;
  }

  JSONArray fresh(String platform, JSONArray comments) {
    if (!"kuaishou".equals(platform)) return comments;
    JSONArray output = new JSONArray();
    // The baseline pass returns an empty array, and an empty list leaves the baseline pending.
    boolean build = baselinePending && comments.length() > 0;
    for (int i = 0; i < comments.length(); i++) {
      JSONObject item = comments.optJSONObject(i);
      if (item == null || !"comment".equals(item.optString("kind"))) continue;
      String id = item.optString("id");
      if (id.isEmpty()) continue;
      if (build) {
        baselineIds.add(id);
        while (baselineIds.size() > 4000) baselineIds.remove(baselineIds.iterator().next());
      } else if (!baselineIds.contains(id)) {
        output.put(item);
      }
    }
    if (build) baselinePending = false;
    return output;
  }
}
