package com.galvavia.post.shell;

/** The text a failed bridge request answers with. */
final class BridgeErrors {
    private BridgeErrors() {}

    /**
     * A message holding CJK ideographs (U+4E00 to U+9FFF) passes unchanged, as in
     * MobilePostEngine.safe; anything else, such as English exception text, becomes a plain
     * Chinese message.
     */
    static String message(String method, Throwable error) {
        String message = error.getMessage();
        if (message != null && message.matches(".*[\\u4e00-\\u9fff].*")) return message;
        return BridgeDispatch.networkMethod(method)
                ? "网络连接失败，请检查网络后重试" : "手机操作失败，请重试";
    }
}
