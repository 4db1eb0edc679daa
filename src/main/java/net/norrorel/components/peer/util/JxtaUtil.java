package net.norrorel.components.peer.util;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

import net.jxta.rendezvous.RendezvousEvent;

import org.apache.commons.logging.Log;

/**
 * Helpers around the JXTA platform.
 */
public class JxtaUtil {

    /**
     * Indexed by RendezvousEvent.getType(). The order has to follow the event type values.
     */
    private static final String[] RENDEZVOUS_EVENT_NAMES = { "RDVCONNECT", "RDVRECONNECT",
        "CLIENTCONNECT", "CLIENTRECONNECT", "RDVDISCONNECT", "RDVFAILED", "CLIENTDISCONNECT",
        "CLIENTFAILED", "BECAMERDV", "BECAMEEDGE" };

    /**
     * Lets java.net.URL take JXTA's "urn:" URLs through the handler that the JXTA jar ships
     * (sun.net.www.protocol.urn.Handler).
     */
    public static void initJxtaUrlHandler(Log logger) {
        String packages = System.getProperty("java.protocol.handler.pkgs");
        // Appends instead of replacing, so handler packages set by others stay. '|' separates the
        // entries.
        if (packages == null || packages.indexOf("sun.net.www.protocol") < 0) {
            System.setProperty("java.protocol.handler.pkgs", packages == null
                ? "sun.net.www.protocol" : packages + "|sun.net.www.protocol");
        }
        try {
            // Building a urn: URL checks that the handler is found. A MalformedURLException means
            // it is not.
            new URL("urn:jxta:jxta-NetGroup");
        } catch (MalformedURLException e) {
            if (logger.isErrorEnabled()) {
                logger.error("jxta url handler not registered: " + e.getMessage());
            }
        }
    }

    /**
     * JXTA's StdPeerGroup checks that package java.lang is compatible with specification 1.4.1;
     * from Java 9 on java.lang has no specification version and every module is refused. A
     * package java.lang with a version, defined in the system class loader, is what JXTA's
     * Package.getPackage("java.lang") then finds first.
     */
    public static void defineJavaLangVersion(Log logger) {
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        // Nothing to do when java.lang already has a version, as before Java 9, or when it was
        // defined here before.
        if (Package.getPackage("java.lang").getSpecificationVersion() != null
            || loader.getDefinedPackage("java.lang") != null) {
            return;
        }
        try {
            Method define = ClassLoader.class.getDeclaredMethod("definePackage", String.class,
                String.class, String.class, String.class, String.class, String.class,
                String.class, URL.class);
            // Throws unless java.lang is opened to the unnamed module. The error below then names
            // the JVM option.
            define.setAccessible(true);
            // Version 1.8 is at least 1.4.1, so JXTA's compatibility check passes.
            define.invoke(loader, "java.lang", "Java Platform API Specification", "1.8",
                "Oracle Corporation", null, null, null, null);
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("JXTA can not boot on this Java: start the JVM with "
                    + "--add-opens java.base/java.lang=ALL-UNNAMED (" + e + ")");
            }
        }
    }

    public static String getRendezvousEventName(RendezvousEvent event) {
        int type = event.getType();
        // A type outside the table comes out as UNKNOWN(n) and does not throw.
        if (type >= 0 && type < RENDEZVOUS_EVENT_NAMES.length) {
            return RENDEZVOUS_EVENT_NAMES[type];
        }
        return "UNKNOWN(" + type + ")";
    }
}
