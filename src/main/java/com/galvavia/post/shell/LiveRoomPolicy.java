/*
 * Decides which URLs belong to each supported live platform and which navigations a live page may
 * make. All checks go through parse, which requires https with a host, no user info and no port
 * other than 443. The public checks turn any exception into false or an empty string. official
 * matches broad host-suffix lists, bridge matches the narrower live-page hosts, and entry accepts
 * only room URLs. navigation keeps a page on the same room path, except on Douyin. A Xiaohongshu
 * room is identified by a numeric id in a current or legacy path, or by a short link, and
 * xhsNavigation combines these with exceptions for login pages.
 */
package com.galvavia.post.shell;

import java.net.URI;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Live-room URL and navigation policy. */
final class LiveRoomPolicy {
    /** Douyin host suffixes treated as official. */
    static final String[] DOUYIN_HOSTS = {"douyin.com", "douyincdn.com", "douyinvod.com", "bytedance.com",
            "bytescm.com", "iesdouyin.com", "bytetos.com", "douyinstatic.com",
            "applogcdn.com", "byted-static.com", "bytetcc.com", "douyinpic.com", "byteimg.com",
            "ibytedtos.com", "bytecdn.cn", "bytecdn.com", "snssdk.com", "amemv.com",
            "pstatp.com", "ixigua.com", "bytednsdoc.com", "bytedstatic.com", "bytegoofy.com",
            "volccdn.com", "zijieapi.com"};
    /** Bilibili host suffixes treated as official. */
    static final String[] BILIBILI_HOSTS = {
        "bilibili.com", "hdslb.com", "biliimg.com", "bilivideo.com", "biliapi.net",
        "biliapi.com"};
    /**
     * Kuaishou host suffixes, matched in official the same way as the lists above.
     */
    static final String[] KUAISHOU_HOSTS = {
        "kuaishou.com", "yximgs.com", "kwimgs.com", "ksapisrv.com", "gifshow.com",
        "kwaicdn.com"};
    /**
     * Suffix list for official; it also covers short-link and static hosts that are not live
     * pages.
     */
    private static final String[] XHS_HOSTS = {
        "xiaohongshu.com", "xhslink.com", "xhscdn.com", "xhscdn.net", "xhsimg.com",
        "xhscdncdn.com"};
    /**
     * These are exact hosts, not suffixes, used for room, login and bridge checks.
     */
    private static final String[] XHS_VIEW_HOSTS = {
        "www.xiaohongshu.com", "xiaohongshu.com", "live.xiaohongshu.com"};
    /**
     * The whole raw path must match: a 5 to 30 digit id, an optional token segment, and an
     * optional trailing slash. For example, "/livestream/123456/abc" yields "123456".
     */
    private static final Pattern XHS_ROOM = Pattern.compile(
            "/livestream/([0-9]{5,30})(?:/[A-Za-z0-9_-]{1,128})?/?");
    /**
     * Used only after XHS_ROOM fails. "/livestream/12345/67890" therefore yields "12345", because
     * the current pattern accepts the digits as its token segment.
     */
    private static final Pattern XHS_LEGACY_ROOM = Pattern.compile(
            "/livestream/[A-Za-z0-9_-]{1,128}/([0-9]{5,30})/?");

    static boolean supported(String platform) {
        return Arrays.asList("douyin", "bilibili", "kuaishou", "xiaohongshu").contains(platform);
    }

    /**
     * Any other value, null included, gets the Douyin display name.
     */
    static String name(String platform) {
        return "xiaohongshu".equals(platform) ? "小红书"
                : "bilibili".equals(platform) ? "B站"
                : "kuaishou".equals(platform) ? "快手" : "抖音";
    }

    private static URI parse(String url) throws Exception {
        if (url == null || url.length() > 8192 || url.indexOf('\\') >= 0) {
            throw new IllegalArgumentException();
        }
        for (int index = 0; index < url.length(); index++) {
            // Only printable ASCII from '!' to '~' passes, so spaces, control characters and
            // non-ASCII text are rejected before URI parsing.
            if (url.charAt(index) < '!' || url.charAt(index) > '~') throw new IllegalArgumentException();
        }
        URI uri = new URI(url);
        // A port of -1 means none was given, and an explicit 443 is allowed.
        if (!"https".equals(uri.getScheme()) || uri.getRawUserInfo() != null
                || uri.getHost() == null || uri.getPort() != -1 && uri.getPort() != 443) {
            throw new IllegalArgumentException();
        }
        return uri;
    }

    static boolean official(String platform, String url) {
        try {
            String host = parse(url).getHost().toLowerCase(Locale.ROOT);
            String[] allowed = "douyin".equals(platform) ? DOUYIN_HOSTS
                    : "bilibili".equals(platform) ? BILIBILI_HOSTS
                    : "kuaishou".equals(platform) ? KUAISHOU_HOSTS
                    : "xiaohongshu".equals(platform) ? XHS_HOSTS : new String[0];
            for (String domain : allowed) {
                // The dot prefix limits matches to the domain or its subdomains. "live.douyin.com"
                // matches "douyin.com", but "xdouyin.com" does not.
                if (host.equals(domain) || host.endsWith("." + domain)) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Whether the URL's host belongs to the platform's live pages; for Douyin any douyin.com,
     * amemv.com or iesdouyin.com host.
     */
    static boolean bridge(String platform, String url) {
        try {
            String host = parse(url).getHost().toLowerCase(Locale.ROOT);
            if ("bilibili".equals(platform)) return host.equals("live.bilibili.com");
            if ("kuaishou".equals(platform)) return host.equals("live.kuaishou.com");
            if ("xiaohongshu".equals(platform)) return Arrays.asList(XHS_VIEW_HOSTS).contains(host);
            if ("douyin".equals(platform)) return host.equals("douyin.com")
                    || host.endsWith(".douyin.com") || host.equals("amemv.com")
                    || host.endsWith(".amemv.com") || host.equals("iesdouyin.com")
                    || host.endsWith(".iesdouyin.com");
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Accept only a live-room entry URL for the platform.
     */
    static boolean entry(String platform, String url) {
        try {
            URI uri = parse(url);
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            // The raw path stays percent-encoded, so an escaped character never matches the digit
            // or token classes below.
            String path = uri.getRawPath();
            if ("bilibili".equals(platform)) {
                // The room number has no leading zero and is at most 20 digits. "/021" is
                // rejected, and any query or fragment also rejects the URL.
                return host.equals("live.bilibili.com")
                        && path.matches("/[1-9][0-9]{0,19}/?")
                        && uri.getRawQuery() == null && uri.getRawFragment() == null;
            }
            if ("kuaishou".equals(platform)) {
                return host.equals("live.kuaishou.com")
                        && path.matches("/u/[A-Za-z0-9_-]{3,100}/?")
                        && uri.getRawQuery() == null && uri.getRawFragment() == null;
            }
            if ("xiaohongshu".equals(platform)) {
                // A numeric room path on a view host, or an xhslink short link.
                return !xhsRoom(uri).isEmpty() || !xhsShort(uri).isEmpty();
            }
            if (!"douyin".equals(platform)) return false;
            // Four accepted forms: a live.douyin.com room id, a v.douyin.com short token, a
            // webcast reflow room id, or an iesdouyin share path.
            return (host.equals("live.douyin.com") && path.matches("/\\d{5,30}/?"))
                    || (host.equals("v.douyin.com")
                    && path.matches("/[A-Za-z0-9_-]{3,100}/?"))
                    || (Arrays.asList("webcast.amemv.com", "webcast.douyin.com").contains(host)
                    && path.matches("/douyin/webcast/reflow/\\d{5,30}/?"))
                    || (Arrays.asList("iesdouyin.com", "www.iesdouyin.com").contains(host)
                    && path.matches("/share/live/\\d{5,30}/?"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Whether a page may navigate from one URL to another; any official Douyin URL is allowed. */
    static boolean navigation(String platform, String from, String to) {
        if (!official(platform, to)) return false;
        if ("douyin".equals(platform)) return true;
        // The room is taken from the origin, and home pages are not allowed here.
        if ("xiaohongshu".equals(platform)) return xhsNavigation(from, to, xhsRoom(from), false);
        try {
            URI origin = parse(from), target = parse(to);
            String path = target.getRawPath();
            // Hosts are compared case-insensitively, and queries and fragments are never compared
            // below.
            if (!target.getHost().equalsIgnoreCase(origin.getHost())) return false;
            if ("bilibili".equals(platform)) {
                // A leading "/blanc/" and trailing slashes are dropped. For example, going from
                // "/123" to "/blanc/123/" compares "/123" with "/123" and is allowed.
                path = path.replaceFirst("^/blanc/", "/").replaceFirst("/$", "");
                return path.equals(origin.getRawPath().replaceFirst("/$", ""));
            }
            return path.replaceFirst("/$", "")
                    .equals(origin.getRawPath().replaceFirst("/$", ""));
        } catch (Exception ignored) {}
        return false;
    }

    /** Room id from a current or legacy Xiaohongshu live path, or empty. */
    static String xhsRoom(String url) {
        try { return xhsRoom(parse(url)); } catch (Exception ignored) { return ""; }
    }

    private static String xhsRoom(URI uri) {
        if (!Arrays.asList(XHS_VIEW_HOSTS).contains(uri.getHost().toLowerCase(Locale.ROOT)))
            return "";
        Matcher match = XHS_ROOM.matcher(uri.getRawPath());
        if (match.matches()) return match.group(1);
        match = XHS_LEGACY_ROOM.matcher(uri.getRawPath());
        return match.matches() ? match.group(1) : "";
    }

    private static String xhsShort(URI uri) {
        String host = uri.getHost().toLowerCase(Locale.ROOT), path = uri.getRawPath();
        // The trailing slash is removed so that "/o/AbCdEf/" and "/o/AbCdEf" compare equal.
        return (host.equals("xhslink.com") || host.equals("www.xhslink.com"))
                && path.matches("/o/[A-Za-z0-9_-]{6,100}/?") ? path.replaceFirst("/$", "") : "";
    }

    /**
     * If the origin has a room, the target must have the same room. Otherwise both must share a
     * short link, and neither case gives false.
     */
    static boolean xhsSameEntry(String origin, String target) {
        try {
            URI source = parse(origin), next = parse(target);
            String sourceRoom = xhsRoom(source);
            if (!sourceRoom.isEmpty()) return sourceRoom.equals(xhsRoom(next));
            String sourceShort = xhsShort(source);
            return !sourceShort.isEmpty() && sourceShort.equals(xhsShort(next));
        } catch (Exception ignored) { return false; }
    }

    static boolean xhsLogin(String url, boolean homeAllowed) {
        try {
            URI uri = parse(url);
            if (!Arrays.asList(XHS_VIEW_HOSTS).contains(uri.getHost().toLowerCase(Locale.ROOT)))
                return false;
            // homeAllowed also admits "/", "/explore" and "/explore/".
            return uri.getRawPath().matches("/(website-login|login)(/.*)?")
                    || (homeAllowed && uri.getRawPath().matches("/(explore/?)?"));
        } catch (Exception ignored) { return false; }
    }

    /**
     * Whether a Xiaohongshu navigation stays on the given room, or on the origin's room or short
     * link when no room is given; login pages are always allowed.
     */
    static boolean xhsNavigation(String origin, String target, String room, boolean homeAllowed) {
        try {
            URI source = parse(origin), next = parse(target);
            String sourceShort = xhsShort(source), targetRoom = xhsRoom(next);
            // Login is checked before any room test, so a login page passes even when a room is
            // pinned.
            if (xhsLogin(target, homeAllowed)) return true;
            // With a pinned room, the target's room must equal it. Without one, coming from a
            // short link admits any room; otherwise the room must equal the origin's.
            if (!targetRoom.isEmpty())
                return !room.isEmpty() ? targetRoom.equals(room)
                        : (!sourceShort.isEmpty() || targetRoom.equals(xhsRoom(source)));
            // A target without a room is allowed only when it repeats the origin's short link and
            // no room is pinned.
            return room.isEmpty() && !sourceShort.isEmpty() && sourceShort.equals(xhsShort(next));
        }
        catch (Exception ignored) { return false; }
    }

    /** Origins of the platform's live pages. */
    static String[] origins(String platform) {
        if ("bilibili".equals(platform)) return new String[]{"https://live.bilibili.com"};
        if ("kuaishou".equals(platform)) return new String[]{"https://live.kuaishou.com"};
        if ("xiaohongshu".equals(platform)) return new String[] {
            "https://www.xiaohongshu.com", "https://xiaohongshu.com", "https://live.xiaohongshu.com"};
        // Douyin uses wildcard origins, plus the bare iesdouyin.com host.
        return new String[]{"https://*.douyin.com", "https://*.amemv.com",
            "https://*.iesdouyin.com", "https://iesdouyin.com"};
    }
}
