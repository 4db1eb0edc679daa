/*
 * Checks PeerConfiguration's setters and what they produce. Out-of-range or malformed values must
 * throw IllegalArgumentException. Seed rendezvous addresses accumulate in call order, and a bare
 * net group id gets the urn:jxta: prefix. Timeouts are handed to static settings on
 * AbstractConnection. The last test fills many settings, builds a PlatformConfig through
 * PlatformConfigurator and searches its XML text for each value.
 */
package net.norrorel.components.peer.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import net.jxta.document.MimeMediaType;
import net.jxta.impl.protocol.PlatformConfig;
import net.norrorel.components.communication.AbstractConnection;

import org.junit.Test;

public class PeerConfigurationTest {

    /**
     * JUnit makes a new instance for each test method, so each test starts from a fresh
     * configuration.
     */
    private PeerConfiguration fConf = new PeerConfiguration();

    @Test
    public void settersRefuseBadValues() {
        // 0 and 65535 are refused while 1 and 65534 are accepted, so the TCP port range checked
        // here is 1 to 65534.
        assertRefused(new Runnable() { public void run() { fConf.setTcpPort(0); } });
        assertRefused(new Runnable() { public void run() { fConf.setTcpPort(65535); } });
        assertRefused(new Runnable() { public void run() { fConf.setHttpPort(-1); } });
        assertRefused(new Runnable() { public void run() { fConf.setTcpIntfAddr("not an address"); } });
        assertRefused(new Runnable() { public void run() { fConf.setSeedRendezvous("tcp://a b"); } });
        assertRefused(new Runnable() { public void run() { fConf.setSeedRelay(null); } });
        assertRefused(new Runnable() { public void run() { fConf.setJxtaHome(null); } });
        fConf.setTcpPort(1);
        fConf.setTcpPort(65534);
        assertEquals(65534, fConf.getTcpPort());
    }

    /**
     * Wrapping each setter in a Runnable lets one helper expect the exception for all of them.
     */
    private void assertRefused(Runnable setter) {
        try {
            setter.run();
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
    }

    @Test
    public void seedsAccumulateAndIdAndTimeoutsAreKept() {
        fConf.setSeedRendezvous("tcp://127.0.0.1:9701");
        fConf.setSeedRendezvous("tcp://127.0.0.1:9702");
        assertEquals(Arrays.asList("tcp://127.0.0.1:9701", "tcp://127.0.0.1:9702"), fConf
            .getSeedRendezvous());

        // "jxta-WorldGroup" becomes "urn:jxta:jxta-WorldGroup".
        fConf.setNetPeerGroupId("jxta-WorldGroup");
        assertEquals("urn:jxta:jxta-WorldGroup", fConf.createNetPeerGroupId().toString());

        // These two values are read back from AbstractConnection's static getters, not from fConf.
        fConf.setSocketConnectTimeOut(1234);
        fConf.setResponseTimeOut(5678);
        assertEquals(1234, AbstractConnection.getConnectTimeout());
        assertEquals(5678, AbstractConnection.getResponseTimeout());
    }

    @Test
    public void platformConfigCarriesTheSettings() {
        fConf.setJxtaHome("target/home");
        fConf.setPeerName("peer one");
        fConf.setDescription("a test peer");
        fConf.setTcpMulticastEnable(true);
        fConf.setTcpPort(9711);
        fConf.setTcpServerAddr("localhost:9711");
        fConf.setTcpMode("manual");
        fConf.setHttpServerEnable(true);
        fConf.setHttpPort(9712);
        fConf.setHttpIntfAddr("127.0.0.1");
        fConf.setPeerProxyAddr("proxy.invalid:8080");
        fConf.setRelay(true);
        fConf.setSeedRelay("tcp://127.0.0.1:9713");
        fConf.setSeedRelayURIs("file:///relays.txt");
        fConf.setSeedRendezvousURIs("file:///rdvs.txt");
        fConf.setUseOnlySeedsRdv(true);
        fConf.setRdvMaxClients(7);
        fConf.setRdvLeaseDuration(60000);
        fConf.setRdvLeaseMargin(3000);
        fConf.setRelayLeaseDuration(70000);
        fConf.setRelayMaxClients(8);
        fConf.setRelayMessengerPollIntervall(4000);

        // The document is checked as plain XML text, by substring only.
        PlatformConfig config = PlatformConfigurator.createPlatformConfig(fConf);
        String doc = config.getDocument(MimeMediaType.XMLUTF8).toString();
        // Values tell the sections apart: leaseDuration is 60000 for the rendezvous and 70000 for
        // the relay, and maxClients is 7 and 8.
        String[] expected = { "peer one", "a test peer", "<MulticastAddr>", "localhost:9711",
            "<ConfigMode>manual", "9712</Port>", "<InterfaceAddress>127.0.0.1", "proxy.invalid:8080",
            "tcp://127.0.0.1:9713", "file:///relays.txt", "file:///rdvs.txt", "useOnlySeeds=\"true\"",
            "maxClients=\"7\"", "leaseDuration=\"60000\"", "leaseMargin=\"3000\"",
            "maxLease=\"70000\"", "leaseDuration=\"70000\"", "maxClients=\"8\"",
            "messengerPollInterval=\"4000\"" };
        for (int i = 0; i < expected.length; i++) {
            assertTrue(expected[i] + " in " + doc, doc.contains(expected[i]));
        }
        // With multicast and the HTTP server enabled, neither off marker may appear.
        assertTrue(doc, !doc.contains("<MulticastOff/>") && !doc.contains("<ServerOff/>"));
    }
}
