/*
 * Builds a JXTA PlatformConfig from a PeerConfiguration. The private constructor copies each
 * setting onto the inherited NetworkConfigurator, using its setters where they exist and its tcp,
 * http, rendezvous and relay config fields where they do not. createPlatformConfig then asks it
 * for the finished config. save() writes such a config as XML into the JXTA home, where the
 * platform reads it at boot.
 */
package net.norrorel.components.peer.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Iterator;

import net.jxta.document.MimeMediaType;
import net.jxta.impl.protocol.PlatformConfig;
import net.jxta.platform.NetworkConfigurator;

/**
 * Carries a PeerConfiguration into JXTA's PlatformConfig. It extends JXTA's NetworkConfigurator
 * to reach the transport, rendezvous and relay config advertisements that it has no setters for.
 */
public class PlatformConfigurator extends NetworkConfigurator {

    private PlatformConfigurator(PeerConfiguration conf) {
        // The mode bits are fixed at construction, and the JXTA home directory is given as a file
        // URI.
        super(createMode(conf), new File(conf.getJxtaHome()).toURI());

        setName(conf.getPeerName());
        setDescription(conf.getDescription());
        setPrincipal(conf.getPrincipal());
        setPassword(conf.getPassword());

        // a port of 0 is not set and keeps JXTA's default
        if (conf.getTcpPort() > 0) {
            setTcpPort(conf.getTcpPort());
        }
        setTcpInterfaceAddress(conf.getTcpIntfAddr());
        if (conf.getTcpServerAddr() != null) {
            // JXTA takes a public address only with a fixed port, no port range
            setTcpPublicAddress(conf.getTcpServerAddr(), false);
            setTcpStartPort(-1);
            setTcpEndPort(-1);
        }
        tcpConfig.setConfigMode(conf.getTcpMode());

        if (conf.getHttpPort() > 0) {
            setHttpPort(conf.getHttpPort());
        }
        setHttpInterfaceAddress(conf.getHttpIntfAddr());
        setHttpPublicAddress(conf.getHttpServerAddr(), false);
        httpConfig.setConfigMode(conf.getHttpMode());
        httpConfig.setProxy(conf.getPeerProxyAddr());
        httpConfig.setProxyEnabled(conf.getPeerProxyAddr() != null);

        Iterator iter = conf.getSeedRendezvous().iterator();
        while (iter.hasNext()) {
            addSeedRendezvous(URI.create((String) iter.next()));
        }
        if (conf.getSeedRendezvousURIs() != null) {
            // A single seeding URI, added alongside the listed seeds.
            addRdvSeedingURI(URI.create(conf.getSeedRendezvousURIs()));
        }
        setUseOnlyRendezvousSeeds(conf.isUseOnlySeedsRdv());
        setRendezvousMaxClients(conf.getRdvMaxClients());
        rdvConfig.setLeaseDuration(conf.getRdvLeaseDuration());
        rdvConfig.setLeaseMargin(conf.getRdvLeaseMargin());

        iter = conf.getSeedRelay().iterator();
        while (iter.hasNext()) {
            addSeedRelay(URI.create((String) iter.next()));
        }
        if (conf.getSeedRelayURIs() != null) {
            addRelaySeedingURI(URI.create(conf.getSeedRelayURIs()));
        }
        setUseOnlyRelaySeeds(conf.isUseOnlySeedsRelay());
        setRelayMaxClients(conf.getRelayMaxClients());
        relayConfig.setClientLeaseDuration(conf.getRelayLeaseDuration());
        // The one configured relay lease duration is used for both the client and the server
        // lease.
        relayConfig.setServerLeaseDuration(conf.getRelayLeaseDuration());
        relayConfig.setMessengerPollInterval(conf.getRelayMessengerPollIntervall());
    }

    /**
     * Combines JXTA mode bits with OR. For example, a peer that is not a rendezvous, has TCP
     * client and server on and uses no relay gets RDV_CLIENT | TCP_CLIENT | TCP_SERVER |
     * RELAY_OFF.
     */
    private static int createMode(PeerConfiguration conf) {
        int mode = conf.isRendezvous() ? RDV_SERVER : RDV_CLIENT;
        mode |= conf.isTcpClientEnable() ? TCP_CLIENT : 0;
        mode |= conf.isTcpServerEnable() ? TCP_SERVER : 0;
        mode |= conf.isTcpMulticastEnable() ? IP_MULTICAST : 0;
        mode |= conf.isHttpClientEnable() ? HTTP_CLIENT : 0;
        mode |= conf.isHttpServerEnable() ? HTTP_SERVER : 0;
        mode |= conf.isRelay() ? RELAY_SERVER : 0;
        mode |= conf.isUseRelay() ? RELAY_CLIENT : 0;
        // RELAY_OFF is set only when the peer neither is a relay nor uses one.
        mode |= conf.isRelay() || conf.isUseRelay() ? 0 : RELAY_OFF;
        mode |= conf.isEnableProxy() ? PROXY_SERVER : 0;
        return mode;
    }

    public static PlatformConfig createPlatformConfig(PeerConfiguration conf) {
        // getPlatformConfig builds the config from the values the constructor set; the result is
        // cast to JXTA's implementation class.
        return (PlatformConfig) new PlatformConfigurator(conf).getPlatformConfig();
    }

    /**
     * Writes the config to <code>home/PlatformConfig</code>, where the platform reads it at boot;
     * an existing file is kept unless overwrite is set.
     */
    public static void save(PlatformConfig config, File home, boolean overwrite)
        throws IOException {
        File file = new File(home, "PlatformConfig");
        // Returns without writing, so an existing file and any edits in it are kept.
        if (file.exists() && !overwrite) {
            return;
        }
        // Creates the home directory and its parents if they do not exist yet.
        home.mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            config.getDocument(MimeMediaType.XMLUTF8).sendToStream(out);
        } finally {
            // Closed even when writing fails.
            out.close();
        }
    }
}
