package ru.tormetix.activation.pilot;

import java.util.Locale;

final class NoticePolicy {
    // No notice over an unknown screen, this app's own, or a camera or call screen.
    static boolean safeScreen(String pkg,String cls){if(pkg.isEmpty()||pkg.equals("ru.tormetix.activation.pilot"))return false; String s=(pkg+" "+cls).toLowerCase(Locale.ROOT); return !s.contains("camera")&&!s.contains("call")&&!s.contains("dial");}
}
